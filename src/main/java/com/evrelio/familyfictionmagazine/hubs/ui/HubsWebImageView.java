/*
 * Shows web images in an ImageView, backed by shared caches. setImageUrl first looks in the shared
 * memory cache under the scaled URL and shows a hit at once. On a miss it starts a DownloadTask on
 * the thread pool, cancelling any earlier one. The task checks the memory, disk or background
 * cache, then fetches over HTTP, decodes with sampling and writes a JPEG copy to disk.
 * onPostExecute then shows the bitmap and stores it in memory. setImageUrl must set isBackground
 * before any task starts, because onPreExecute, doInBackground and genScaledImageUrl all read it.
 * Other helpers load the hub background into PagerFragment.hsBkgd and parse a background colour
 * off the main thread.
 */
package com.evrelio.familyfictionmagazine.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Debug;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.SimpleDiskCache;
import com.evrelio.familyfictionmagazine.fragments.PagerFragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

// Basically an image view that knows how to load from the web.
public class HubsWebImageView extends ImageView {

	/**
	 * The last bitmap loaded for a URL, kept apart from the placeholder; imageSet and
	 * setPlaceholderImage test it.
	 */
	private Bitmap image;
	private Bitmap placeholder;
	/**
	 * Chooses the cache a task uses and, when true, stops genScaledImageUrl from routing the URL
	 * through the scaler.
	 */
	private Boolean isBackground;
	private String ref;
    
    // DownloadTask is a subclass of AsyncTask. We use the AsyncTask
    // so we can thread off the image loading process.
	private DownloadTask task = null;
    private class DownloadTask
            extends AsyncTask<String, Void, TaskData> {

        AndroidHttpClient client;
        String imageUrl;
        
        @Override
    	protected void onPreExecute() {
        	// The ten-entry background cache is created before the first background download, so
        	// the lookup and the put in onPostExecute find it.
        	if (AppDetails.hubExtraImages == null && isBackground) {
        		AppDetails.hubExtraImages = new LruCache<String,Bitmap>(10);
        	}
        }

        @SuppressLint("LongLogTag")
		@Override
        protected TaskData doInBackground(String... imgUrl) {
        	
        	if (isCancelled())
        		return null;
        	
        	String url = imgUrl[0];
        	
            if(!AppDetails.loadOfflineApp){
                
                // The scaled URL is both the request URL and the cache key, so a view size change
                // yields a different key.
                imageUrl = genScaledImageUrl(url);
                
                int width = getWidth();
        		int height = getHeight();
        		
        		Bitmap image = null;
        		
        		// The disk cache is only consulted when the memory cache is null; background
        		// images only ever use hubExtraImages.
        		if (AppDetails.cache != null && !isBackground) {
        			image = AppDetails.cache.get(imageUrl);
        		} else if (AppDetails.diskCache != null&&!isBackground) {
                    
        			try {
                        SimpleDiskCache.BitmapEntry b = AppDetails.diskCache.getBitmap(imageUrl);
            			if (b != null)
            				image = b.getBitmap();
        			} catch (IOException e) {}
           
        		} else if (AppDetails.hubExtraImages != null && isBackground) {
        			image = AppDetails.hubExtraImages.get(imageUrl);
        		}
        		
        		if (image != null) {
        			Log.d("Cache check","Loaded image from cache");
        			return new HubsWebImageView.TaskData(imageUrl, image);
        		}
        		
                        
        		// If we don't have a cached image - let's try to load it
                try {
                
    				// Checked again because a cache miss may have taken time; a cancelled task
    				// returns before opening a connection.
    				if (isCancelled())
    					return null;
    				
    				// An empty URL throws here and is caught below, so the task returns null and
    				// the view keeps what it showed.
    				if(imageUrl.charAt(0) == '/' ) {
						imageUrl = "http:" + imageUrl;
					}
                                  
                    client =
                            AndroidHttpClient.newInstance("imageView");
                    HttpGet get = new HttpGet(imageUrl);
                    
                    client.getParams().setParameter("http.useragent", "sample-hubs-app");
                    get.setHeader("User-Agent", "sample-hubs-app");

                    // Do the GET.
                    HttpResponse response = client.execute(get);
                    
                    Log.v("Loading image with Url: ",imageUrl);
                    
                    // Only one 302 is followed, using the last Location header; any further
                    // redirect or non-200 code falls to the close branch and returns null.
                    if(response.getStatusLine().getStatusCode()==302 ){
                    	// redirect
                    	Header[] headers = response.getHeaders("Location");
                    	if (headers != null && headers.length != 0) { 
                            String newUrl = headers[headers.length - 1].getValue(); 
                            HttpGet get2 = new HttpGet(newUrl);
                            client.getParams().setParameter("http.useragent", "sample-hubs-app");
                            get.setHeader("User-Agent", "sample-hubs-app");
                            // Do the GET.
                            response = client.execute(get2);
                    	}
                    	  
                    }
                     
                    if(response.getStatusLine().getStatusCode()==200)
                    {
                        HttpEntity entity = response.getEntity();
                        if(entity == null)
                        {
                            client.close();
                            return null;
                        }


                    	InputStream is = response.getEntity().getContent();
                    	// With no stream, image is still the null left by the cache lookups, so a
                    	// TaskData with no bitmap is returned and onPostExecute ignores it.
                    	if (is != null) {
                    	
                		try{
                			
                			// width and height are passed but not used for sampling; the sample
                			// size comes from testImageSize.
                			image = decodeSampledBitmapFromStream(
	                            		getResources(), is, width, height);
                			
	                	
	                    	if(image != null){
	                    			
	                    		// Logic to convert the input image - to a Byte array input Stream
	                    			       		
	                    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                    		// The disk copy is re-encoded as JPEG at quality 90.
	                    		// The full decoded bitmap is still what gets returned and shown.
	                    		image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
	                    		byte[] bitmapdata = bos.toByteArray();
	                    		ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
	              		           		    
	                    		if(bs != null && imageUrl!= null){
	                    			AppDetails.diskCache.put(imageUrl, bs);	                    			
	                    		}
	                    		else 
	                    		{
	                    			Log.e("HubsWebImageView", "Did not cache image as somthing was null");
	                    		}
	                    	}
		            		   
		            	} catch(Exception e){
		            		// A failure while writing to the disk cache is only logged; a bitmap
		            		// decoded before it is still returned and shown.
		            		Log.e("HubsWebImageView: Failed cache", e.toString());
		            	}
                	}
                    
                      client.close();
                      return new HubsWebImageView.TaskData(imageUrl, image);

                  } else {
                	// code was not 200 this is a fail 
                	  client.close();
                  }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
            	// Offline, an image kept in the disk cache under its scaled URL is shown; anything
            	// else is taken as a local file path, decoded at full size with no sampling.
            	try {
            		String scaledUrl = genScaledImageUrl(url);
            		SimpleDiskCache.BitmapEntry b = AppDetails.diskCache.getBitmap(scaledUrl);
            		if (b != null)
            			return new HubsWebImageView.TaskData(scaledUrl, b.getBitmap());
            	} catch (Exception e) {}
            	// A disk lookup that misses or throws is ignored, and decodeFile returns null for
            	// a path it cannot read, which onPostExecute then skips.
            	imageUrl = url;
            	image = BitmapFactory.decodeFile(imageUrl);
            	return new HubsWebImageView.TaskData(imageUrl, image);
            }

            return null;
        }

        /**
         * Reads the whole stream into memory, then decodes twice from byte copies: once for bounds
         * only and once for pixels. The first pass consumes its stream, so a second copy is
         * needed.
         */
        public Bitmap decodeSampledBitmapFromStream(Resources res,
				InputStream is, int reqWidth, int reqHeight) throws IOException {
		   
        	Bitmap b = null;
            BitmapFactory.Options options;
		    options = new BitmapFactory.Options();
		    
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	byte[] buffer = new byte[1024];
	    	int len;
	    	while ((len = is.read(buffer)) > -1 ) {
	    	    baos.write(buffer, 0, len);
	    	}
	    	baos.flush();
	    	
	    	InputStream is1 = new ByteArrayInputStream(baos.toByteArray());
	    	InputStream is2 = new ByteArrayInputStream(baos.toByteArray());
	    	
	    	int resampleSize = testImageSize(is1);
			options.inSampleSize = resampleSize;
		   
		    options.inJustDecodeBounds = false;
		    b = BitmapFactory.decodeStream(is2, null, options);
		    
		    return b;
		}

        /**
         * Picks a sample size from the larger side divided by 500, capped at 10. For 1600x1200 it
         * gives 1600/500 = 3, and for 6000 pixels it gives 12, capped to 10. Images under 500
         * pixels give 0, which BitmapFactory treats as 1, so they decode at full size.
         */
        private int testImageSize(final InputStream inputStream) throws IOException {
	    	   BitmapFactory.Options Bitmp_Options = new BitmapFactory.Options();
	    	   Bitmp_Options.inJustDecodeBounds = true;
	    	   inputStream.mark(inputStream.available());
	    	   // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap
	    	   // is allocated.
	    	   BitmapFactory.decodeResourceStream(
	    	     getResources(), new TypedValue(), inputStream, new Rect(),
	    	     Bitmp_Options);

	    	  int currentImageHeight = Bitmp_Options.outHeight;
	    	   int currentImageWidth = Bitmp_Options.outWidth;
	    	   Bitmp_Options.inJustDecodeBounds = false;
	    	   
	    	   int domSize = currentImageHeight > currentImageWidth ? currentImageHeight : currentImageWidth; 
	    	   
	    	   int scale = domSize / 500; // round down
	    	   
	    	   if (scale > 10) {
	    		   scale = 10;
	    	   }
	    	   
	    	   return scale;

	    }
        
        @Override
        protected void onPostExecute(
                HubsWebImageView.TaskData data) {

        	if (data != null && data.image != null) {
        		Bitmap image = data.image;
        		String url = data.url;
        		
        		// The bitmap is only shown while the view is visible and the task was not
        		// cancelled; otherwise the result is dropped and not cached.
        		if (image != null && isShown() && !isCancelled() && url != null) {
        			
        			
        			HubsWebImageView.this.setImageBitmap(image);
        			HubsWebImageView.this.image = image;
        			
        			// The key stored is the URL the task actually used, which may carry the http
        			// prefix added before the request.
        			if (AppDetails.cache != null && url != null && image != null && !isBackground) {
            			AppDetails.cache.put(url, image);
            		}
            		
            		if (url != null && image != null && isBackground) {
            			AppDetails.hubExtraImages.put(url, image);
            		}
        		}
        	}
        	
        	
        }
    }
    
    private class TaskData {
    	
    	public TaskData(String url, Bitmap image) {
    		this.url = url;
    		this.image = image;
    	}
    	
    	public String url;
    	public Bitmap image;
    }
    
    /**
     * Loads the hub background with a plain URLConnection and full-size decode; it writes to the
     * shared PagerFragment.hsBkgd view, not to this one.
     */
    private class ImgDownldr extends AsyncTask<String, Void, Bitmap> {
    	@Override
        protected Bitmap doInBackground(String... urls) {
            return download_Image(urls[0]);
        }
    	
    	@Override
    	protected void onPostExecute(Bitmap result) {
    		applyBackground(result);
    	}
    	
    	private Bitmap download_Image(String url) {
    	    Bitmap bm = null;
    	    try {
    	        URL aURL = new URL(url);
    	        URLConnection conn = aURL.openConnection();
    	        conn.connect();
    	        InputStream is = conn.getInputStream();
    	        BufferedInputStream bis = new BufferedInputStream(is);
    	        bm = BitmapFactory.decodeStream(bis);
    	        bis.close();
    	        is.close();
    	    } catch (IOException e) {
    	        // On an IO failure it returns null, which applyBackground passes on and clears the
    	        // background image.
    	        Log.e("Hub", "Error getting the image from server : " + e.getMessage());
    	    }
    	    return bm;
    	}
    }
    
    private void applyBackground(Bitmap bp) {
    	PagerFragment.hsBkgd.setImageBitmap(bp);
    }

    // Standard View constructors.
    public HubsWebImageView(Context context) {
        super(context);
    }

    public HubsWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HubsWebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The placeholder is shown only while no loaded image exists, so it never replaces a
     * downloaded one.
     */
    public void setPlaceholderImage(Bitmap drawable) {
    	placeholder = drawable;
    	
    	if (this.image == null)
    		setImageBitmap(placeholder);
    }
    
    public Boolean imageSet() {
    	return this.image != null;
    }
    
    /**
     * cancel(true) may interrupt the worker; onPostExecute is then skipped by AsyncTask, so
     * nothing is shown.
     */
    public void cancel() {
    	if (task != null)
    		task.cancel(true);
    }

    @SuppressLint("NewApi")
	public void setImageUrl(String url, Boolean isBackground, String ref) {
    	this.isBackground = isBackground;
    	this.ref = ref;
    	
    	Bitmap image = null;
    	
    	// Background images are never served from this cache, so they always go through a task.
    	if (AppDetails.cache != null && !isBackground) {
			image = AppDetails.cache.get(genScaledImageUrl(url));
		}
    	
    	if (image != null) {
    		setImageBitmap(image);
    		this.image = image;
    		
    		// Need to check to see if already running, and if so, stop it
    		if(task != null && task.getStatus() != AsyncTask.Status.FINISHED){
    			task.cancel(true);
            }
    		
    	} else {
    	
    		// Every branch ends with a fresh task, because an AsyncTask can only be executed once;
    		// cancelling a finished task has no effect.
    		if(task == null) {
            task = new DownloadTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        else {
            switch(task.getStatus()){
                // The running task is cancelled, so its late result cannot replace the new image.
                case RUNNING:
                    task.cancel(true);
                    task = new DownloadTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    break;
                case FINISHED:
                case PENDING:
                    task.cancel(true);
                    task = new DownloadTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    break;
            }
        }
    	}
    }
    
    /**
     * When the network is down the argument is taken as a local file path and decoded on the
     * calling thread.
     */
    public void setHSBkgd(String url) {
    	if (AppDetails.isNetworkAvailable() == true)
    	{
    		ImgDownldr ig= new ImgDownldr();
    		ig.execute(url);
    	} else {
    		Bitmap bMap = BitmapFactory.decodeFile(url);
    		applyBackground(bMap);
    	}
    }
    
    public void setBackgroundColorAsync(String color) {
    	ColorTask task = new ColorTask();
    	task.execute(color);
    }
    
    /**
     * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name; the parsed
     * int is applied on the main thread.
     */
    private class ColorTask extends AsyncTask<String, Void, Integer> {
    	@Override
		protected Integer doInBackground(String... color) {
			return Color.parseColor(color[0]);
		}
    	
        @Override
        protected void onPostExecute(Integer color) {
        	HubsWebImageView.this.setBackgroundColor(color);
        }
    }
    
    /**
     * Protocol-relative URLs that do not contain the package name get an http prefix. Any
     * exception there, such as on an empty URL, is swallowed and the URL left unchanged. The size
     * parameter follows the larger side: a 300x600 view gives "&h=600", while 800x400 gives
     * "&w=800". Equal sides also use the width.
     */
    private String genScaledImageUrl(String url) {
		
		
	try{	
		String firstChar = url.substring(0, 1);
		
		String name = AppDetails.baseViewController.getApplicationContext().getPackageName();
		
		// Protocol-relative URLs get an http scheme unless they point into the app's own files
		if (firstChar.equalsIgnoreCase("/") && !url.contains(name)) {
			url = "http:" + url;
		}
		
	} catch (Exception e) {
    	
    }
    	
    	
    	int width = getWidth();
		int height = getHeight();
		String dimen;
		if (height > width) {
			dimen = "&h=" + height;
		}
		else {
			dimen = "&w=" + width;
		}
		
		// An unmeasured view, such as one sized 0x0, asks for width 400.
		if (width <= 0 && height <= 0) {
			dimen = "&w=400";
		}
		
		 // Backgrounds and images hosted on twitter are not resized.
		 if (isBackground || url.contains("twimg.com")) {
			 return url;
		 } else {
			 return "http://img-scaler.example/imagescaler.php?src=" + url + dimen;
		 }
    }
    
    /**
     * getTotalPss reports kilobytes, so dividing by 1024 gives megabytes; it returns true above
     * 256 MB.
     */
    private boolean memoryExceeded() {
    	Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		int totalPss = (int) (memoryInfo.getTotalPss() / 1024.0);
		
		return totalPss > 256;
    }
}
