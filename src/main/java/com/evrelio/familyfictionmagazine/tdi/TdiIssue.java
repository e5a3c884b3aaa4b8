/*
 * Holds one downloadable issue: its metadata, the folder on the device where its files go, and its
 * download state. The constructor derives the base url, the local folder and the local cover path
 * from its arguments. updateViews must attach the grid cell, progress bar and date text before
 * startDownloading, completeDownload, pauseDownloading or updateProgress use them. The download
 * itself runs in an IssueDownloadTask, and within this class the state changes through
 * setDownloadState, pauseDownloading and deleteStoredFiles.
 */
package com.evrelio.familyfictionmagazine.tdi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TdiIssue implements Serializable { 
    
    private static final long serialVersionUID = 3422579846934167297L;
    
    
    // Public properties
    public String title;
    public Date date;
    public String url;
    public String publicationName;
    /**
     * ARGB value parsed from the constructor's color string; getColor does not read this field.
     */
    public int color;
    public DOWNLOAD_STATE downloadState;
    public String localPath;
    public int numFilesToDownload;
    public String localImagePath;
    
    public String companyId;
    
    public String preloaderColor;
    public String backgroundColor;
    public String backgroundImage;
    
    public TdiIssue(){
    }

    /**
     * Returns black, parsed from a fixed string, whatever the color field holds.
     */
    public int getColor(){
    	return Color.parseColor("#000000");
    }
    
    
    
    public long nPages;
    public long pagesDownloaded;
    public String size;
    
    public int progress;
    
    // View references, not serialized
    public transient View cell;
    /**
     * Transient fields come back null after deserialization, so updateViews has to run again
     * before any download method is called.
     */
    public transient IssueDownloadTask downloadTask;
    public transient ProgressBar progressBar;
    public transient TextView dateText;
       
    //Constructor
    public TdiIssue(String newTitle, Date newDate, String newUrl, String newPublication , String newColor){
    	
        title = newTitle;
        date = newDate;
        // Removes every index.html from the address so that url ends at the issue folder; for
        // example, pub/issue/index.html becomes pub/issue/. getImageUrl then appends to it.
        url = newUrl.replace("index.html", "");
        publicationName = newPublication;
        color = Color.parseColor(newColor);
        
        downloadState = DOWNLOAD_STATE.NOTSTARTED;
        // publicationName and title must be set before this line, because the folder names are
        // built from them.
        localPath = generateLocalPath();
        
        numFilesToDownload = 0;
        
        // Path of the first page image inside the downloaded files, located under localPath.
        localImagePath = localPath + "files/pages/app/1.jpg"; 
        
        backgroundImage = ""; 
        
    }
    
	@Override
    public String toString(){
        return "TdiIssue, Title: " + title + ", Date: " + date.toString() + ", URL: " + url + ", Publication: " + publicationName + ", Color: " + color + 
                ", Download State: " + downloadState + ", LocalPath: " + localPath + ", NumFiles To Download: " + numFilesToDownload  + ", localImagePath: " + localImagePath + ", Company Id" + companyId + ", Preloader Color: " + preloaderColor + ", Background Color: " + backgroundColor + ", Background Image: " + backgroundImage;

    }
     
    public void updateViews(View cellView,ProgressBar progressBar, TextView dateText){
    	this.dateText = dateText;
    	this.progressBar = progressBar;
        cell = cellView;
    }
    
    
    /**
     * Only issues that are not started or are paused may start a download; DOWNLOADING and
     * DOWNLOADED return false.
     */
    public Boolean canDownload(){
        if(downloadState == DOWNLOAD_STATE.NOTSTARTED || downloadState == DOWNLOAD_STATE.PAUSED){
        	return true;
        }else {
        	return false;
        }
    }
    
    public String getImageUrl(){
    	return url + "files/pages/large/1.jpg";   
    }
    
    @SuppressLint("SimpleDateFormat")
	public String getDate(){
        // Formats the date as year-month-day in the default locale, so date must be non-null.
        SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = dateFormat.format(date).toString();
        
        return dateString;
    }
    
    @SuppressLint("NewApi")
	public void startDownloading(Context ctx){
        // Network availability is checked with the base controller's context; ctx is used only for
        // the alert.
        if(AppDetails.isNetworkAvailable(AppDetails.baseViewController.getBaseContext())){
        	
        	// If updateViews has not supplied the views, the call does nothing. The cell must be
        	// set too, because its context is passed to the task.
        	if(canDownload() && progressBar != null && dateText != null){
        		
        		progressBar.setVisibility(View.VISIBLE);
        		dateText.setVisibility(View.INVISIBLE);
        		
        		downloadTask = new IssueDownloadTask(this, this.cell.getContext());
        		
        		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
        		// executor lets several issues download in parallel.
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        		}else{
        			downloadTask.execute();
        		}
        	}
        }else{
            if(ctx != null){
            	new AlertDialog.Builder(ctx)
                .setTitle(R.string.sorry)
                .setMessage(R.string.publication_no_internet)
                .show();
            }
        }
    }
    
    /**
     * Marks the issue as downloaded, swaps the progress bar for the date text and redraws the
     * grid. It needs the views from updateViews.
     */
    public void completeDownload(){
        setDownloadState(DOWNLOAD_STATE.DOWNLOADED);
        progressBar.setVisibility(View.GONE);
        progressBar.setVisibility( View.GONE);
        dateText.setVisibility( View.VISIBLE);
        AppDetails.evrelioGridAdapter.notifyDataSetChanged();      
    }
    
    public void pauseDownloading(){
        if(downloadTask != null){
            // cancel(true) may interrupt the running task. Setting the state to PAUSED lets
            // canDownload allow a restart.
            downloadTask.cancel(true);
        }
        progressBar.setVisibility(View.GONE);
        dateText.setVisibility(View.VISIBLE);
        dateText.setText("Paused");
        this.downloadState = DOWNLOAD_STATE.PAUSED;
        
    }
    
    public void deleteStoredFiles(){
        File publication = new File(localPath);
        // The state goes back to NOTSTARTED whether or not the removal succeeded.
        removeDirectory(publication);
        downloadState = DOWNLOAD_STATE.NOTSTARTED;
    }
    
    public void updateProgress(int progress){
        this.progress = progress;
        progressBar.setProgress(this.progress);
    }
    
    public void setNumFilesToDownload(Integer num){
        numFilesToDownload = num;
    }
    
    public int  getNumFilesToDownload(){
        return numFilesToDownload;
    }
    
    /**
     * Keeps only ASCII letters and digits from both names. For example, publication Kids' Tales
     * with title Issue #3 gives a folder ending in /KidsTales/Issue3/, placed under external app
     * storage when it is writable and under internal files storage otherwise.
     */
    private String generateLocalPath(){
        String pubs = publicationName.replaceAll("[^A-Za-z0-9]", "");
        String issues = title.replaceAll("[^A-Za-z0-9]", "").replace(" ", "");
        pubs = pubs.replace(" ", "");
        String localUrl = (AppDetails.externalStorageWriteable ? AppDetails.baseViewController.getExternalFilesDir(null) : AppDetails.baseViewController.getFilesDir()) + "/" + pubs + "/" + issues+ "/";
        return localUrl;
    }
    
    public void setDownloadState(DOWNLOAD_STATE state){
        downloadState = state;
    }
    
    /**
     * Deletes a directory tree depth first. It returns true when the path is already gone, and
     * false for null or for a plain file, which is left in place. Otherwise it returns the result
     * of deleting the top folder, so a child that could not be removed makes that final delete,
     * and the result, false.
     */
    private static boolean removeDirectory(final File path) {
        if (path == null)
                return false;
        if (!path.exists())
                return true;
        if (path.isDirectory()) {
                final String[] fileNames = path.list();
                if (fileNames != null)
                {
                        for (int i = 0; i < fileNames.length; i++) {
                                final File entry = new File(path, fileNames[i]);
                                if (entry.isDirectory() == true)
                                        removeDirectory(entry);
                                else
                                        entry.delete();
                        }
                }
                return path.delete();
        }
        return false;
}
	
    /**
     * getImageUrl builds its result by concatenation and never returns null, so the check always
     * passes. A URISyntaxException, for example from a space in url, leaves the result null.
     */
    public URI getImageURI(){      
        URI uri = null;

        if(this.getImageUrl() != null){
            try {
                uri = new URI(this.getImageUrl());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }
    
	public enum DOWNLOAD_STATE{
		NOTSTARTED,
		DOWNLOADING,
		DOWNLOADED,
		PAUSED,
	}

}
