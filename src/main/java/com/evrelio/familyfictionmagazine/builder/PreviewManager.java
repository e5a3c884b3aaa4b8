/*
 * Loads preview design profiles from a JSON URL and applies them to the running app. addProfile
 * starts an HttpGetter whose background fetch leaves the response body in retreivedData; its
 * onPostExecute passes that text and loadingProfileURL to createDesignProfileFromJSON. That method
 * either refreshes the profile whose origURL matches or inserts a new DesignProfile into
 * AppDetails.designProfiles, then fills it section by section. Each image URL is checked against a
 * hash-keyed map of saved images, kept in a serialized cache file, and new images are recorded in
 * it. updateToProfile copies a loaded profile's fields into the PreviewApp singleton.
 */
package com.evrelio.familyfictionmagazine.builder;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.content.ImageDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so retreivedData, loadingProfileURL and imgMap are shared by every
 * caller. retreivedData and loadingProfileURL hold one request at a time, so a second addProfile
 * made before the first fetch has been handled replaces the values that fetch's onPostExecute will
 * read.
 */
public class PreviewManager {

	/**
	 * Empty at each process start. It is filled by saveImageForOffline, and saveImageMapToFile adds
	 * the entries the file already holds before writing it out.
	 */
	private static Map<String, MyImage> imgMap = new HashMap<String, MyImage>();

	/**
	 * Set by the background fetch and read in onPostExecute. It is cleared before each load, so a
	 * fetch that fails is not read as the profile loaded before it.
	 */
	public static String retreivedData;
	/**
	 * Holds the URL last passed to parseDPJSon. onPostExecute hands it to
	 * createDesignProfileFromJSON, which compares it with each profile's origURL to tell a refresh
	 * from a new profile, and records it as origURL on a profile read from incomingData.
	 */
	public static String loadingProfileURL = "";


	//takes the JSON URL of a profile to load
	public static void addProfile(String jsonURLIn) throws URISyntaxException {
		if(!"".equals(jsonURLIn)){
			parseDPJSon(jsonURLIn); //passes to the JSON parser if not empty
		}
	}

	//pulls in JSON from URL then execs HTTP getter
	private static void parseDPJSon(String jsnURL) throws URISyntaxException {
		// The URI is built before any shared state changes, so a URISyntaxException leaves
		// retreivedData and loadingProfileURL holding the previous request's values.
		URI profileURL = new URI(jsnURL); //makes a URI object with URL provided for JSON retrieval
		HttpGetter newGetter = new HttpGetter(); //create an http getter object
		retreivedData = null;
		// execute returns at once. doInBackground runs on a worker thread and onPostExecute runs
		// afterwards on the UI thread, which is where the profile is actually built.
		newGetter.execute(profileURL); //use the newly created http getter to pull in JSON data
		// Set after execute, but read only in onPostExecute once the fetch has finished.
		loadingProfileURL = jsnURL;
	}

	//takes loaded JSON data and creates a new design profile object for use
	public static void createDesignProfileFromJSON(String incomingData, String jsonURL) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The event is sent before the data is checked, so failed and expired loads are counted as
		// well as good ones.
		if(AppDetails.trackingOn){
			CustomEventTracker heatMapTrack = new CustomEventTracker();//ANALYTICS EVENT TRACKING
			heatMapTrack.trackEvent("preview_code_loaded", "Preview Action", "Preview Code: "+AppDetails.pinID);
		}
		boolean isRefresh = false; //checks if this is a refresh of an existing app
		// Starts as the current count, which is the append position for a new profile. The loop
		// below replaces it with the index of an existing profile when this is a refresh.
		int newProfileNo = AppDetails.noDesignProfiles; //get the current number of profiles stored
		// Becomes the id of every MyImage saved for this profile. On a refresh it is the existing
		// profile's uniqueID; for a new profile it is set to AppDetails.pinID once the data passes
		// the success check.
		String previousUniqueID = "";
		// Cleared here so that updateToProfile, if it is called below, can record the profile as
		// current when AppDetails.shouldAppLoad is also set.
		AppDetails.lastLoad = false;

		if(newProfileNo>0){
			// The loop has no break, so when two stored profiles share the same origURL the last
			// one wins. contentEquals is an exact, case-sensitive match, so a URL differing only
			// in case or a trailing slash counts as a new profile.
			for(int x=0;x<AppDetails.noDesignProfiles;x++){
				if(AppDetails.designProfiles.get(x).origURL.contentEquals(jsonURL)){
					Log.d("YO!", "THIS IS A REFRESH");
					isRefresh = true;
					previousUniqueID = AppDetails.designProfiles.get(x).uniqueID;
					newProfileNo = x; //set the current profile to refresh
				}
			}
		}


		// List.add at index newProfileNo, which equals noDesignProfiles here, appends when the
		// list size equals the count and throws IndexOutOfBoundsException if the list is shorter.
		// When the count is 0 both branches insert at index 0, so they have the same effect.
		if(isRefresh==false){
			if(AppDetails.noDesignProfiles != 0){
				DesignProfile tempRef = new DesignProfile(); //Object we fill with data in this method
				AppDetails.designProfiles.add(newProfileNo, tempRef); //add a new reference for this profile
				AppDetails.noDesignProfiles = AppDetails.noDesignProfiles +1; //increment the profile number

			}else{
				DesignProfile tempRef = new DesignProfile(); //Object we fill with data in this method
				AppDetails.designProfiles.add(0, tempRef); //add a new reference for this profile
				AppDetails.noDesignProfiles = AppDetails.noDesignProfiles +1; //increment the profile number

			}
		}

		// This is a plain substring test, so the marker must appear with no space after the colon.
		// A body written as "isSuccess": true, or a null body left by a failed fetch, goes to the
		// final else and shows the retry dialog.
		if(incomingData !=null && incomingData.contains("\"isSuccess\":true")){ //check that incoming data contains success JSON string
			if(isRefresh==false){
				// A new profile takes the current preview code as its unique ID. The same value is
				// stored as the id of each image saved below, so those entries can be traced back
				// to this profile.
				previousUniqueID = AppDetails.pinID;
				AppDetails.designProfiles.get(newProfileNo).uniqueID = previousUniqueID;	//new profiles take the preview code as unique ID
			}

			try {
				JSONObject jsonData=null;
				// In this branch the design JSON comes from AppDetails.loadDesignFromVol for the
				// same URL, but incomingData must still carry the success marker to get this far.
				// Only the other branch records origURL, and the refresh search at the top of this
				// method matches on origURL.
				if(AppDetails.useVolley){
					Log.d("RESPONSE FROM VOLLEY: ", "data1");
					jsonData = new JSONObject(AppDetails.loadDesignFromVol(jsonURL));
					jsonData = jsonData.getJSONObject("data");
				}else{
					JSONObject data = new JSONObject(incomingData); //Creates a new JSON object from the received data
					// A missing "data" key, or one that is not an object, throws JSONException.
					// The handler at the end then drops a new profile and shows the retry dialog.
					jsonData = data.getJSONObject("data"); //Get the data object from the root JSON object
					AppDetails.designProfiles.get(newProfileNo).origURL = jsonURL; //Put the original url as part of the profile
				}


				// These locals hold the values as read. trialTimeCheck below reads the same values
				// back from the profile fields, so those fields must be assigned before that call.
				String endDate ="";
				int daysR = 0;
				int hoursR = 0;
				int minsR = 0;


				//APP LEVEL DATA

				if(jsonData.has("appName")){
					AppDetails.designProfiles.get(newProfileNo).p_appName= jsonData.getString("appName");
					Log.v("JSON", "APP NAME: "+AppDetails.designProfiles.get(newProfileNo).p_appName.toString());
				}

				if(jsonData.has("appHubId")){
					AppDetails.designProfiles.get(newProfileNo).p_appHubId= jsonData.getString("appHubId");
					Log.v("JSON", "APP ID: "+AppDetails.designProfiles.get(newProfileNo).p_appHubId.toString());
				}
				if(jsonData.has("hubAppKey")){
					AppDetails.designProfiles.get(newProfileNo).p_hubAppKey= jsonData.getString("hubAppKey");
					// Only whether the key is non-empty is logged, never its value.
					Log.v("JSON", "hubAppKey set: "+!AppDetails.designProfiles.get(newProfileNo).p_hubAppKey.toString().isEmpty());
				}
				//preview end date now absolute long value to calc there are 86400000 ms in a day

				if(jsonData.has("previewEndDate")){
					// Read as text; trialTimeCheck parses it as a millisecond timestamp, and a
					// value that does not parse counts as already ended.
					endDate= jsonData.getString("previewEndDate");
					AppDetails.designProfiles.get(newProfileNo).p_endDate = endDate;
					Log.v("JSON", "previewEndDate: "+AppDetails.designProfiles.get(newProfileNo).p_endDate);
				}
				if(jsonData.has("previewDaysRemaining")){
					// getInt throws JSONException for a value that is neither a number nor numeric
					// text, and that failure abandons the whole load.
					daysR= jsonData.getInt("previewDaysRemaining");
					AppDetails.designProfiles.get(newProfileNo).p_daysRemaining = daysR;
					Log.v("JSON", "previewDaysRemaining: "+AppDetails.designProfiles.get(newProfileNo).p_daysRemaining);
				}
				if(jsonData.has("previewHoursRemaining")){
					hoursR= jsonData.getInt("previewHoursRemaining");
					AppDetails.designProfiles.get(newProfileNo).p_hoursRemaining = hoursR;
					Log.v("JSON", "previewHoursRemaining: "+AppDetails.designProfiles.get(newProfileNo).p_hoursRemaining);
				}
				if(jsonData.has("previewMinutesRemaining")){
					minsR= jsonData.getInt("previewMinutesRemaining");
					AppDetails.designProfiles.get(newProfileNo).p_minutesRemaining=minsR;
					Log.v("JSON", "previewMinutesRemaining: "+AppDetails.designProfiles.get(newProfileNo).p_minutesRemaining);
				}
				if(jsonData.has("dateAdded")){
					AppDetails.designProfiles.get(newProfileNo).p_added= jsonData.getString("dateAdded");
					Log.v("JSON", "dateAdded: "+AppDetails.designProfiles.get(newProfileNo).p_added.toString());
				}
				if(jsonData.has("dateUpdated")){
					AppDetails.designProfiles.get(newProfileNo).p_updated= jsonData.getString("dateUpdated");
					Log.v("JSON", "dateUpdated: "+ AppDetails.designProfiles.get(newProfileNo).p_updated.toString());
				}

				// By this point the app-level fields have been written into the profile whether or
				// not the trial is live. On a refresh that ends in the expired branch, those new
				// values are already in the stored profile.
				if(trialTimeCheck(AppDetails.designProfiles.get(newProfileNo).p_endDate,
						AppDetails.designProfiles.get(newProfileNo).p_daysRemaining,
						AppDetails.designProfiles.get(newProfileNo).p_hoursRemaining,
						AppDetails.designProfiles.get(newProfileNo).p_minutesRemaining)==true){  //check if the trial is live


					//-----------IF THE APP IS CURRENTLY LIVE (WITHIN ITS LIFE SPAN)----------

					//SPLASH SCREEN VALUES--------------------------------------------

					JSONObject splash_screen = jsonData.getJSONObject("splashScreen");


					// splashScreen, and likewise sidePanel, externalWebview, homeScreen, menuView
					// and articleView, are fetched with getJSONObject. A missing section throws
					// JSONException, and any sections already read stay written into the profile.
					if(splash_screen.has("alignment")){
						AppDetails.designProfiles.get(newProfileNo).ss_alignment= splash_screen.getString("alignment");
						Log.v("JSON", "SS alignment: "+ AppDetails.designProfiles.get(newProfileNo).ss_alignment.toString());
					}
					if(splash_screen.has("tagLine")){
						AppDetails.designProfiles.get(newProfileNo).ss_tagLine= splash_screen.getString("tagLine");
						Log.v("JSON", "SS tagLine: "+ AppDetails.designProfiles.get(newProfileNo).ss_tagLine.toString());
					}
					if(splash_screen.has("textColor")){
						AppDetails.designProfiles.get(newProfileNo).ss_txtColor= splash_screen.getString("textColor");
						Log.v("JSON", "SS textColor: "+AppDetails.designProfiles.get(newProfileNo).ss_txtColor.toString());
					}
					if(splash_screen.has("backgroundColor")){
						AppDetails.designProfiles.get(newProfileNo).ss_backgroundColor= splash_screen.getString("backgroundColor");
						Log.v("JSON", "SS backgroundColor: "+ AppDetails.designProfiles.get(newProfileNo).ss_backgroundColor.toString());
					}
					if(splash_screen.has("dateAdded")){
						AppDetails.designProfiles.get(newProfileNo).ss_dateAdded= splash_screen.getString("dateAdded");
						Log.v("JSON", "SS dateAdded: "+ AppDetails.designProfiles.get(newProfileNo).ss_dateAdded.toString());
					}
					if(splash_screen.has("dateUpdated")){
						AppDetails.designProfiles.get(newProfileNo).ss_dateUpdated= splash_screen.getString("dateUpdated");
						Log.v("JSON", "SS dateUpdated: "+ AppDetails.designProfiles.get(newProfileNo).ss_dateUpdated.toString());
					}
					if(splash_screen.has("splashScreenImage")){
						AppDetails.designProfiles.get(newProfileNo).ss_imgURL= splash_screen.getString("splashScreenImage");
						Log.v("JSON", "SS splashScreenImageUrl: "+ AppDetails.designProfiles.get(newProfileNo).ss_imgURL.toString());

						//check for any updated splash screen image or apply original in all cases
						String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).ss_imgURL, AppDetails.designProfiles.get(newProfileNo).ss_dateUpdated);
						if(!checkRet.contentEquals("")){
							AppDetails.designProfiles.get(newProfileNo).ss_imgURL = checkRet;
						}else{
							// previousUniqueID is the profile's unique ID worked out above, so the
							// map entry is tagged with this profile.
							AppDetails.designProfiles.get(newProfileNo).ss_imgLCL = saveImageForOffline(previousUniqueID,
									AppDetails.designProfiles.get(newProfileNo).ss_imgURL,
									AppDetails.designProfiles.get(newProfileNo).ss_dateAdded,
									AppDetails.designProfiles.get(newProfileNo).ss_dateUpdated);
						}

						Log.v("JSON", "SS splashScreenImageUrl: "+ AppDetails.designProfiles.get(newProfileNo).ss_imgURL.toString());



					}


					//SIDE PANEL VALUES-------------------------------------------------------------


					JSONObject side_panel = jsonData.getJSONObject("sidePanel");

					// The side panel colours are kept as the strings sent; nothing here checks
					// their format.
					if(side_panel.has("textColor")){
						AppDetails.designProfiles.get(newProfileNo).sp_txtColour= side_panel.getString("textColor");
						Log.v("JSON", "SP textColor: "+AppDetails.designProfiles.get(newProfileNo).sp_txtColour);
					}
					if(side_panel.has("backgroundColor")){
						AppDetails.designProfiles.get(newProfileNo).sp_bkgdColour= side_panel.getString("backgroundColor");
						Log.v("JSON", "SP backgroundColor: "+AppDetails.designProfiles.get(newProfileNo).sp_bkgdColour);
					}
					if(side_panel.has("lineDividerColor")){
						AppDetails.designProfiles.get(newProfileNo).sp_dividerColour= side_panel.getString("lineDividerColor");
						Log.v("JSON", "SP lineDividerColor: "+AppDetails.designProfiles.get(newProfileNo).sp_dividerColour);
					}

					if(side_panel.has("dateAdded")){
						AppDetails.designProfiles.get(newProfileNo).sp_dateAdded= side_panel.getString("dateAdded");
						Log.v("JSON", "SP dateAdded: "+AppDetails.designProfiles.get(newProfileNo).sp_dateAdded);
					}

					if(side_panel.has("dateUpdated")){
						AppDetails.designProfiles.get(newProfileNo).sp_dateUpdated= side_panel.getString("dateUpdated");
						Log.v("JSON", "background_color: "+AppDetails.designProfiles.get(newProfileNo).sp_dateUpdated);
					}

					if(side_panel.has("backgroundColorOpacity")){
						// getDouble also accepts numeric text, and it throws JSONException for
						// anything else.
						AppDetails.designProfiles.get(newProfileNo).spBkg_opacity= side_panel.getDouble("backgroundColorOpacity");
						Log.v("JSON", "SP backgroundColorOpacity: "+ AppDetails.designProfiles.get(newProfileNo).spBkg_opacity);
					}

					// isNull is true both when the key is absent and when it holds JSON null, so
					// either case skips the image without an error. A value that is present but
					// not an object would still make getJSONObject throw.
					if(!side_panel.isNull("backgroundImage")){  //check if the background image object exists
						JSONObject spBkg = side_panel.getJSONObject("backgroundImage");

						if(spBkg.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).spBkg_origFilename= spBkg.getString("originalFileName");
							Log.v("JSON", "SP originalFileName: "+AppDetails.designProfiles.get(newProfileNo).spBkg_origFilename);
						}

						if(spBkg.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).spBkg_dateAdded= spBkg.getString("dateAdded");
							Log.v("JSON", "SP dateAdded: "+AppDetails.designProfiles.get(newProfileNo).spBkg_dateAdded);
						}

						if(spBkg.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).spBkg_dateUpdated= spBkg.getString("dateUpdated");
							Log.v("JSON", "SP dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).spBkg_dateUpdated);
						}

						if(spBkg.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).spBkg_imgURL= spBkg.getString("imageURL");
							//check for any updated side panel image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).spBkg_imgURL, AppDetails.designProfiles.get(newProfileNo).spBkg_dateUpdated);
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).spBkg_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).spBkg_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).spBkg_imgURL,
										AppDetails.designProfiles.get(newProfileNo).spBkg_dateAdded,
										AppDetails.designProfiles.get(newProfileNo).spBkg_dateUpdated);
							}
							Log.v("JSON", "SP imageURL: "+AppDetails.designProfiles.get(newProfileNo).spBkg_imgURL);
						}

					}

					// isNull only guards against absent or null. An empty object passes, and then
					// the has() checks leave every icon field unchanged.
					if(!side_panel.isNull("expandIcon")){  //check if the icon image object exists (it can be an empty placeholder in the JSON)
						JSONObject expand_Icon = side_panel.getJSONObject("expandIcon");

						if(expand_Icon.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).spX_origFilename= expand_Icon.getString("originalFileName");
							Log.v("JSON", "X originalFileName: "+AppDetails.designProfiles.get(newProfileNo).spX_origFilename);
						}

						if(expand_Icon.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).spX_dateAdded= expand_Icon.getString("dateAdded");
							Log.v("JSON", "X dateAdded: "+AppDetails.designProfiles.get(newProfileNo).spX_dateAdded);
						}

						if(expand_Icon.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).spX_dateUpdated= expand_Icon.getString("dateUpdated");
							Log.v("JSON", "X dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).spX_dateUpdated);
						}

						if(expand_Icon.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).spX_imgURL= expand_Icon.getString("imageURL");
							//check for any updated X image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).spX_imgURL, AppDetails.designProfiles.get(newProfileNo).spX_dateUpdated);
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).spX_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).spX_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).spX_imgURL,
										AppDetails.designProfiles.get(newProfileNo).spX_dateAdded,
										AppDetails.designProfiles.get(newProfileNo).spX_dateUpdated);
							}
							Log.v("JSON", "X imageURL: "+AppDetails.designProfiles.get(newProfileNo).spX_imgURL);
						}

					}

					if(!side_panel.isNull("minimizeIcon")){  //Check the minimise icon exists (it can be an empty placeholder in the JSON)
						JSONObject minimize_Icon = side_panel.getJSONObject("minimizeIcon");

						if(minimize_Icon.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).spMn_origFilename= minimize_Icon.getString("originalFileName");
							Log.v("JSON", "MN originalFileName: "+AppDetails.designProfiles.get(newProfileNo).spMn_origFilename);
						}

						if(minimize_Icon.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).spMn_dateAdded= minimize_Icon.getString("dateAdded");
							Log.v("JSON", "MN dateAdded: "+AppDetails.designProfiles.get(newProfileNo).spMn_dateAdded);
						}

						if(minimize_Icon.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).spMn_dateUpdated= minimize_Icon.getString("dateUpdated");
							Log.v("JSON", "MN dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).spMn_dateUpdated);
						}

						if(minimize_Icon.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).spMn_imgURL= minimize_Icon.getString("imageURL");
							//check for any updated MN image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).spMn_imgURL, AppDetails.designProfiles.get(newProfileNo).spMn_dateUpdated);
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).spMn_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).spMn_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).spMn_imgURL,
										AppDetails.designProfiles.get(newProfileNo).spMn_dateAdded,
										AppDetails.designProfiles.get(newProfileNo).spMn_dateUpdated);
							}
							Log.v("JSON", "MN imageURL: "+AppDetails.designProfiles.get(newProfileNo).spMn_imgURL);
						}

					}

					if(!side_panel.isNull("homeIcon")){  //Check the home icon exists (it can be an empty placeholder in the JSON)
						JSONObject home_Icon	 = side_panel.getJSONObject("homeIcon");

						if(home_Icon.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).spH_origFilename= home_Icon.getString("originalFileName");
							Log.v("JSON", "SPH originalFileName: "+AppDetails.designProfiles.get(newProfileNo).spH_origFilename);
						}

						if(home_Icon.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).spH_dateAdded= home_Icon.getString("dateAdded");
							Log.v("JSON", "SPH dateAdded: "+AppDetails.designProfiles.get(newProfileNo).spH_dateAdded);
						}

						if(home_Icon.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).spH_dateUpdated= home_Icon.getString("dateUpdated");
							Log.v("JSON", "SPH dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).spH_dateUpdated);
						}

						if(home_Icon.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).spH_imgURL= home_Icon.getString("imageURL");
							//check for any updated HM image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).spH_imgURL, AppDetails.designProfiles.get(newProfileNo).spH_dateUpdated);

							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).spH_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).spH_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).spH_imgURL,
										AppDetails.designProfiles.get(newProfileNo).spH_dateAdded,
										AppDetails.designProfiles.get(newProfileNo).spH_dateUpdated);
							}
							Log.v("JSON", "SPH imageURL: "+AppDetails.designProfiles.get(newProfileNo).spH_imgURL);
						}

					}


					//EXTERNAL WEBVIEW VALUES
					JSONObject external_webview = jsonData.getJSONObject("externalWebview");

					if(external_webview.has("preloader")){
						AppDetails.designProfiles.get(newProfileNo).ew_preloader= external_webview.getString("preloader");
						Log.v("JSON", "EW preloader: "+AppDetails.designProfiles.get(newProfileNo).ew_preloader);
					}

					if(external_webview.has("textColor")){
						AppDetails.designProfiles.get(newProfileNo).ew_txtColor= external_webview.getString("textColor");
						Log.v("JSON", "EW textColor: "+AppDetails.designProfiles.get(newProfileNo).ew_txtColor);
					}

					if(external_webview.has("bannerColor")){
						AppDetails.designProfiles.get(newProfileNo).ew_bannerColor= external_webview.getString("bannerColor");
						Log.v("JSON", "EW bannerColor: "+AppDetails.designProfiles.get(newProfileNo).ew_bannerColor);
					}

					if(external_webview.has("lineDividerColor")){
						AppDetails.designProfiles.get(newProfileNo).ew_dividerColor= external_webview.getString("lineDividerColor");
						Log.v("JSON", "EW lineDividerColor: "+AppDetails.designProfiles.get(newProfileNo).ew_dividerColor);
					}

					if(external_webview.has("dateAdded")){
						AppDetails.designProfiles.get(newProfileNo).ew_dateAdded= external_webview.getString("dateAdded");
						Log.v("JSON", "EW dateAdded: "+AppDetails.designProfiles.get(newProfileNo).ew_dateAdded);
					}

					if(external_webview.has("dateUpdated")){
						AppDetails.designProfiles.get(newProfileNo).ew_dateUpdated= external_webview.getString("dateUpdated");
						Log.v("JSON", "EW dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).ew_dateUpdated);
					}


					// The back and share icons of the external web view are optional objects
					// handled like the side panel icons.
					if(!external_webview.isNull("backIcon")){  //check this object exists
						JSONObject evBack_icon = external_webview.getJSONObject("backIcon");

						if(evBack_icon.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).ewBk_origFilename= evBack_icon.getString("originalFileName");
							Log.v("JSON", "EWBK originalFileName: "+AppDetails.designProfiles.get(newProfileNo).ewBk_origFilename);
						}

						if(evBack_icon.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).ewBk_dateAdded= evBack_icon.getString("dateAdded");
							Log.v("JSON", "EWBK dateAdded: "+AppDetails.designProfiles.get(newProfileNo).ewBk_dateAdded);
						}

						if(evBack_icon.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).ewBk_dateUpdated= evBack_icon.getString("dateUpdated");

						}

						if(evBack_icon.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).ewBk_imgURL= evBack_icon.getString("imageURL");
							Log.v("JSON", "EWBK imageURL: "+AppDetails.designProfiles.get(newProfileNo).ewBk_imgURL);
							//check for any updated ewBk image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).ewBk_imgURL, AppDetails.designProfiles.get(newProfileNo).ewBk_dateUpdated);
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).ewBk_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).ewBk_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).ewBk_imgURL,
										AppDetails.designProfiles.get(newProfileNo).ewBk_dateAdded,
										AppDetails.designProfiles.get(newProfileNo).ewBk_dateUpdated);
							}
							Log.v("JSON", "EWBK dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).ewBk_dateUpdated);
						}

					}


					if(!external_webview.isNull("shareIcon")){  //check this object exists
						JSONObject evShare_icon = external_webview.getJSONObject("shareIcon");

						if(evShare_icon.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).ew_shOrigFilename= evShare_icon.getString("originalFileName");
							Log.v("JSON", "EWSH originalFileName: "+AppDetails.designProfiles.get(newProfileNo).ew_shOrigFilename);
						}

						if(evShare_icon.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).ew_shDateAdded= evShare_icon.getString("dateAdded");
							Log.v("JSON", "EWSH dateAdded: "+AppDetails.designProfiles.get(newProfileNo).ew_shDateAdded);
						}

						if(evShare_icon.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).ew_shDateUpdated= evShare_icon.getString("dateUpdated");
							Log.v("JSON", "EWSH dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).ew_shDateUpdated);
						}

						if(evShare_icon.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).ew_shImgURL= evShare_icon.getString("imageURL");
							Log.v("JSON", "EWSH imageURL: "+AppDetails.designProfiles.get(newProfileNo).ew_shImgURL);
							//check for any updated ewSh image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).ew_shImgURL, AppDetails.designProfiles.get(newProfileNo).ew_shDateUpdated);
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).ew_shImgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).ew_shImgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).ew_shImgURL,
										AppDetails.designProfiles.get(newProfileNo).ew_shDateAdded,
										AppDetails.designProfiles.get(newProfileNo).ew_shDateUpdated);
							}
							Log.v("JSON", "EWSH imageURL: "+AppDetails.designProfiles.get(newProfileNo).ew_shImgURL);
						}

					}

					//HOME SCREEN VALUES

					JSONObject home_screen = jsonData.getJSONObject("homeScreen");

					if(home_screen.has("mobileButtonLayout")){
						AppDetails.designProfiles.get(newProfileNo).hs_mBtnLayout= home_screen.getString("mobileButtonLayout");
						Log.v("JSON", "mobileButtonLayout: "+AppDetails.designProfiles.get(newProfileNo).hs_mBtnLayout.toString());
					}
					if(home_screen.has("tabletPortraitButtonLayout")){
						AppDetails.designProfiles.get(newProfileNo).hs_tpBtnLayout= home_screen.getString("tabletPortraitButtonLayout");
						Log.v("JSON", "tabletPortraitButtonLayout: "+ AppDetails.designProfiles.get(newProfileNo).hs_tpBtnLayout.toString());
					}
					if(home_screen.has("tabletLandscapeButtonLayout")){
						AppDetails.designProfiles.get(newProfileNo).hs_tlBtnLayout= home_screen.getString("tabletLandscapeButtonLayout");
						Log.v("JSON", "tabletLandscapeButtonLayout: "+AppDetails.designProfiles.get(newProfileNo).hs_tlBtnLayout.toString());
					}
					if(home_screen.has("buttonPadding")){
						// Padding must be an integer or numeric text, otherwise getInt throws and
						// the load fails.
						AppDetails.designProfiles.get(newProfileNo).hs_btnPadding= home_screen.getInt("buttonPadding");
						Log.v("JSON", "buttonPadding: "+AppDetails.designProfiles.get(newProfileNo).hs_btnPadding);
					}
					if(home_screen.has("buttonShadow")){
						// getBoolean accepts a JSON boolean or the text "true" or "false", and
						// throws for anything else.
						AppDetails.designProfiles.get(newProfileNo).hs_btnShadow= home_screen.getBoolean("buttonShadow");
						Log.v("JSON", "buttonShadow: "+AppDetails.designProfiles.get(newProfileNo).hs_btnShadow);
					}
					if(home_screen.has("buttonAlignment")){
						AppDetails.designProfiles.get(newProfileNo).hs_btnAlign= home_screen.getString("buttonAlignment");
						Log.v("JSON", "buttonAlignment: "+ AppDetails.designProfiles.get(newProfileNo).hs_btnAlign);
					}
					if(home_screen.has("backgroundColor")){
						AppDetails.designProfiles.get(newProfileNo).hs_bkgdColor= home_screen.getString("backgroundColor");
						Log.v("JSON", "backgroundColor: "+AppDetails.designProfiles.get(newProfileNo).hs_bkgdColor);
					}
					if(home_screen.has("textColor")){
						AppDetails.designProfiles.get(newProfileNo).hs_txtColor= home_screen.getString("textColor");
						Log.v("JSON", "textColor: "+AppDetails.designProfiles.get(newProfileNo).hs_txtColor);
					}

					if(home_screen.has("displayOnStart")){
						AppDetails.designProfiles.get(newProfileNo).hs_displayOnStart= home_screen.getBoolean("displayOnStart");
						Log.v("JSON", "displayOnStart: "+AppDetails.designProfiles.get(newProfileNo).hs_displayOnStart);
					}
					//ADD NEW DATES
					if(home_screen.has("dateAdded")){
						AppDetails.designProfiles.get(newProfileNo).hs_dateAdded= home_screen.getString("dateAdded");
						Log.v("JSON", "dateAdded: "+AppDetails.designProfiles.get(newProfileNo).hs_dateAdded);
					}
					if(home_screen.has("dateUpdated")){
						AppDetails.designProfiles.get(newProfileNo).hs_dateUpdated= home_screen.getString("dateUpdated");
						Log.v("JSON", "dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).hs_dateUpdated);
					}

					// The landscape and portrait backgrounds are saved separately; the block after
					// both of them shares a single saved path between them.
					if(!home_screen.isNull("backgroundImageLandscape")){  //check this object exists
						JSONObject backgroundImageLandscape = home_screen.getJSONObject("backgroundImageLandscape");

						if(backgroundImageLandscape.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).hs_ls_origFileName= backgroundImageLandscape.getString("originalFileName");
							Log.v("JSON", "HSBK originalFileName: "+AppDetails.designProfiles.get(newProfileNo).hs_ls_origFileName);
						}

						if(backgroundImageLandscape.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).hs_ls_imgDateAdded= backgroundImageLandscape.getString("dateAdded");
							Log.v("JSON", "HSBK dateAdded: "+AppDetails.designProfiles.get(newProfileNo).hs_ls_imgDateAdded);
						}

						if(backgroundImageLandscape.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).hs_ls_imgDateUpdated= backgroundImageLandscape.getString("dateUpdated");
							Log.v("JSON", "HSBK dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).hs_ls_imgDateUpdated);
						}

						if(backgroundImageLandscape.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).hs_ls_imgURL= backgroundImageLandscape.getString("imageURL");
							//check for any updated homescreen ls image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).hs_ls_imgURL, AppDetails.designProfiles.get(newProfileNo).hs_ls_imgDateUpdated);
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).hs_ls_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).hs_ls_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).hs_ls_imgURL,
										AppDetails.designProfiles.get(newProfileNo).hs_ls_imgDateAdded,
										AppDetails.designProfiles.get(newProfileNo).hs_ls_imgDateUpdated);
							}
							Log.v("JSON", "HSLS imageURL: "+AppDetails.designProfiles.get(newProfileNo).hs_ls_imgURL);
						}

					}

					if(!home_screen.isNull("backgroundImagePortrait")){  //check this object exists
						JSONObject backgroundImagePortrait = home_screen.getJSONObject("backgroundImagePortrait");

						if(backgroundImagePortrait.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).hs_pt_origFileName= backgroundImagePortrait.getString("originalFileName");
							Log.v("JSON", "HSBK originalFileName: "+AppDetails.designProfiles.get(newProfileNo).hs_pt_origFileName);
						}

						if(backgroundImagePortrait.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).hs_pt_imgDateAdded= backgroundImagePortrait.getString("dateAdded");
							Log.v("JSON", "HSBK dateAdded: "+AppDetails.designProfiles.get(newProfileNo).hs_pt_imgDateAdded);
						}

						if(backgroundImagePortrait.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).hs_pt_imgDateUpdated= backgroundImagePortrait.getString("dateUpdated");
							Log.v("JSON", "HSBK dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).hs_pt_imgDateUpdated);
						}

						if(backgroundImagePortrait.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).hs_pt_imgURL= backgroundImagePortrait.getString("imageURL");
							//check for any updated homescreen pt image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).hs_pt_imgURL, AppDetails.designProfiles.get(newProfileNo).hs_pt_imgDateUpdated);

							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).hs_pt_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).hs_pt_imgLCL= saveImageForOffline(previousUniqueID,AppDetails.designProfiles.get(newProfileNo).hs_pt_imgURL,
										AppDetails.designProfiles.get(newProfileNo).hs_pt_imgDateAdded,
										AppDetails.designProfiles.get(newProfileNo).hs_pt_imgDateUpdated);

							}

							Log.v("JSON", "HSPT imageURL: "+AppDetails.designProfiles.get(newProfileNo).hs_pt_imgURL);
						}

					}

					//SET LOCAL IMAGES FOR OFFLINE
					if(!AppDetails.designProfiles.get(newProfileNo).hs_pt_imgLCL.contentEquals("") && AppDetails.designProfiles.get(newProfileNo).hs_ls_imgLCL.contentEquals("")){
						AppDetails.designProfiles.get(newProfileNo).hs_ls_imgLCL = AppDetails.designProfiles.get(newProfileNo).hs_pt_imgLCL;
					}
					// This is the mirror case: a saved landscape image fills the empty portrait
					// slot.
					if(AppDetails.designProfiles.get(newProfileNo).hs_pt_imgLCL.contentEquals("") && !AppDetails.designProfiles.get(newProfileNo).hs_ls_imgLCL.contentEquals("")){
						AppDetails.designProfiles.get(newProfileNo).hs_pt_imgLCL = AppDetails.designProfiles.get(newProfileNo).hs_ls_imgLCL;
					}

					// When neither orientation has a local file, both are left as empty strings.
					if(AppDetails.designProfiles.get(newProfileNo).hs_pt_imgLCL.contentEquals("") && AppDetails.designProfiles.get(newProfileNo).hs_ls_imgLCL.contentEquals("")){
						AppDetails.designProfiles.get(newProfileNo).hs_ls_imgLCL =  AppDetails.designProfiles.get(newProfileNo).hs_pt_imgLCL = "";
					}


					//MENU VIEW VALUES

					JSONObject menu_view = jsonData.getJSONObject("menuView");

					if(menu_view.has("backgroundColor")){
						AppDetails.designProfiles.get(newProfileNo).mv_bkgdColor= menu_view.getString("backgroundColor");
						Log.v("JSON", "MV backgroundColor: "+AppDetails.designProfiles.get(newProfileNo).mv_bkgdColor);
					}

					if(menu_view.has("borderColor")){
						AppDetails.designProfiles.get(newProfileNo).mv_borderColor= menu_view.getString("borderColor");
						Log.v("JSON", "MV borderColor: "+AppDetails.designProfiles.get(newProfileNo).mv_borderColor);
					}

					if(menu_view.has("headerColor")){
						AppDetails.designProfiles.get(newProfileNo).mv_headerColor= menu_view.getString("headerColor");
						Log.v("JSON", "MV headerColor: "+AppDetails.designProfiles.get(newProfileNo).mv_headerColor);
					}

					if(menu_view.has("titleColor")){
						AppDetails.designProfiles.get(newProfileNo).mv_titleColor= menu_view.getString("titleColor");
						Log.v("JSON", "MV titleColor: "+AppDetails.designProfiles.get(newProfileNo).mv_titleColor);
					}

					if(menu_view.has("dateColor")){
						AppDetails.designProfiles.get(newProfileNo).mv_dateColor= menu_view.getString("dateColor");
						Log.v("JSON", "MV dateColor: "+AppDetails.designProfiles.get(newProfileNo).mv_dateColor);
					}

					if(menu_view.has("dateAdded")){
						AppDetails.designProfiles.get(newProfileNo).mv_dateAdded= menu_view.getString("dateAdded");
						Log.v("JSON", "MV dateAdded: "+AppDetails.designProfiles.get(newProfileNo).mv_dateAdded);
					}

					if(menu_view.has("dateUpdated")){
						AppDetails.designProfiles.get(newProfileNo).mv_dateUpdated= menu_view.getString("dateUpdated");
						Log.v("JSON", "MV dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).mv_dateUpdated);
					}

					// The menu background image is optional and is read the same way as the home
					// screen images.
					if(!menu_view.isNull("backgroundImage")){  //check this object exists
						JSONObject mvBackgroundImage = menu_view.getJSONObject("backgroundImage");

						if(mvBackgroundImage.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).mv_origFilename= mvBackgroundImage.getString("originalFileName");
							Log.v("JSON", "MV originalFileName: "+AppDetails.designProfiles.get(newProfileNo).mv_origFilename);
						}

						if(mvBackgroundImage.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).mv_imgDateAdded= mvBackgroundImage.getString("dateAdded");
							Log.v("JSON", "MV dateAdded: "+AppDetails.designProfiles.get(newProfileNo).mv_imgDateAdded);
						}

						if(mvBackgroundImage.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).mv_imgDateUpdated= mvBackgroundImage.getString("dateUpdated");
							Log.v("JSON", "MV dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).mv_imgDateUpdated);
						}

						if(mvBackgroundImage.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).mv_imgURL= mvBackgroundImage.getString("imageURL");
							//check for any updated mv image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).mv_imgURL, AppDetails.designProfiles.get(newProfileNo).mv_imgDateUpdated);
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).mv_imgURL = checkRet;
							}else{
								AppDetails.designProfiles.get(newProfileNo).mv_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).mv_imgURL,
										AppDetails.designProfiles.get(newProfileNo).mv_imgDateAdded,
										AppDetails.designProfiles.get(newProfileNo).mv_imgDateUpdated);


							}

							Log.v("JSON", "MV imageURL: "+AppDetails.designProfiles.get(newProfileNo).mv_imgURL);
						}

					}


					//ARTICLE VIEW VALUES

					JSONObject article_view = jsonData.getJSONObject("articleView");

					if(article_view.has("borderColor")){
						AppDetails.designProfiles.get(newProfileNo).av_borderColor= article_view.getString("borderColor");
						Log.v("JSON", "AV borderColor: "+AppDetails.designProfiles.get(newProfileNo).av_borderColor);
					}

					if(article_view.has("titleColor")){
						AppDetails.designProfiles.get(newProfileNo).av_titleColor= article_view.getString("titleColor");
						Log.v("JSON", "AV titleColor: "+AppDetails.designProfiles.get(newProfileNo).av_titleColor);
					}

					if(article_view.has("bodyColor")){
						AppDetails.designProfiles.get(newProfileNo).av_bodyColor= article_view.getString("bodyColor");
						Log.v("JSON", "AV bodyColor: "+AppDetails.designProfiles.get(newProfileNo).av_bodyColor);
					}

					if(article_view.has("dateAdded")){
						AppDetails.designProfiles.get(newProfileNo).av_dateAdded= article_view.getString("dateAdded");
						Log.v("JSON", "AV dateAdded: "+AppDetails.designProfiles.get(newProfileNo).av_dateAdded);
					}

					if(article_view.has("dateUpdated")){
						AppDetails.designProfiles.get(newProfileNo).av_dateUpdated= article_view.getString("dateUpdated");
						Log.v("JSON", "AV dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).av_dateUpdated);
					}

					// The article back icon is optional; a null or absent backIcon leaves the avBk
					// fields as they were.
					if(!article_view.isNull("backIcon")){  //check this object exists
						JSONObject avBack_icon = article_view.getJSONObject("backIcon");

						if(avBack_icon.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).avBk_origFilename= avBack_icon.getString("originalFileName");
							Log.v("JSON", "BKI originalFileName: "+AppDetails.designProfiles.get(newProfileNo).avBk_origFilename);
						}

						if(avBack_icon.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).avBk_dateAdded= avBack_icon.getString("dateAdded");
							Log.v("JSON", "BKI dateAdded: "+AppDetails.designProfiles.get(newProfileNo).avBk_dateAdded);
						}

						if(avBack_icon.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).avBk_dateUpdated= avBack_icon.getString("dateUpdated");
							Log.v("JSON", "BKI dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).avBk_dateUpdated);
						}

						if(avBack_icon.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).avBk_imgURL= avBack_icon.getString("imageURL");
							Log.v("JSON", "BKI imageURL: "+AppDetails.designProfiles.get(newProfileNo).avBk_imgURL);

							//check for any updated avBK image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).avBk_imgURL, AppDetails.designProfiles.get(newProfileNo).avBk_dateUpdated);


							// Unlike the other images, a found local path is stored in avBk_imgLCL
							// here, and avBk_imgURL keeps the URL from the JSON. updateToProfile
							// then passes avBk_imgLCL to both setAVBKImgLCL and setAVBackIcon.
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).avBk_imgLCL = checkRet;


							}else{
								AppDetails.designProfiles.get(newProfileNo).avBk_imgLCL = saveImageForOffline(previousUniqueID,
										AppDetails.designProfiles.get(newProfileNo).avBk_imgURL,
										AppDetails.designProfiles.get(newProfileNo).avBk_dateAdded,
										AppDetails.designProfiles.get(newProfileNo).avBk_dateUpdated);
							}


						}

					}

					if(!article_view.isNull("readMoreIcon")){  //check this object exists
						JSONObject rm_icon = article_view.getJSONObject("readMoreIcon");

						if(rm_icon.has("originalFileName")){
							AppDetails.designProfiles.get(newProfileNo).av_rmOrigFilename= rm_icon.getString("originalFileName");
							Log.v("JSON", "RM originalFileName: "+AppDetails.designProfiles.get(newProfileNo).av_rmOrigFilename);
						}
						if(rm_icon.has("dateAdded")){
							AppDetails.designProfiles.get(newProfileNo).av_rmDateAdded= rm_icon.getString("dateAdded");
							Log.v("JSON", "RM dateAdded: "+AppDetails.designProfiles.get(newProfileNo).av_rmDateAdded);
						}
						if(rm_icon.has("dateUpdated")){
							AppDetails.designProfiles.get(newProfileNo).av_rmDateUpdated= rm_icon.getString("dateUpdated");
							Log.v("JSON", "RM dateUpdated: "+AppDetails.designProfiles.get(newProfileNo).av_rmDateUpdated);
						}
						if(rm_icon.has("imageURL")){
							AppDetails.designProfiles.get(newProfileNo).av_rmImgURL= rm_icon.getString("imageURL");
							Log.v("JSON", "RM imageURL: "+AppDetails.designProfiles.get(newProfileNo).av_rmImgURL);
							//check for any updated rm image or apply original in all cases
							String checkRet = offlineCheck(AppDetails.designProfiles.get(newProfileNo).av_rmImgURL, AppDetails.designProfiles.get(newProfileNo).av_rmDateUpdated);

							// The read-more icon uses the same pattern as the other images; a
							// found path replaces av_rmImgURL.
							if(!checkRet.contentEquals("")){
								AppDetails.designProfiles.get(newProfileNo).av_rmImgURL = checkRet;
							}else{

								AppDetails.designProfiles.get(newProfileNo).av_rmImgLCL = saveImageForOffline(previousUniqueID, AppDetails.designProfiles.get(newProfileNo).av_rmImgURL,
										AppDetails.designProfiles.get(newProfileNo).av_rmDateAdded,
										AppDetails.designProfiles.get(newProfileNo).av_rmDateUpdated);

							}

						}
					}


					// A new profile's name is added through AppDetails.addProfileName, and its hub
					// ID becomes the active app ID. A refresh overwrites the name at the same
					// index, which relies on profileList and designProfiles staying index-aligned.
					if(isRefresh==false){
						AppDetails.addProfileName(AppDetails.designProfiles.get(newProfileNo).p_appName);		//add new name
						AppDetails.activeAppId = AppDetails.designProfiles.get(newProfileNo).p_appHubId;		//set the active ID
					}else{
						AppDetails.profileList.set(newProfileNo, AppDetails.designProfiles.get(newProfileNo).p_appName);
					}

					// The map is written only on this live path. Images recorded during a load
					// that then expires or fails stay in the in-memory imgMap until a later
					// successful load writes the file.
					saveImageMapToFile();

					// A new profile is shown at once unless Volley is in use. A refreshed profile
					// is reapplied only when its hub ID equals activeAppId. Every other case,
					// except Volley ones, only refreshes the chooser. For example, a refresh of a
					// profile that is not active, with Volley off, calls updateChooser.
					if(isRefresh==false && AppDetails.useVolley==false){		//update to the newly loaded profile if it's new, but not if using volley
						updateToProfile(newProfileNo);
					}else if(isRefresh==true && AppDetails.designProfiles.get(newProfileNo).p_appHubId.contentEquals(AppDetails.activeAppId)){	//if it's a refresh and this profile is showing - update it
						updateToProfile(newProfileNo);
					}else{			//otherwise - update the chooser
						if(AppDetails.useVolley==false){
							AppDetails.baseViewController.updateChooser();										//update the chooser
						}
					}


				}else{ //---------IF THE TRIAL HAS EXPIRED-----------------------

					// Both the toast and the app form are shown before the profile list changes.
					Toast.makeText(AppDetails.appContext, R.string.app_expired, Toast.LENGTH_LONG).show();
					AppDetails.baseViewController.showAppForm();

					// A new profile is removed from designProfiles only; its name was never added
					// to profileList, because names are added on the live path.
					if(isRefresh==false){
						dropNewProfile(newProfileNo);
					}else if(AppDetails.profileList.size()>0 && AppDetails.profileList.get(newProfileNo)!= null &&  AppDetails.designProfiles.get(newProfileNo) != null){
						AppDetails.baseViewController.deleteProfile(newProfileNo); //deletes the profile from the chooser
					}


				}

			} catch (JSONException e) {
				e.printStackTrace();
				if(isRefresh==false){
					dropNewProfile(newProfileNo);
				}
				BaseViewActivity.showRetryDialog(incomingData, jsonURL);
			}

		}else{

			// This is reached when the fetch left no body, for example a non-200 status or an I/O
			// error, or when the body lacks the success marker.
			if(isRefresh==false){
				dropNewProfile(newProfileNo);
			}
			BaseViewActivity.showRetryDialog(incomingData, jsonURL);

		}

	}

	/**
	 * A new profile goes into designProfiles before it is read, but its name goes into profileList
	 * only once it has loaded. One that could not be read or has ended is taken out again, so the
	 * two lists stay index-aligned.
	 */
	private static void dropNewProfile(int newProfileNo){
		// newProfileNo is the index where the profile was inserted, so this removes that same
		// entry and returns the count to its value before the load.
		AppDetails.designProfiles.remove(newProfileNo);
		AppDetails.noDesignProfiles = AppDetails.noDesignProfiles - 1;
	}

	//UPDATE TO SPECIFIC DESIGN PROFILE

	public static void updateToProfile(int designPflIn){

		Log.i("Profile manager", "update to profile called");

		// This is a plain copy of the argument; both names refer to the same index.
		int pfl = designPflIn;

		PreviewApp prvApp = PreviewApp.getInstance();

		prvApp.enablePreview(true);
		//SET APP LEVEL GLOBALS----------------------------------------------------------------

		Log.v("GLOBALS", "DESIGN PROFILES ARRAY LENGTH: "+AppDetails.designProfiles.size());  //Then insert any current values and log them to the console.

		prvApp.setAppName( prvApp.getProfile(pfl).p_appName);
		Log.v("GLOBALS", "AppName: "+prvApp.getAppName().toString());
		prvApp.setHubId( prvApp.getProfile(pfl).p_appHubId );
		Log.v("GLOBALS", "HubId: "+prvApp.getHubId().toString());
		prvApp.setAppDescription( prvApp.getProfile(pfl).p_appDescription );
		Log.v("GLOBALS", "appDescription: "+prvApp.getAppDescription().toString());
		prvApp.setAppKey( prvApp.getProfile(pfl).p_hubAppKey);
		Log.v("GLOBALS", "AppKey set: "+!prvApp.getAppKey().toString().isEmpty());
		prvApp.setDaysLeft(prvApp.getProfile(pfl).p_daysRemaining);
		Log.v("GLOBALS", "DaysLeft: "+prvApp.getDaysLeft());
		prvApp.setHoursLeft( prvApp.getProfile(pfl).p_hoursRemaining );
		Log.v("GLOBALS", "HoursLeft: "+prvApp.getHoursLeft());
		prvApp.setMinsLeft( prvApp.getProfile(pfl).p_minutesRemaining );
		Log.v("GLOBALS", "MinsLeft: "+prvApp.getMinsLeft());
		prvApp.setEndDate(prvApp.getProfile(pfl).p_endDate);
		Log.v("GLOBALS", "EndDate: "+prvApp.getEndDate());
		prvApp.setDateAdded( prvApp.getProfile(pfl).p_added );
		Log.v("GLOBALS", "DateAdded: "+prvApp.getDateAdded().toString());
		prvApp.setDateUpdated( prvApp.getProfile(pfl).p_updated );
		Log.v("GLOBALS", "DateUpdated: "+prvApp.getDateUpdated().toString());
		//SPLASH SCREEN-------------------------------
		prvApp.setSSAlignment( prvApp.getProfile(pfl).ss_alignment );
		Log.v("GLOBALS", "SSAlignment: "+prvApp.getSSAlignment().toString());
		prvApp.setSSTagLine( prvApp.getProfile(pfl).ss_tagLine );
		Log.v("GLOBALS", "SSTagLine: "+prvApp.getSSTagLine().toString());
		prvApp.setSSTextColor( prvApp.getProfile(pfl).ss_txtColor );
		Log.v("GLOBALS", "SSTextColor: "+prvApp.getSSTextColor().toString());
		prvApp.setSSBkgdColor( prvApp.getProfile(pfl).ss_backgroundColor );
		Log.v("GLOBALS", "SSBkgdColor: "+prvApp.getSSBkgdColor().toString());
		prvApp.setSSDateAdded( prvApp.getProfile(pfl).ss_dateAdded );
		Log.v("GLOBALS", "SSDateAdded: "+prvApp.getSSDateAdded().toString());
		prvApp.setSSDateUpdated( prvApp.getProfile(pfl).ss_dateUpdated );
		Log.v("GLOBALS", "SSDateUpdated: "+prvApp.getSSDateUpdated().toString());
		prvApp.setSSImgURL( prvApp.getProfile(pfl).ss_imgURL );
		Log.v("GLOBALS", "SSImageURL: "+prvApp.getSSImgURL().toString());
		prvApp.setSSImgLCL( prvApp.getProfile(pfl).ss_imgLCL );
		Log.v("GLOBALS", "SSImageLCL: "+prvApp.getSSImgLCL().toString());
		//SIDE PANEL---------------------------------
		prvApp.setSPTextColor( prvApp.getProfile(pfl).sp_txtColour );
		Log.v("GLOBALS", "SPTextColor: "+prvApp.getSPTextColor().toString());
		prvApp.setSPBkgdColor( prvApp.getProfile(pfl).sp_bkgdColour );
		Log.v("GLOBALS", "SPBkgdtColor: "+prvApp.getSPBkgdColor().toString());
		prvApp.setSPDivColor( prvApp.getProfile(pfl).sp_dividerColour );
		Log.v("GLOBALS", "SPDivColor: "+prvApp.getSPDivColor().toString());
		prvApp.setSPDateAdded( prvApp.getProfile(pfl).sp_dateAdded );
		Log.v("GLOBALS", "SPDateAdded: "+prvApp.getSPDateAdded().toString());
		prvApp.setSPDateUpdated( prvApp.getProfile(pfl).sp_dateUpdated );
		Log.v("GLOBALS", "SPDateUpdated: "+prvApp.getSPDateUpdated().toString());
		prvApp.setSPBkgOpacity( prvApp.getProfile(pfl).spBkg_opacity );
		Log.v("GLOBALS", "SPOpacity: "+prvApp.getSPBkgOpacity());
		prvApp.setSPBkgImageURL( prvApp.getProfile(pfl).spBkg_imgURL );
		Log.v("GLOBALS", "SPBkgImageURL: "+prvApp.getSPBkgImageURL().toString());
		prvApp.setSPBkgImageLCL( prvApp.getProfile(pfl).spBkg_imgLCL );
		Log.v("GLOBALS", "SPBkgImageLCL: "+prvApp.getSPBkgImageLCL().toString());
		prvApp.setSPBkgOrigFilename( prvApp.getProfile(pfl).spBkg_origFilename );
		Log.v("GLOBALS", "SPBkgOrigFilename: "+prvApp.getSPBkgOrigFilename().toString());
		prvApp.setSPBkgDateAdded( prvApp.getProfile(pfl).spBkg_dateAdded );
		Log.v("GLOBALS", "SPBkgDateAdded: "+prvApp.getSPBkgDateAdded().toString());
		prvApp.setSPBkgDateUpdated( prvApp.getProfile(pfl).spBkg_dateUpdated  );
		Log.v("GLOBALS", "SPBkgDateUpdated: "+prvApp.getSPBkgDateUpdated().toString());
		//ICON X-----------------------------------
		prvApp.setSPXImageURL( prvApp.getProfile(pfl).spX_imgURL  );
		Log.v("GLOBALS", "SPXImageURL: "+prvApp.getSPXImageURL().toString());
		prvApp.setSPXImageLCL( prvApp.getProfile(pfl).spX_imgLCL  );
		Log.v("GLOBALS", "SPXImageLCL: "+prvApp.getSPXImageLCL().toString());
		prvApp.setSPXOrigFileName( prvApp.getProfile(pfl).spX_origFilename   );
		Log.v("GLOBALS", "SPXOrigFileName: "+prvApp.getSPXOrigFileName().toString());
		prvApp.setSPXDateAdded( prvApp.getProfile(pfl).spX_dateAdded  );
		Log.v("GLOBALS", "SPXDateAdded: "+prvApp.getSPXDateAdded().toString());
		prvApp.setSPXDateUpdated( prvApp.getProfile(pfl).spX_dateUpdated  );
		Log.v("GLOBALS", "SPXDateUpdated: "+prvApp.getSPXDateUpdated().toString());
		//ICON MINIMISE----------------------------
		prvApp.setSPMnImageURL( prvApp.getProfile(pfl).spMn_imgURL   );
		Log.v("GLOBALS", "SPMnImageURL: "+prvApp.getSPMnImageURL().toString());
		prvApp.setSPMnImageLCL( prvApp.getProfile(pfl).spMn_imgLCL   );
		Log.v("GLOBALS", "SPMnImageLCL: "+prvApp.getSPMnImageLCL().toString());
		prvApp.setSPMnOrigFileName( prvApp.getProfile(pfl).spMn_origFilename   );
		Log.v("GLOBALS", "SPMnOrigFileName: "+prvApp.getSPMnOrigFileName().toString());
		prvApp.setSPMnDateAdded( prvApp.getProfile(pfl).spMn_origFilename   );
		Log.v("GLOBALS", "SPMnDateAdded: "+prvApp.getSPMnDateAdded().toString());
		prvApp.setSPMnDateAdded( prvApp.getProfile(pfl).spMn_dateAdded   );
		Log.v("GLOBALS", "SPMnDateAdded: "+prvApp.getSPMnDateAdded().toString());
		prvApp.setSPMnDateUpdated( prvApp.getProfile(pfl).spMn_dateUpdated   );
		Log.v("GLOBALS", "SPMnDateUpdated: "+prvApp.getSPMnDateUpdated().toString());
		//ICON HOME--------------------------------
		prvApp.setSPHImageURL( prvApp.getProfile(pfl).spH_imgURL   );
		Log.v("GLOBALS", "SPHImageURL: "+prvApp.getSPHImageURL().toString());
		prvApp.setSPHImageLCL( prvApp.getProfile(pfl).spH_imgLCL   );
		Log.v("GLOBALS", "SPHImageLCL: "+prvApp.getSPHImageLCL().toString());
		prvApp.setSPHOrigFileName( prvApp.getProfile(pfl).spH_origFilename   );
		Log.v("GLOBALS", "SPHOrigFileName: "+prvApp.getSPHOrigFileName().toString());
		prvApp.setSPHDateAdded( prvApp.getProfile(pfl).spH_dateAdded   );
		Log.v("GLOBALS", "SPHDateAdded: "+prvApp.getSPHDateAdded().toString());
		prvApp.setSPHDateUpdated( prvApp.getProfile(pfl).spH_dateUpdated   );
		Log.v("GLOBALS", "SPHDateUpdated: "+prvApp.getSPHDateUpdated().toString());
		//EXTERNAL WEBVIEW-------------------------
		prvApp.setEWPreLoader( prvApp.getProfile(pfl).ew_preloader  );
		Log.v("GLOBALS", "EWPreLoader: "+prvApp.getEWPreLoader().toString());
		prvApp.setEWBkImageURL( prvApp.getProfile(pfl).ewBk_imgURL   );
		Log.v("GLOBALS", "EWBKImgURL: "+prvApp.getEWBkImageURL().toString());
		prvApp.setEWBkImageLCL( prvApp.getProfile(pfl).ewBk_imgLCL   );
		Log.v("GLOBALS", "EWBKImgLCL: "+prvApp.getEWBkImageLCL().toString());
		prvApp.setEWShImageURL( prvApp.getProfile(pfl).ew_shImgURL    );
		Log.v("GLOBALS", "EWSHImgURL: "+prvApp.getEWBkImageURL().toString());
		prvApp.setEWShImageLCL( prvApp.getProfile(pfl).ew_shImgLCL    );
		Log.v("GLOBALS", "EWSHImgLCL: "+prvApp.getEWBkImageLCL().toString());
		prvApp.setEWTxtCol( prvApp.getProfile(pfl).ew_txtColor   );
		Log.v("GLOBALS", "EWTxtCol: "+prvApp.getEWTxtCol().toString());
		prvApp.setEWBannerCol( prvApp.getProfile(pfl).ew_bannerColor    );
		Log.v("GLOBALS", "EWBannerCol: "+prvApp.getEWBannerCol().toString());
		prvApp.setEWDivCol( prvApp.getProfile(pfl).ew_dividerColor   );
		Log.v("GLOBALS", "EWDivCol: "+prvApp.getEWDivCol().toString());
		prvApp.setEWDateAdded( prvApp.getProfile(pfl).ew_dateAdded   );
		Log.v("GLOBALS", "EWDateAdded: "+prvApp.getEWDateAdded().toString());
		prvApp.setEWUpdated( prvApp.getProfile(pfl).ew_dateUpdated  );
		Log.v("GLOBALS", "EWUpdated: "+prvApp.getEWUpdated().toString());
		//HOMESCREEN     -------------------------
		prvApp.setHSBtnPadding( prvApp.getProfile(pfl).hs_btnPadding   );
		Log.v("GLOBALS", "HSBtnPadding: "+prvApp.getHSBtnPadding());
		prvApp.setHSDisplayOnStart( prvApp.getProfile(pfl).hs_displayOnStart   );
		Log.v("GLOBALS", "HSDisplayOnStart: "+prvApp.hsDisplayOnStart());
		prvApp.setHSBtnAlign( prvApp.getProfile(pfl).hs_btnAlign   );
		Log.v("GLOBALS", "HSBtnAlign: "+prvApp.getHSBtnAlign().toString());
		prvApp.setHSBtnShadow( prvApp.getProfile(pfl).hs_btnShadow  );
		Log.v("GLOBALS", "isHSBtnShadowOn: "+prvApp.isHSBtnShadowOn());
		prvApp.setHSMBtnLayout( prvApp.getProfile(pfl).hs_mBtnLayout   );
		Log.v("GLOBALS", "hs_mBtnLayout: "+prvApp.getHSMBtnLayout());
		prvApp.setHSTPBtnLayout( prvApp.getProfile(pfl).hs_tpBtnLayout   );
		Log.v("GLOBALS", "hs_tpBtnLayout: "+prvApp.getHSTPBtnLayout());
		prvApp.setHSTLBtnLayout( prvApp.getProfile(pfl).hs_tlBtnLayout   );
		Log.v("GLOBALS", "hs_tlBtnLayout: "+prvApp.getHSTLBtnLayout());
		prvApp.setHSBkgColor( prvApp.getProfile(pfl).hs_bkgdColor  );
		Log.v("GLOBALS", "HSBkgColor: "+prvApp.getHSBkgColor());
		// AppDetails.BKGcolor, and below it landscapeBKG, localLandscapeBKG, portraitBKG and
		// localPortraitBKG, are filled from the PreviewApp getter right after each setter. The
		// globals therefore hold the same values as PreviewApp.
		AppDetails.BKGcolor = prvApp.getHSBkgColor();
		prvApp.setHSTxtColor( prvApp.getProfile(pfl).hs_txtColor  );
		Log.v("GLOBALS", "HSTxtColor: "+prvApp.getHSTxtColor().toString());
		prvApp.setHSDateAdded( prvApp.getProfile(pfl).hs_dateAdded   );
		Log.v("GLOBALS", "HSDateAdded: "+prvApp.getHSDateAdded().toString());
		prvApp.setHSUpdated( prvApp.getProfile(pfl).hs_dateUpdated   );
		Log.v("GLOBALS", "HSUPdated: "+prvApp.getHSUpdated().toString());
		prvApp.setHSLSImgURL( prvApp.getProfile(pfl).hs_ls_imgURL    );
		Log.v("GLOBALS", "HSLSImgURL: "+prvApp.getHSLSImgURL().toString());
		// The landscape URL may be a local path instead of a web URL when offlineCheck found a
		// newer saved copy during the load.
		AppDetails.landscapeBKG = prvApp.getHSLSImgURL();
		prvApp.setHSLSImgLCL( prvApp.getProfile(pfl).hs_ls_imgLCL    );
		Log.v("GLOBALS", "HSLSImgLCL: "+prvApp.getHSLSImgLCL().toString());
		AppDetails.localLandscapeBKG = prvApp.getHSLSImgLCL();
		prvApp.setHSLSOrigFileName( prvApp.getProfile(pfl).hs_ls_origFileName   );
		Log.v("GLOBALS", "HSLSOrigFileName: "+prvApp.getHSLSOrigFileName().toString());
		prvApp.setHSLSImgDateAdded( prvApp.getProfile(pfl).hs_ls_imgDateAdded    );
		Log.v("GLOBALS", "HSLSImgDateAdded: "+prvApp.getHSLSImgDateAdded().toString());
		prvApp.setHSLSImgUpdated( prvApp.getProfile(pfl).hs_ls_imgDateUpdated    );
		Log.v("GLOBALS", "HSLSImgUpdated: "+prvApp.getHSLSImgUpdated().toString());
		prvApp.setHSPTImgURL( prvApp.getProfile(pfl).hs_pt_imgURL    );
		Log.v("GLOBALS", "HSPTImgURL: "+prvApp.getHSPTImgURL().toString());
		AppDetails.portraitBKG = prvApp.getHSPTImgURL();
		prvApp.setHSPTImgLCL( prvApp.getProfile(pfl).hs_pt_imgLCL    );
		Log.v("GLOBALS", "HSPTImgLCL: "+prvApp.getHSPTImgLCL().toString());
		AppDetails.localPortraitBKG = prvApp.getHSPTImgLCL();
		prvApp.setHSPTOrigFileName( prvApp.getProfile(pfl).hs_pt_origFileName   );
		Log.v("GLOBALS", "HSPTOrigFileName: "+prvApp.getHSPTOrigFileName().toString());
		prvApp.setHSPTImgDateAdded( prvApp.getProfile(pfl).hs_pt_imgDateAdded   );
		Log.v("GLOBALS", "HSPTImgDateAdded: "+prvApp.getHSPTImgDateAdded().toString());
		prvApp.setHSPTImgUpdated( prvApp.getProfile(pfl).hs_pt_imgDateUpdated    );
		Log.v("GLOBALS", "HSPTImgUpdated: "+prvApp.getHSPTImgUpdated().toString());
		//MENU VIEW--------------------------------
		prvApp.setMVBkgdCol( prvApp.getProfile(pfl).mv_bkgdColor   );
		Log.v("GLOBALS", "MVBkgdCol: "+prvApp.getMVBkgdCol());
		prvApp.setMVBrdrCol( prvApp.getProfile(pfl).mv_borderColor  );
		Log.v("GLOBALS", "MVBrdrCol: "+prvApp.getMVBrdrCol().toString());
		prvApp.setMVHdrCol( prvApp.getProfile(pfl).mv_headerColor  );
		Log.v("GLOBALS", "MVHdrCol: "+prvApp.getMVHdrCol());
		prvApp.setMVTitleCol( prvApp.getProfile(pfl).mv_titleColor   );
		Log.v("GLOBALS", "MVTitleCol: "+prvApp.getMVTitleCol());
		prvApp.setMVDateCol( prvApp.getProfile(pfl).mv_dateColor    );
		Log.v("GLOBALS", "MVDateCol: "+prvApp.getMVDateCol());
		prvApp.setMVDateAdded( prvApp.getProfile(pfl).mv_dateAdded    );
		Log.v("GLOBALS", "MVDateAdded: "+prvApp.getMVDateAdded().toString());
		prvApp.setMVDateUpdated( prvApp.getProfile(pfl).mv_dateUpdated    );
		Log.v("GLOBALS", "MVDateUpdated: "+prvApp.getMVDateUpdated().toString());
		prvApp.setMVImgURL( prvApp.getProfile(pfl).mv_imgURL    );
		Log.v("GLOBALS", "MVImgURL: "+prvApp.getMVImgURL().toString());
		prvApp.setMVImgLCL( prvApp.getProfile(pfl).mv_imgLCL    );
		Log.v("GLOBALS", "MVImgLCL: "+prvApp.getMVImgLCL().toString());
		prvApp.setMVOrigFileName( prvApp.getProfile(pfl).mv_origFilename   );
		Log.v("GLOBALS", "MVOrigFileName: "+prvApp.getMVOrigFileName().toString());

		prvApp.setMVImgDateAdded( prvApp.getProfile(pfl).mv_imgDateAdded    );
		Log.v("GLOBALS", "MVImgDateAdded: "+prvApp.getMVImgDateAdded().toString());
		prvApp.setMVImgUpdated( prvApp.getProfile(pfl).mv_imgDateUpdated   );
		Log.v("GLOBALS", "MVImgUpdated: "+prvApp.getMVImgUpdated().toString());

		//ARTICLE VIEW---------------------------
		prvApp.setAVBrdrCol( prvApp.getProfile(pfl).av_borderColor    );
		Log.v("GLOBALS", "AVBrdrCol: "+prvApp.getAVBrdrCol().toString());
		prvApp.setAVTitleCol( prvApp.getProfile(pfl).av_titleColor   );
		Log.v("GLOBALS", "AVTitleCol: "+prvApp.getAVTitleCol().toString());
		prvApp.setAVBodyCol( prvApp.getProfile(pfl).av_bodyColor   );
		Log.v("GLOBALS", "AVBodyCol: "+prvApp.getAVBodyCol().toString());
		prvApp.setAVDateAdded( prvApp.getProfile(pfl).av_dateAdded    );
		Log.v("GLOBALS", "AVDateAdded: "+prvApp.getAVDateAdded().toString());
		prvApp.setAVUpdated( prvApp.getProfile(pfl).av_dateUpdated    );
		Log.v("GLOBALS", "AVUpdated: "+prvApp.getAVUpdated().toString());
		prvApp.setAVBKImgURL( prvApp.getProfile(pfl).avBk_imgURL    );
		Log.v("GLOBALS", "AVBackImgURL: "+prvApp.getAVBKImgURL().toString());
		prvApp.setAVBKImgLCL( prvApp.getProfile(pfl).avBk_imgLCL    );
		Log.v("GLOBALS", "AVBackImgLCL: "+prvApp.getAVBKImgLCL().toString());
		// The back icon takes the local path, avBk_imgLCL, and not the URL, matching where the
		// load stores a found path for this icon.
		prvApp.setAVBackIcon( prvApp.getProfile(pfl).avBk_imgLCL   );
		Log.v("GLOBALS", "AVBackIcon: "+prvApp.getAVBackIcon().toString());
		prvApp.setRMImgURL( prvApp.getProfile(pfl).av_rmImgURL    );
		Log.v("GLOBALS", "RMImgURL: "+prvApp.getRMImgURL().toString());
		prvApp.setRMImgLCL( prvApp.getProfile(pfl).av_rmImgLCL    );
		Log.v("GLOBALS", "RMImgLCL: "+prvApp.getRMImgLCL().toString());
		prvApp.setRMOrigFilename( prvApp.getProfile(pfl).av_rmOrigFilename   );
		Log.v("GLOBALS", "RMOrigFilename: "+prvApp.getRMOrigFilename().toString());
		prvApp.setRMDateAdded( prvApp.getProfile(pfl).av_rmDateAdded    );
		Log.v("GLOBALS", "RMDateAdded: "+prvApp.getRMDateAdded().toString());
		prvApp.setRMUpdated( prvApp.getProfile(pfl).av_rmDateUpdated   );
		Log.v("GLOBALS", "RMUpdated: "+prvApp.getRMUpdated().toString());




		// The profile is recorded as current only when the app is allowed to load and lastLoad is
		// false. createDesignProfileFromJSON clears lastLoad before it can call this method.
		if(AppDetails.shouldAppLoad && AppDetails.lastLoad==false){

			prvApp.setCurrentProfile( pfl ); //remember this profile as the current one

		}


		// This runs whether or not setCurrentProfile ran. createDesignProfileFromJSON later
		// compares a refreshed profile's hub ID with this value to decide whether to reapply it.
		AppDetails.activeAppId = prvApp.getHubId();


	}



	//CHECKS WHETHER THE TRIAL HAS TERMINATED

	public static boolean trialTimeCheck(String endDate, int daysR, int hoursR, int secsR){
		boolean trialRunning = true;

		try{

			Calendar today = Calendar.getInstance();//Todays date
			// apoc stays 0 when endDate is null, empty or not a whole number, because the parse
			// failure is swallowed. diff is then negative, so the trial counts as ended.
			long apoc =0;
			try{
				apoc = Long.parseLong(endDate);
			}catch(Exception e){

			}
			// For example, an end time 60000 ms after now gives diff 60000, so the trial is
			// running. An end time equal to now gives 0, which also counts as running, because
			// only a negative difference ends it.
			long diff = apoc - today.getTimeInMillis();//Calculate the difference in milliseconds
			if(diff < 0){
				trialRunning = false;
			}
			Log.d("DIFF", ""+diff);
		}catch(Exception e){
			// If anything in the check throws, the trial is treated as ended instead of running.
			trialRunning = false;
		}

		return trialRunning;
	}

	//RETURN THE MD5 HASH BASED ON WHAT WE BASE OUR FILE NAMES ON

	public static final String getMd5(String str) {
		String result="";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same URL with non-ASCII
			// characters could hash differently under another default.
			md.update(str.getBytes());
			byte byteData[] = md.digest();
			//convert the byte to hex format
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < byteData.length; i++) {
				// Masking with 0xff stops sign extension: byte -16 becomes 240 and prints as "f0"
				// instead of "fffffff0". Byte 5 prints as "5", and the loop below pads it to "05".
				String hex = Integer.toHexString(0xff & byteData[i]);
				while(hex.length() < 2){
					hex = "0" + hex;
				}
				sb.append(hex);
			}
			result = (sb.toString());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}


	//-------OFFLINE METHODS

	private static String saveImageForOffline(String profile_id, String imageUrl, String dateAdded, String dateUpdated){

		String urlHash = "";
		String fullPath = "";
		// A JSON null read through getString arrives as the text "null", so that text is treated
		// like a missing URL and nothing is saved.
		if(imageUrl != null && !imageUrl.contentEquals("null")){
			urlHash = getMd5(imageUrl);

			if(imageUrl!=null && !imageUrl.contentEquals("null")){
				ImageDownloader mImageDownloader = new ImageDownloader();	//create downloader object
				// The URL hash is passed as both names. A result containing "articleStored:" marks
				// an image that is already stored, so no download is requested for it.
				String possImage = AppDetails.localiseAppImage(urlHash,urlHash, true);
				if(possImage.contains("articleStored:")==false){
					// The download is asked to store the image under the hash. fullPath is the
					// location localiseAppImage reported, not something returned by the
					// downloader.
					mImageDownloader.downloadAppImages(imageUrl,urlHash, AppDetails.appContext, true); //Download image from hub
					fullPath = possImage;
				}else{
					// 14 is the length of "articleStored:", so this strips the marker when it
					// starts the string and keeps the path after it.
					fullPath = possImage.substring(14);
				}

			}

		}


		// Only a non-empty path is recorded. The key is the URL hash, so saving the same URL
		// again, even for another profile, replaces the earlier entry and its id.
		if(fullPath != null && !fullPath.contentEquals("")){
			MyImage temp = new MyImage(profile_id, fullPath, imageUrl, dateAdded, dateUpdated);
			imgMap.put(urlHash, temp);
		}



		return fullPath;
	}

	/**
	 * Merges the entries saved in the cache file with those added in this process, then writes the
	 * result back. The file lives in the app cache directory, which Android may clear; after that,
	 * offlineCheck finds nothing and images are saved again.
	 */
	private static void saveImageMapToFile(){
		File cache_dir = AppDetails.appContext.getCacheDir();
		File suspend_f = new File(cache_dir.getAbsoluteFile() + File.separator + "imgMap.3dc");

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		// keep turns false on any failure, and the finally block then deletes the file. A
		// half-written file is not left for loadSavedImages to read.
		boolean keep = true;
		try {

			// Entries saved before this process started are kept; those put into imgMap since
			// replace any with the same key.
			Map<String, MyImage> saved = loadSavedImages();
			// A null result, from a missing or unreadable file, means imgMap is written on its
			// own, and the unreadable file is replaced.
			if (saved != null) {
				saved.putAll(imgMap);
				// imgMap now holds the merged map, so later saves in this process start from every
				// known entry.
				imgMap = saved;
			}

			fos = new FileOutputStream(suspend_f);
			oos = new ObjectOutputStream(fos);

			// Writes the whole map over the previous file.
			oos.writeObject(imgMap);

		} catch (Exception e) {
			keep = false;
			Log.e("imgMap", "failed to save", e);
		} finally {

			try {

				// Closing the object stream first flushes its buffered bytes to the file. Errors
				// while closing are ignored.
				if (oos != null)
					oos.close();

				if (fos != null)
					fos.close();

				if (!keep)
					suspend_f.delete();

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Returns the map stored in the cache file, or null when the file is missing or cannot be read
	 * or cast. Every exception inside is swallowed.
	 */
	private static Map<String, MyImage> loadSavedImages() throws ClassNotFoundException, IOException {

		Map<String, MyImage> imgRet = null;
		File cache_dir = AppDetails.appContext.getCacheDir();
		String address = cache_dir.getAbsoluteFile() + File.separator + "imgMap.3dc";				//Where we are storing the file



		try{
			FileInputStream fileInputStream = new FileInputStream(address);		//create a file stream and assign to a variable


			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);		//creates an object stream

			// The cast is unchecked. The file holds a HashMap because imgMap starts as one and is
			// replaced only by a map read back from this same file.
			imgRet =  (HashMap<String, MyImage>) objectInputStream.readObject();		//creates a map object from the file
			objectInputStream.close();																			//close the object stream
		}catch(Exception e){

		}

		return imgRet;
	}


	/**
	 * Returns the saved local path only when the saved copy's dateUpdated is numerically greater
	 * than the given one; otherwise it returns "". The file is read on every call, so entries
	 * added to imgMap during the current load are not yet visible here.
	 */
	private static String offlineCheck(String originalURL, String dateUpdated){

		//used to determine whether a local image location should be used instead of the one contained in the profile JSON (i.e. has the downloaded image been updated on Hub?)

		String toReturn = "";

		Map<String, MyImage> returnedMap = null;
		try {
			returnedMap = loadSavedImages();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The key is built the same way as in saveImageForOffline, so the same URL text finds the
		// same entry.
		String hashedVal = getMd5(originalURL);

		if(returnedMap!=null && returnedMap.get(hashedVal)!=null){
			MyImage temp = returnedMap.get(hashedVal);
			// For example, a saved "200" against a given "100" returns the saved path, while equal
			// values return "". parseLong throws NumberFormatException for null or non-numeric
			// text. That exception is not a JSONException, so it leaves
			// createDesignProfileFromJSON and is caught only in onPostExecute.
			if(Long.parseLong(temp.getDateUpdated()) > Long.parseLong(dateUpdated)){
				toReturn = temp.getLocalLoc();

			}

		}

		return toReturn;
	}


	/**
	 * One saved image as written into the cache file. The fixed serialVersionUID keeps older files
	 * readable while the fields still match; a file that fails to deserialize makes
	 * loadSavedImages return null.
	 */
	private static class MyImage implements Serializable{

		private static final long serialVersionUID = 1L;

		/**
		 * This is the unique ID of the profile that saved the image; a later save of the same URL
		 * replaces it.
		 */
		private String id;
		private String localLoc;
		private String origUrl;
		private String dateAdded;
		/**
		 * This holds the numeric text compared by offlineCheck, so it must parse as a long.
		 */
		private String dateUpdated;

		public MyImage(String id, String localLoc, String origUrl, String dateAdded, String dateUpdated) {
			this.id = id;
			this.localLoc = localLoc;
			this.origUrl = origUrl;
			this.dateAdded = dateAdded;
			this.dateUpdated = dateUpdated;
		}
		public String getId() {
			return id;
		}
		public String getLocalLoc() {
			return localLoc;
		}
		public String getOrigUrl() {
			return origUrl;
		}
		public String getDateAdded() {
			return dateAdded;
		}
		public String getDateUpdated() {
			return dateUpdated;
		}
	}


	//enum used to determine reason that app cannot be loaded under current conditions

	public static enum AppFailReason{
		DATA_NOT_FOUND,
		NO_INTERNET_CONNECTION,
		PREVIEW_EXPIRED,
		UNKNOWN
	}



	/**
	 * Returns a Bundle whose "canLoad" entry is the trialTimeCheck result for the profile at
	 * profileId. The "reason" entry is present only when that result is false.
	 */
	public static Bundle canAppLoad(int profileId){

		Bundle bundle = new Bundle();

		PreviewApp app = PreviewApp.getInstance();

		//check trial expire date in relation to current date
		DesignProfile profile = app.getProfile(profileId);

		// The boxed Boolean is unboxed by putBoolean, and trialTimeCheck always returns a value,
		// so it is never null.
		Boolean canLoad = trialTimeCheck(
				profile.p_endDate,
				profile.p_daysRemaining,
				profile.p_hoursRemaining,
				profile.p_minutesRemaining);

		bundle.putBoolean("canLoad", canLoad);

		if(!canLoad){
			bundle.putSerializable("reason", AppFailReason.PREVIEW_EXPIRED);
		}

		return bundle;
	}

	//HTTP GETTER IN AsyncTask - LOADS THE JSN DATA

	private static class HttpGetter extends AsyncTask<URI, Boolean, Void>{

		/**
		 * This holds a string resource id for onPostExecute to show, and 0 means there is no
		 * message. It is written on the worker thread and read on the UI thread; AsyncTask makes
		 * the background results visible to onPostExecute.
		 */
		private int message = 0;

		@Override
		protected Void doInBackground(URI... urls) {

			// Lines are joined without separators. The JSON still parses, because line breaks are
			// whitespace between tokens and cannot occur inside JSON strings.
			StringBuilder builder = new StringBuilder();
			// A new client is made for each fetch, and only the first URI passed to execute is
			// used.
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urls[0]);
			try{

				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// The body is read only on 200; 403 and 504 get a user message, shown on the UI
				// thread once the fetch is over, and other codes are only logged.
				if(statusCode == 200){
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while((line = reader.readLine()) != null){
						builder.append(line);
					}
					// This is the only place retreivedData is set. For any other status or
					// exception it stays null from parseDPJSon, and createDesignProfileFromJSON
					// then takes its failure branch.
					PreviewManager.retreivedData = builder.toString();
					Log.v("Getter", "Your data: " + builder.length() + " chars"); //response size only, the body holds the app key

				}else if(statusCode==403){
					message = R.string.invalid_server_response;
					Log.e("Server Response", "403");
				}else if(statusCode==504){
					message = R.string.server_maintenance;
					Log.e("Server Response", "504");
				}else{
					Log.e("Getter", "Failed to download file");
				}
			}catch(ClientProtocolException e){

				// A protocol error is only printed; the load still goes on to onPostExecute with
				// no data.
				e.printStackTrace();

			}catch(IOException e){

				e.printStackTrace();

			}catch(Exception e){
				// Any other failure logs the requested URI before the trace is printed.
				Log.e("bad url", urls[0].toString());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			if(message != 0){
				Toast.makeText(AppDetails.appContext, message, Toast.LENGTH_LONG).show();
			}
			try {
				// The whole profile build runs here, including the cache-file reads in
				// offlineCheck. Anything it throws, such as a NumberFormatException from
				// offlineCheck, is only printed, and the profile lists stay as they were when it
				// threw.
				PreviewManager.createDesignProfileFromJSON(PreviewManager.retreivedData, PreviewManager.loadingProfileURL );
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e){
				//catches all errors
				e.printStackTrace();
			}
		}

	}



}
