/*
 * Turns each app event into a record stamped with the app id, uuid, device type and a seconds
 * timestamp, then either sends it to Google Analytics at once or holds it for a batch. On the
 * batched path, events pile up in the shared AppDetails.trackedEventsList and
 * AppDetails.noTrackedEvents. Once the count reaches AppDetails.maxStatsToSend, each held event
 * becomes a query string that is posted on its own, and then the list and count are reset. On the
 * Analytics path, only a fixed set of action names is sent, and "app_started" goes through once
 * per tracker instance.
 */
package com.evrelio.familyfictionmagazine.content;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Routes each event to one of two places: the batched endpoint in AppDetails.evreLioTrackerURL when
 * AppDetails.evrelioTracking is set, otherwise Google Analytics.
 */
public class CustomEventTracker {

 	/**
 	 * Counts the "app_started" hits this instance has sent to Analytics. Because the check needs
 	 * it below 1, only the first one is sent, and a new tracker instance starts again at 0.
 	 */
 	private int appStart = 0;
 	
    /**
     * Holds the data of one event so that it can be sent later, when the batch is flushed. Its
     * fields are read directly by compileEvrelioEvents. Being a non-static inner class, each
     * instance also keeps a reference to the tracker that created it.
     */
    public class TrackedEvent{
    	String key, values, uuid, appID, deviceType, timeStamp, gaCat;
    }
	
	/**
	 * A null or empty key drops the event with no trace, while null or empty values become "". The
	 * app id, uuid and device type are read from AppDetails at call time, not at send time.
	 */
	public void trackEvent(String eventKeyIn, String gaCatIn, String eventValues){
		
		String key = "", values = "", uuid = "", appID = "";
		
		//get id and store
		appID = AppDetails.activeAppId;
		uuid = AppDetails.uuid;
		
		// Integer division drops the milliseconds, so 1999 ms gives 1.
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
	
		String deviceType = "", gaCat = gaCatIn;
		
		// The tablet flag is checked first, so it wins when both the tablet and Kindle flags are
		// set.
		if(AppDetails.isTablet){deviceType = "tablet";}
		else if(AppDetails.isKindle){deviceType = "kindle";}
		else{deviceType= "phone";}
		
		//check key is set/not empty
		if(eventKeyIn != null && !eventKeyIn.contentEquals("")){
			key = eventKeyIn; 
			
			//check values are set/not empty
			if(eventValues != null && !eventValues.contentEquals("")){
				values = eventValues;
			}
			
		    TrackedEvent tEvent = new TrackedEvent();
			
			tEvent.key = key;
			tEvent.values = values;
			tEvent.appID = appID;
			tEvent.uuid = uuid;
			tEvent.timeStamp = ts;
			tEvent.deviceType = deviceType;
			tEvent.gaCat = gaCat;
			
			if(AppDetails.evrelioTracking){
				compileEvrelioEvents(tEvent);
			}
			else{
				compileGAEvents(tEvent);
			}
			
			Log.d("EventTracked", "KEY:" + key + " VALUES" + values + " AppID" + appID + " UUID" + uuid);
		
		}
	}
	
	/**
	 * Actions outside this list are dropped, and the list differs from the batched path's names,
	 * so a key such as "hs_item_pressed" sends nothing here. The raw values string, not encoded,
	 * becomes the event label.
	 */
	private void compileGAEvents(TrackedEvent tEvent){
		
		String screenName = AppDetails.googleScreen, eventData = "";
		
		Log.d("EventData", eventData);
		
		String action, totalVals, cat;
		
		action = tEvent.key;
		totalVals = tEvent.values;
		cat = tEvent.gaCat;
		
		//check valid action and label
		if(action.contentEquals("item_homescreen_pressed") || action.contentEquals("item_sidepanel_pressed") || 
				action.contentEquals("article_item_pressed") || action.contentEquals("article_via_upnext") ||
				action.contentEquals("section_via_upnext") || action.contentEquals("article_closed_via_button") ||
				action.contentEquals("section_load_more") || action.contentEquals("ext_link_opened") ||
				action.contentEquals("ext_link_closed") || action.contentEquals("article_share_pressed") ||
				action.contentEquals("ext_link_share_pressed") || action.contentEquals("device_rotated") ||
				action.contentEquals("preview_code_loaded") || action.contentEquals("preview_code_failed") ||
				action.contentEquals("preview_refreshed") || action.contentEquals("pressed_preview_help") ||
				action.contentEquals("preview_loaded_from_list") || action.contentEquals("preview_list_opened")){
			
			sendGAEvents(cat, action, totalVals, screenName);
		}
		else if(action.contentEquals("app_started") && appStart < 1){
			sendGAEvents(cat, action, totalVals, screenName);
			appStart++;
		}
			
	}
	
	private void sendGAEvents(String category, String action, String label, String screenName){
		// The application object must be a GoogleAnalyticsHelper, or the cast throws
		// ClassCastException.
		Tracker t = ((GoogleAnalyticsHelper) AppDetails.baseViewController.getApplication()).getTracker(GoogleAnalyticsHelper.TrackerName.APP_TRACKER);
		// Recording a screen (change of screen)
		t.setScreenName(screenName);
		// Recording an event within the screen
	    t.send(new HitBuilders.EventBuilder()
	        .setCategory(category)
	        .setAction(action)
	        .setLabel(label)
	        .build());
	}
	
	/**
	 * Sends a plain screen view with no event data, using the same shared tracker.
	 */
	private void sendGAScreen(String screenName){
		Tracker t = ((GoogleAnalyticsHelper) AppDetails.baseViewController.getApplication()).getTracker(GoogleAnalyticsHelper.TrackerName.APP_TRACKER);
		// Recording a screen (change of screen)
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * The list and counter are static state in AppDetails and are shared by every tracker
	 * instance. For example, with maxStatsToSend at 5, the first four calls only queue their
	 * events, and the fifth posts all five. The loop runs up to the counter, not the list size, so
	 * the two must stay in step.
	 */
	private void compileEvrelioEvents(TrackedEvent tEvent){
		
		AppDetails.trackedEventsList.add(tEvent);
		
		AppDetails.noTrackedEvents++;
		
		if(AppDetails.noTrackedEvents >= AppDetails.maxStatsToSend ){
			
			// Each post runs synchronously on the calling thread and reads the full response
			// before the next event is handled.
			for(int i = 0; i < AppDetails.noTrackedEvents; i++){
			
				// Each event's fields start empty, so none is carried over from the event before.
				String action = "", eventData = "", reqValues = "";
				String val1="", val2="", val3="", val4="", val5="", val6="";
					
				Log.d("EventData", eventData);
				
				action = AppDetails.trackedEventsList.get(i).key;
					
				// Values are comma-separated and mapped by position. For example, "Title,42" gives
				// val1 "Title" and val2 "42", so a comma inside a value shifts every later field.
				// An empty values string still yields one element, so index 0 is always present.
				// The values go into the URL, so they are encoded; the commas stay to split them.
				String[] split_text = Uri.encode(AppDetails.trackedEventsList.get(i).values, ",").split(",");
					
				if(split_text[0] != null){val1 = split_text[0];}
				if(split_text.length > 1 && split_text[1] != null){val2 = split_text[1];}
				if(split_text.length > 2 && split_text[2] != null){val3 = split_text[2];}
				if(split_text.length > 3 && split_text[3] != null){val4 = split_text[3];}
				if(split_text.length > 4 && split_text[4] != null){val5 = split_text[4];}
				if(split_text.length > 5 && split_text[5] != null){val6 = split_text[5];}
					
				//check valid action and label
				if(action.contentEquals("app_started") || action.contentEquals("app_resumed") || action.contentEquals("app_background") ||
						action.contentEquals("app_closed") || action.contentEquals("hs_opened") || action.contentEquals("sp_opened") ||
						action.contentEquals("sp_closed")){
					
					// Lifecycle and panel actions carry only the common fields.
					reqValues = "";
				}
					
				else if(action.contentEquals("hs_item_pressed") || action.contentEquals("sp_item_pressed") || 
							action.contentEquals("art_share") || action.contentEquals("art_closed")){
					
					reqValues = "&item_name=" + val1 + "&item_id=" + val2;
				}
					
				else if(action.contentEquals("in_item_pressed")){
					
					reqValues = "&item_name=" + val1 + "&item_id=" + val2 + "&section_id=" + val3 + "&section_name=" + val4;
				}
					
				else if(action.contentEquals("in_more_articles")){
					
					reqValues = "&section_name=" + val1 + "&section_id=" + val2;
				}
				
				else if(action.contentEquals("in_shared_pressed")){
					
					reqValues = "&item_name=" + val1 + "&item_section=" + val2;
				}
				
				else if(action.contentEquals("art_up_next")){
					
					reqValues = "&old_item_name=" + val1 + "&new_item_name=" + val2;
				}
				
				else if(action.contentEquals("art_org_link_clicked")){
					
					reqValues = "&item_name=" + val1 + "&item_url=" + val2;
				}
				
				
				else if(action.contentEquals("art_next_section")){
					
					reqValues = "&section_name=" + val1 + "&section_id=" + val2 + "&next_section_id=" + val3 + "&next_section_name=" + val4 ;
				}
				
				else if(action.contentEquals("ext_link_opened") || action.contentEquals("ext_link_closed")){
					
					reqValues = "&ext_url=" + val1 + "&article_id=" + val2 + "&article_name=" + val3;
				}
				
				else if(action.contentEquals("device_rotated")){
					
					reqValues = "&orientation=" + val1;
				}
	
				
					
					
				// Any action not matched above keeps reqValues empty and sends only the common
				// fields. Only the values are URL-encoded; the uuid, app id and key go in as they
				// are. The string starts with '&' and is joined straight onto the tracker URL.
				eventData = "&uuid=" + AppDetails.trackedEventsList.get(i).uuid + "&appid=" + AppDetails.trackedEventsList.get(i).appID + 
						 		"&deviceType=" + AppDetails.trackedEventsList.get(i).deviceType + "&action=" + AppDetails.trackedEventsList.get(i).key + reqValues +
						 		"&time=" + AppDetails.trackedEventsList.get(i).timeStamp;
					
					
				// Failures are caught inside postEvrelioEvent, so one failed post does not stop
				// the rest of the batch.
				postEvrelioEvent(eventData);
					
			}
				
			// The reset runs whether or not each post succeeded, so failed events are not retried.
			AppDetails.noTrackedEvents = 0;
			AppDetails.trackedEventsList.clear();
		}
			
	}
	
	/**
	 * Returns the response body with line breaks removed, or null if the request failed. The
	 * caller ignores the result.
	 */
	private String postEvrelioEvent(String eventDataIn){
		
		String eventData = eventDataIn, urlPath = AppDetails.evreLioTrackerURL, downloadedString = null;
		
		HttpClient httpclient = new DefaultHttpClient();
    	
    	// All event data travels in the URL's query string, and the POST has no body.
    	HttpPost httppost = new HttpPost(urlPath + eventData);
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			InputStream in = response.getEntity().getContent();
			
			StringBuilder stringbuilder = new StringBuilder();
            BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
            String line;

		
            while((line = bfrd.readLine()) != null)
                stringbuilder.append(line);

            downloadedString = stringbuilder.toString();
            

			
		} catch (ClientProtocolException e) {

			// Errors are only printed, and the method then returns null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return downloadedString;
		
	}
	
}
