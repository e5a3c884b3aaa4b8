/*
 * Keeps the app's list of TdiLibrary objects and fills it from the network. Library URLs come from
 * a bundled offline file read by ReadOfflineXMLTask, or from the library service queried by
 * getDefaultLibrary, and both paths go through addLibrary, which skips URLs already present. Each
 * library then reloads its own XML, either on its own AsyncTask (refreshLibraries) or on the
 * calling thread (refreshLibrariesInline, which refreshTask runs in the background). The refresh
 * flag and viewRef are shared by these paths. When refreshTask finishes, its main-thread step
 * updates the visible adapter and the home screen spinner through AppDetails.
 */
package com.evrelio.familyfictionmagazine.tdi;

import android.app.AlertDialog;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TdiController implements Serializable { 

	private static final long serialVersionUID = 5436871136202947290L;

	/**
	 * Libraries are kept in the order they were added; addLibrary only appends a URL that no
	 * existing entry matches, ignoring case.
	 */
	public ArrayList<TdiLibrary> libraries;
    
    private View viewRef;
    /**
     * Each getUriXmlPullParser call replaces this client, and the task that reads the response
     * closes it once parsing ends.
     */
    private AndroidHttpClient mHttpClient;
    /**
     * Null until setNeedsRefresh or one of the refresh methods assigns it.
     */
    private Boolean refresh;
    /**
     * Set by getDefaultLibrary from the service response, and null when the response names no
     * library.
     */
    private String defaultLibrary;

    //Constructor
    public TdiController(){
        libraries = new ArrayList<TdiLibrary>();
    }
    
    /*
     * Read the library url bundled into an offline build
     */
    public void readOfflineXML(String libraryURL, Context ctx, View v){
 
        // Stored so that refreshLibraries, which runs after a successful read, can pass this view
        // on to each library.
        viewRef = v;
        
        // Without a network the file is not read, and the user sees an alert that joins the two
        // network error messages.
        if(AppDetails.isNetworkAvailable(ctx)){

            Log.d("URL:", libraryURL);
            
            String replaceString = "tdiapps1671";
            libraryURL = libraryURL.replace(replaceString, "http://");
            
            Log.d("TdiController", "Launching Task");
            // Start Task to read library file
            new ReadOfflineXMLTask().execute(libraryURL);
        }else{
            
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
            adb.setTitle(R.string.network_error_title);
            adb.setMessage(ctx.getResources().getString(R.string.network_error_message1) +"\n"+  ctx.getResources().getString(R.string.network_error_message2));
            adb.show();
        }     
    }
    
    /**
     * Because the flag is a Boolean field, this returns null rather than false until
     * setNeedsRefresh or a refresh method has set it.
     */
    public Boolean needsRefresh(){
        return refresh;
    }
    
    public void setNeedsRefresh(){
        refresh = true;
    }
    
    /**
     * Calls pauseAllIssues on every publication of every library, in list order.
     */
    public void pauseAll(){
        for(TdiLibrary lib : libraries){
            for(TdiPublication pub : lib.publications){
                pub.pauseAllIssues();
            }
        }
    }
    
    /**
     * Builds a new flat list on each call, taking libraries in order and each library's
     * publications in order; the list holds references to the same publication objects.
     */
    public ArrayList<TdiPublication> getPublications(){
        ArrayList<TdiPublication> publications = new ArrayList<TdiPublication>();
        for(TdiLibrary lib : libraries){
            publications.addAll(lib.publications);
        }
        return publications;
    }
    
    /**
     * Linear search that compares URLs ignoring case and returns the first match, or null when
     * none matches.
     */
    public TdiLibrary libraryExists(String requestedLibraryUrl){
        TdiLibrary library = null;
        for (TdiLibrary l : libraries) {
            if(l.libraryUrl.equalsIgnoreCase(requestedLibraryUrl)){
                library = l;
                break;
            }
        }
        return library;
    }
    
    /**
     * A known URL is never added a second time. For new and known libraries alike, onlineRefresh
     * decides whether an asynchronous reload with no view starts now.
     */
    public void addLibrary(String uri, Boolean onlineRefresh){
        TdiLibrary lib = libraryExists(uri);
        
        if(lib == null){
            lib = new TdiLibrary(uri);
            libraries.add(lib);

            if(onlineRefresh){
                lib.refresh(null);              
            }
        }else{
            if(onlineRefresh)
                lib.refresh(null);
        }
    }

    public void refreshLibraries() {
        refresh = false;    // All libraries will be updated as part of this
        for (TdiLibrary library : libraries) {
            library.refresh(viewRef);
        }
    }
    
    /**
     * Runs each library's reload on the calling thread, one after another. Because this blocks on
     * network I/O, it must stay off the main thread; refreshTask calls it from doInBackground.
     */
    public void refreshLibrariesInline(){
        refresh = false;
        for (TdiLibrary library : libraries) {
            library.refreshInline();
        }
    }
    
    /**
     * Returns a namespace-aware pull parser over the HTTP response body, or null if the factory
     * fails or the request throws. Only a 200 status takes the body stream. The client is stored
     * in mHttpClient so that the caller can close it once parsing is done.
     */
    protected XmlPullParser getUriXmlPullParser(String uri) {
        XmlPullParserFactory parserFactory;
        XmlPullParser parser = null;
        XmlPullParser newParser;
        InputStream responseStream = null;
        int statusCode = -99;
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            newParser = parserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
            return parser;
        }
        try {
            HttpGet get = new HttpGet(uri);
            mHttpClient = AndroidHttpClient.newInstance("Android");
            HttpResponse response = mHttpClient.execute(get);
            Log.d("Response", response.getStatusLine().toString());   
            statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    responseStream = entity.getContent();
                }
           }
           newParser.setInput(responseStream, null);
           parser = newParser;
        }
        catch (Exception f){
            // No parser is returned when the request fails
        }
        return parser;
    }
    
    
	/**
	 * Reads the bundled library list on a background thread. The file pairs key tags with string
	 * tags: the text of each key picks the current KEY, and the text of the string that follows is
	 * used only under LIBRARY, where it is added as a library with an online refresh.
	 */
	private class ReadOfflineXMLTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			
			XmlPullParser parser;

			boolean error = false;

			try{

				parser = getUriXmlPullParser(params[0]);

				if(parser == null){
					return false;
				}

				int event = parser.getEventType();

				KEY currentKey = null;

				while(event != XmlPullParser.END_DOCUMENT)
				{
					if(event == XmlPullParser.START_TAG) {

						String tag = parser.getName();

						// parser.next() moves from the key start tag to its text. Any text other
						// than library or publication is treated as ISSUE.
						if(tag.equalsIgnoreCase("key")){

							parser.next();

							if(parser.getText().equalsIgnoreCase("library"))
								currentKey = KEY.LIBRARY;
							else if(parser.getText().equalsIgnoreCase("publication"))
								currentKey = KEY.PUBLICATION;
							else
								currentKey = KEY.ISSUE;
						}else if(tag.equalsIgnoreCase("string")){

							parser.next(); //Move to the text within the tag

							switch(currentKey){
							case ISSUE:
								break;
							case LIBRARY:

								// This starts the new library's own ReadLibraryXMLTask at once,
								// and refreshLibraries in onPostExecute later reloads every
								// library again with viewRef.
								addLibrary(parser.getText(), true);

								break;
							case PUBLICATION:
								break;
							default:	
								break;
							}	
						}
					}
					event = parser.next();
				}
				
				// Closes the client that getUriXmlPullParser stored for this request.
				mHttpClient.close();

			}catch(XmlPullParserException | IOException e){
				error = true;
			}

			// False when no parser could be made or parsing threw an XML or I/O error, and true
			// otherwise.
			return !error;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Runs on the main thread after doInBackground, and only a successful read triggers
			// refreshLibraries.
			if (success){
				Log.i("TdiController", "Pull Succeeded");
				refreshLibraries();
			}else
				Log.i("TdiController", "Pull Failed");
		}
	}
	
	/**
	 * Records which kind of value the next string tag in the offline file belongs to.
	 */
	enum KEY{
		LIBRARY,
		PUBLICATION,
		ISSUE
	}

	/**
	 * Clears the refresh flag and runs refreshTask, which asks the service for the default library
	 * and then reloads all libraries inline on its background thread. The empty string argument is
	 * not read.
	 */
	public void refreshLibrariesAsync() {
        refresh = false;
        refreshTask refresher = new refreshTask();
        refresher.execute("");
    }
	
    /**
     * Blocks on network I/O, so it is called from the doInBackground of refreshTask and
     * libraryFinder.
     */
    private boolean getDefaultLibrary(){
        /*
        Getting the custom default library URL.
        
        Returns if you need to refresh the libraries (true/false) 
        
         */
        boolean refreshNeeded = false;
        // The two literals differ, so this test is false and the service is queried every time.
        if("tdiapps1671".equalsIgnoreCase("threedissue://")){
            return false;
        }else{
            Log.d("Custom App","loading default library");
            
            try {
                // Asks the library service which library file belongs to this app, identified by
                // the urlScheme query parameter.
                URI URL = new URI("https://www.library-service.example/rest/apps/library?urlScheme=tdiapps1671");
                HttpClient httpclient = new DefaultHttpClient();
                Log.d("HTTP GET URL: ", URL.toString());
                HttpGet request = new HttpGet(URL);
                request.setHeader("Content-Type", "text/xml");

                // do get request and return result
                HttpResponse response = httpclient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                // Any other status skips parsing and leaves defaultLibrary untouched, yet the
                // method still reports that a refresh is needed.
                if (statusLine.getStatusCode() == 200) {
                    Log.d("Request Status","OK");
                    String responseBody = EntityUtils.toString(response.getEntity());

                    Log.d("Response content: ", responseBody);
                    // Skip the XML declaration at the start of the response
                    if (responseBody.startsWith("<?xml"))
                        responseBody = responseBody.substring(responseBody.indexOf("?>") + 2, responseBody.length());
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                    factory.setNamespaceAware(true);
                    XmlPullParser libraryParser = factory.newPullParser();
                    boolean finished = false;

                    int event = libraryParser.getEventType();
                    
                    libraryParser.setInput(new StringReader(responseBody));
                    
                    // The loop ends at the first libraryfile start tag, whose text becomes
                    // defaultLibrary, or at the end tag of libraryFile or of the
                    // customAppLibraryFileDTO element.
                    while(event != XmlPullParser.END_DOCUMENT && !finished){
                        
                        String tagname = libraryParser.getName();
                        
                        switch(event){
                        
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                               if(tagname.equalsIgnoreCase("libraryfile")){
                                       defaultLibrary = libraryParser.nextText().toString();   
                                       // Any value that contains null, such as the literal text
                                       // null, means the app has no default library.
                                       if(defaultLibrary.contains("null")){
                                            defaultLibrary = null;
                                       }
                                       finished = true;
                               }
                               break;
                        case XmlPullParser.END_TAG:
                            if (tagname.equalsIgnoreCase("libraryFile")) {
                                    finished = true;
                            }
                            else if (tagname.equalsIgnoreCase("customAppLibraryFileDTO")) {
                                finished = true;
                            }
                                
                            break;
                                
                        default:
                            break;
                        }
                        event = libraryParser.next();
                    }        
                    
                    Log.d("METHOD END: ", "Ended request & parse");

                    // The default library is added without an online refresh, because refreshTask
                    // reloads all libraries right after this returns.
                    if(defaultLibrary != null)
                        addLibrary(defaultLibrary, false);

                } else{
                    Log.d("Request Status","Not OK");
                    Log.d("Status line",statusLine.toString());
                }
                // Reached after every request that did not throw, whatever its status code.
                refreshNeeded = true;
            } catch (Exception e) {
                // Any exception, including a network failure, leaves the library list as it was
                // and makes the method return false.
                Log.d("Problem occurred getting DefaultLibrary", e.toString());
                refreshNeeded = false;
            }
        }
        return refreshNeeded;
    }
    
    private class libraryFinder extends AsyncTask<Void, Integer, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... params) {
            return getDefaultLibrary();
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
        }
    }
    
    /**
     * The background step fetches the default library, reloads each library in turn and succeeds
     * only when at least one library exists. The main-thread step then refreshes the adapter of
     * the visible screen and handles the spinner or the error dialog.
     */
    private class refreshTask extends AsyncTask<String, Integer, Boolean> {
        
        @Override
        protected Boolean doInBackground(String... params) {
            getDefaultLibrary();
            refreshLibrariesInline();
            
            return (libraries.size() > 0);
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            if(success){
                                
                // Only the visible screen's adapter is notified: the grid adapter when the hubs
                // article fragment shows in flipbook mode, otherwise the pager adapter when the
                // home screen shows the pager.
                if(AppDetails.hubsArticleFragment != null && AppDetails.hubsArticleFragment.isVisible()){
                    
                    if(AppDetails.hubsArticleFragment.flipbookMode){
                        AppDetails.evrelioGridAdapter.notifyDataSetChanged();
                    }
                }else if(AppDetails.homeScreenFragment != null && AppDetails.homeScreenFragment.isVisible()){
                    if(AppDetails.showPager && AppDetails.pagerAdatper != null){
                            AppDetails.pagerAdatper.notifyDataSetChanged();
                    }
                }
                //If the hubsController is still working we wait for its completion before hiding the spinner.
                if(AppDetails.hubsController == null || !AppDetails.hubsController.isWorking()){
                    Log.i("TdiController", "Hiding homescreen spinner, post library refresh");
                    if (AppDetails.homeScreenFragment != null)
                        AppDetails.homeScreenFragment.hideSpinner();
                    
                    if((AppDetails.hubsCode != null && !AppDetails.hubsCode.equalsIgnoreCase("") && !AppDetails.hubsCode.equalsIgnoreCase(" ")) || (AppDetails.pagerAdatper != null && AppDetails.pagerAdatper.pages.size() == 1)){
                        //Hub page spinners are not handled here
                    }
                }
                
            }else{
                // The no-content dialog appears only when no hubs code is set and the home screen
                // exists. Empty and single-space codes count as unset.
                if((AppDetails.hubsCode == null || AppDetails.hubsCode.equalsIgnoreCase( " ") || AppDetails.hubsCode.equalsIgnoreCase("")) && AppDetails.homeScreenFragment != null){
                    AppDetails.homeScreenFragment.showErrorDialog("There is no content available for this app", "Oh No!");
                }
            }
        }
    }

}
