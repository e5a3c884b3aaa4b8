/*
 * Represents one remote library file together with the publications and issues read from it.
 * reload downloads the XML through getUriXmlPullParser and walks its item tags: an item with no
 * index.html URL selects or creates a publication, and items that have such a URL become issues of
 * the publication selected last. refresh runs reload on a ReadLibraryXMLTask and, when setDelegate
 * and setCompletion have both been called, invokes the completion method on the receiver
 * afterwards. refreshInline runs reload on the caller's thread.
 */
package com.evrelio.familyfictionmagazine.tdi;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TdiLibrary implements Serializable { 
	
	
	private static final long serialVersionUID = 2202934826480204741L;
	
	// Public Properties
    public ArrayList<TdiPublication> publications;
    public String libraryUrl;
	
	// Private Properties
    
    private transient AndroidHttpClient mHttpClient;
    /**
     * receiver and completionMethod are transient, so a deserialized library has no completion
     * callback until both are set again.
     */
    private transient Object receiver; 
    private transient Method completionMethod;
    
    public TdiLibrary(){
    	publications = new ArrayList<TdiPublication>();
    }
   
    //Constructor
    public TdiLibrary(String newUrl){
        libraryUrl = newUrl;
        
        publications = new ArrayList<TdiPublication>();
    }
    
    /*
     * the object that should be informed on completion
     */
    public void setDelegate(Object delegate){
    	receiver = delegate;
    }
    
    /*
     * the method to be called on completion
     */
    public void setCompletion(Method method){
    	completionMethod = method;
    }

    // Does the library contain a publication with the title we want?
    public Boolean containsPublicationWithTitle(String titleToFind){
        Boolean found = false;
        for (TdiPublication pub : publications) {
        	if(pub.title.equalsIgnoreCase(titleToFind)){
        		found = true;
        		break; 
        	}
        }
        return found;
    }
    
    // Returns the TdiPublication object with the title we want or null
    public TdiPublication publicationWithTitle(String titleToFind){
        for (TdiPublication pub : publications) {
        	if(pub.title.equalsIgnoreCase(titleToFind)){
        		return pub;
        	}
        }
        return null;
    }
    
    // Loads library of XML files in an AsyncTask
    public void refresh(View viewToUpdate){
		// Runs reload on a new AsyncTask, and completion is reported through the delegate set with
		// setDelegate and setCompletion.
		new ReadLibraryXMLTask().execute(this.libraryUrl);
    }
    
    //Refresh the library inline, without using a threaded AsyncTask
    public void refreshInline(){
        // Blocks on the network, so it must be called off the main thread.
        reload(this.libraryUrl);
   }
    
    /**
     * Only the first URL is read. cp holds the publication that the following issue items join, so
     * the XML must list a publication item before its issues.
     */
    private long reload(String... urls){
        
        Log.d("Library XML Parser: ", "Started");
        
        TdiPublication cp = null;
        
        try {
	        if (urls.length == 0){
	        	Log.e("TdiLibrary", "No URLS where sent");
	            return (long) 0;
	        }
	        XmlPullParser parser = getUriXmlPullParser(urls[0]);
	        Log.d("Library XML Parser: ", "URL: " + urls[0]);
	        if (parser != null)
	        {
	            // -1 matches no event type. If getEventType throws, the loop therefore calls
	            // next() and tries to continue.
	            int event = -1;
	            try{
	                event = parser.getEventType();
	            }catch(Exception e){
	            }
	            
	            while (event != XmlPullParser.END_DOCUMENT)
	            {
	                switch (event){
	                    case XmlPullParser.START_TAG:
	                        Log.d("Library XML Parser: ", "TAG NAME:" + parser.getName().toString());
	                        
	                        String tagName = "";
	                        try {
	                            tagName = parser.getName();
	                        } catch (Exception e) {
	                            Log.d("Problem in parser",e.toString());
	                        }
	                        
	                        // Each item is either a publication (no URL) or an issue of the current publication
	                        if (tagName.equalsIgnoreCase("item"))
	                        {
	                            String issueName = "";
	                            String issueUrl = "";
	                            Date date = null;
	                            
	                            for (int i = 0; i < parser.getAttributeCount(); i++)
	                            {
	                                String attName = parser.getAttributeName(i);
	                                String attValue = parser.getAttributeValue(i);
	                                
	                                if(attName.equalsIgnoreCase("sTitle")){
	                                    //Issue name
	                                    issueName = attValue;
	                                }else if(attName.equalsIgnoreCase("sURL") && attValue.contains(("index.html"))){
	                                    
	                                    // Cuts at the last "index.html" and encodes spaces, so
	                                    // "pub/issue 1/index.html" gives "pub/issue%201/".
	                                    String libraryItemUrl = attValue.substring(0, attValue.lastIndexOf("index.html")).replace(" ", "%20");
	                                    
	                                    issueUrl = libraryItemUrl;
	                                    
	                                }else if(attName.equalsIgnoreCase("sDate")){
	                                    //Date string
	                                    
	                                    try
	                                    {
	                                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	                                        // The fallback applies a fixed default date only if
	                                        // sURL came earlier among the attributes, because
	                                        // issueUrl is checked at this point. An empty sDate on
	                                        // a publication item leaves date null.
	                                        if (attValue.equalsIgnoreCase("") && !issueUrl.equalsIgnoreCase(""))
	                                        {
	                                            date = formatter.parse("2013-01-01");
	                                        }
	                                        else if(!attValue.equalsIgnoreCase(""))
	                                            date = formatter.parse(attValue);
	                                    } catch (ParseException e)
	                                    {
	                                        if(attValue != null)
	                                            Log.e("ParseException", "Date Value: " + attValue );
	                                        Log.e("ParseException", "Exception retrieving date from library.xml");
	                                    }
	                                }
	                            }
	                            
	                            // An item with no usable URL is a publication, and an existing
	                            // publication with the same title is reused rather than
	                            // duplicated. Otherwise the item is added as an issue of cp, with
	                            // black as its color.
	                            if(issueUrl.equalsIgnoreCase("")){
	                                //Publication
	                                if ( ! containsPublicationWithTitle(issueName))
	                                {
	                                    cp = new TdiPublication(issueName);
	                                    this.publications.add(cp);
	                                }
	                                else
	                                {
	                                    cp = publicationWithTitle(issueName);
	                                }
	                            }else{
	                                //Issue
	                                cp.addIssue(issueName, date, issueUrl, cp.title, "#000000");
	                            }
	                        }
	                        break;
	                }
	                
	                event = parser.next();
	            }
	        }  
	        
            // Closes the client from getUriXmlPullParser only after the whole stream has been
            // read.
            mHttpClient.close();
        
        } catch (XmlPullParserException | IOException e) {
            // A parse or I/O error stops the reading, and any publications and issues added before
            // the error stay in place.
            return (long) 0;
        }
        
        // Returns 1 whenever a URL was given and no parse or I/O error broke off the reading.
        return (long) 1;
    }
    
    /**
     * Returns a namespace-aware parser over the body of a 200 response, or null if the factory
     * fails or the request throws. The client is stored in mHttpClient so that reload can close it
     * after parsing.
     */
    protected XmlPullParser getUriXmlPullParser(String uri) {
        XmlPullParserFactory parserFactory;
        XmlPullParser parser = null;
        XmlPullParser newParser;
        InputStream responseStream = null;
        int statusCode = -99;
        HttpResponse response;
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
            response = mHttpClient.execute(get);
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
            Log.d("getUriXmlPullParser", "Library request failed", f);
        }
        return parser;
    }
    
    private class ReadLibraryXMLTask extends AsyncTask<String, Integer, Long> {
        
        @SuppressLint("SimpleDateFormat")
		@Override
        protected Long doInBackground(String... urls) {
            return reload(urls);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // Invoked on the main thread with no arguments, so the completion method must take no
            // parameters. Any exception it throws is swallowed.
            if (completionMethod != null && receiver != null){
        		try {
					completionMethod.invoke(receiver, (Object[])null);
				} catch (Exception e) {
					//Don't need to worry
				}
        	}
        }
    }

}
