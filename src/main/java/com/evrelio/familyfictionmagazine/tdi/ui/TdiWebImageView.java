/*
 * Shows a placeholder drawable until a bitmap loaded off the UI thread replaces it. setImageUrl
 * starts a DownloadTask that rewrites the address into a scaler request. The task then looks in
 * AppDetails.cache, then in the file at localPath, and last downloads over the network.
 * onPostExecute displays the result only if the view is shown and the task was not cancelled. It
 * then writes a JPEG to localPath if that file is missing, caches the bitmap under the rewritten
 * address, and records the drawable in image, which the placeholder setters check.
 */
package com.evrelio.familyfictionmagazine.tdi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class TdiWebImageView extends ImageView {

	/**
	 * The one task this view tracks; setImageUrl replaces it on every call.
	 */
	private DownloadTask task;

	private Drawable placeholder;
	/**
	 * Stays null until a loaded bitmap has been displayed; while null, placeholders may take over
	 * the view.
	 */
	private Drawable image;

	public TdiWebImageView(final Context context) {
		super(context);
		
		task = null;
	}

	public TdiWebImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		task = null;
	}

	public TdiWebImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		task = null;
	}

	public void setPlaceholderImage(final Drawable image) {
		this.placeholder = image;
        // A placeholder set after the real image arrived is stored but not shown.
        if (this.image == null) {
            setImageDrawable(this.placeholder);
        }
	}

    public void setPlaceholderImage(final int id) {
        this.placeholder = getResources().getDrawable(id);
        if (this.image == null) {
            setImageDrawable(this.placeholder);
        }
    }

    /**
     * Becomes true only after onPostExecute has displayed a bitmap.
     */
    public Boolean imageSet() {
        return this.image != null;
    }

    @SuppressLint("NewApi")
	public void setImageUrl(final String url, final String localPath) {
		// Each call makes a new DownloadTask the tracked one; the previous task is cancelled first,
		// so a late result of an earlier address cannot replace the newer image.
		if (task == null) {
			task = new DownloadTask();
			// THREAD_POOL_EXECUTOR lets tasks for many views run at once instead of one after
			// another.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, localPath);
			}
			else {
				task.execute(url, localPath);
			}
		}
		else {
			// Every status leads to the same steps: cancel, replace, start.
			switch (task.getStatus()) {
			case PENDING:
			case FINISHED:
				task.cancel(true);
				task = new DownloadTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, localPath);
				}
				else {
					task.execute(url, localPath);
				}
				break;
			case RUNNING:
				task.cancel(true);
				task = new DownloadTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, localPath);
				}
				else {
					task.execute(url, localPath);
				}
				break;
			}
		}
	}

	/**
	 * Carries the rewritten address, bitmap and file path from the background thread to
	 * onPostExecute.
	 */
	private class TaskData {
		public String url;
		public Bitmap image;
		public String localPath;
		
		public TaskData(String url, Bitmap image, String localPath) {
			this.url = url;
			this.image = image;
			this.localPath=localPath;
		}
	}
	
	private class DownloadTask extends AsyncTask<String, Void, TaskData> {

		/**
		 * The rewritten address, also used as the cache key.
		 */
		String imageUrl;
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected TaskData doInBackground(final String... params) {
			TaskData data = null;
			if (!isCancelled()) {
				String url = params[0];
				String localPath = params[1];
				// For example, "a/b.jpg" becomes the scaler address ending in
				// "?src=a/b.jpg?w=300".
				url = "http://img-scaler.publisher.example/imagescaler.php?src=" + url + "?w=300";
				imageUrl = url;
				Bitmap image = null;
				if (AppDetails.cache != null) {
					image = AppDetails.cache.get(imageUrl);
				}
				// A cache hit skips both the file and the network.
				if (image != null) {
					data = new TaskData(imageUrl, image, localPath);
				}
				else {
					File outputFile = new File(localPath);
					// An unreadable file makes decodeFile return null, so loading falls through to
					// the network.
					if(outputFile.exists()){
						Bitmap fileImage=BitmapFactory.decodeFile(localPath);
						if(fileImage!=null){
							return new TaskData(imageUrl, fileImage, localPath);
						}
					}
					
					// Any exception leaves data null, so nothing is shown. A stream that can't be
					// decoded gives a null bitmap, which onPostExecute rejects.
					try {
						final URL aURL = new URL(imageUrl);
						final URLConnection conn = aURL.openConnection();

						final InputStream is = conn.getInputStream();

						image = BitmapFactory.decodeStream(is);
						
						if (!isCancelled()) {
							data = new TaskData(imageUrl, image, localPath);
						}
					}
					catch (final Exception e) {}
				}
			}
			return data;
		}

		@Override
		protected void onPostExecute(final TaskData data) {
			if (data != null) {
				Bitmap image = data.image;
				String url = data.url;
				String localPath = data.localPath;
				if (image != null && TdiWebImageView.this.isShown() && !isCancelled() && url != null) {
					TdiWebImageView.this.setImageBitmap(image);
					// Reading the drawable back makes imageSet true and stops later placeholders
					// from showing.
					TdiWebImageView.this.image = getDrawable();
					if (AppDetails.cache != null && url != null && image != null) {
						
						/* Save image locally*/				
						File outputFile = new File(localPath);
						if(!outputFile.exists()){
							try{
								// For example, ".../issue/1.jpg" becomes ".../issue", the
								// directory created before the file.
								localPath=localPath.replace("/1.jpg", "");
								File dirs=new File(localPath);
								dirs.mkdirs();
								outputFile.createNewFile();
								OutputStream outputStream = new FileOutputStream(outputFile);
								// JPEG at quality 90; the next load reads this file when the cache
								// misses.
								image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
							}catch(Exception e){
								// A half-made file would block every later save.
								outputFile.delete();
							}
						}
						
						// Keyed by the rewritten address, the same key doInBackground looks up.
						AppDetails.cache.put(url, image);
					}
				}
			}
		}
	}
}
