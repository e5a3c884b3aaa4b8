/*
 * Lets the user enter a code to load a preview profile, and lists the stored profiles in a sliding
 * drawer where each one can be opened, refreshed or deleted. The OK button strips whitespace from
 * the code and asks AppDetails.requestProfile for a profile URL. On success it shows the splash
 * screen, passes the URL to PreviewManager.addProfile and finishes. Drawer rows are built from
 * AppDetails.profileList, and each row's position is its tag. The open, delete and refresh
 * listeners use that tag as an index into AppDetails.designProfiles, so both lists must stay in
 * the same order. Events go to the tracker only when AppDetails.trackingOn is set.
 */
package com.evrelio.familyfictionmagazine.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewManager;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class AppForm extends Activity {

	public Context mContext;
	/**
	 * One tracker per activity; every call on it here is guarded by AppDetails.trackingOn.
	 */
	public CustomEventTracker eventTracker = new CustomEventTracker();
	
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// requestWindowFeature must run before setContentView, or Android throws.
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		setContentView(R.layout.activity_app_form);
 		mContext = getApplicationContext();
 		
 		final EditText pinEntry = (EditText) findViewById(R.id.txtPin);
 		// Phones, meaning none of the three tablet flags is set, have their orientation chosen
 		// without the sensor; tablets and Kindle devices keep rotating.
 		if(!AppDetails.isTablet && !AppDetails.is7inchTablet && !AppDetails.isKindle){
 			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
 		}
 			
 		Button btnHelp = (Button) findViewById(R.id.appCodeHelp);
 		 btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
             	if (AppDetails.trackingOn){
    				eventTracker.trackEvent("pressed_preview_help","Preview Action","");
    			}
            	Uri book = Uri.parse("https://www.3dissue.com/app-portal-instructions.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, book);
                startActivity(intent);
            }
         });
 		 
 		// Records this screen's name in shared AppDetails state; the check only skips assigning an
 		// equal value.
 		if (AppDetails.googleScreen.contentEquals("preview_screen") == false){
 			AppDetails.googleScreen = "preview_screen";
 		}
 		
		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  // The connection is checked first, so no lookup is attempted while offline.
	        	  if(!AppDetails.isNetworkAvailable()){
 						Toast.makeText(getBaseContext(), R.string.no_internet_for_app, Toast.LENGTH_LONG).show();
 					}else {
	        		  String pin = pinEntry.getText().toString();
	        		  Log.v("PIN", "Pin is: " + pin);
	        		  // All whitespace is removed, so a code typed as "12 34" is looked up as
	        		  // "1234".
	        		  pin = pin.replaceAll("\\s+","");
	        		  String jsonURL = AppDetails.requestProfile(pin);
	        			// requestProfile reports an unknown code with the string "void", compared
	        			// without regard to case.
	        			if (jsonURL.equalsIgnoreCase("void")){
	        				Toast.makeText(getBaseContext(), R.string.could_not_find_app, Toast.LENGTH_LONG).show();
	        			}	else{
	        				try {
	        					// The loading flag and splash screen are set before the profile is
	        					// added. finish() sits outside the try, so the form closes even if
	        					// the URL fails to parse.
	        					AppDetails.appLoading = true;
	        					AppDetails.baseViewController.showSplashScreen();
	        					PreviewManager.addProfile(jsonURL);
	        					// pinID is stored only when addProfile returns without throwing.
	        					AppDetails.pinID = pin;
	        				} catch (URISyntaxException e) {
	        					e.printStackTrace();
	        				}
	        				finish();
	        			}
 					}
	          }
	        });
	}

	
	public ListView listView;

	  	/**
	  	 * The body is empty and super is not called, so Back does nothing on this screen.
	  	 */
	  	@Override
		public void onBackPressed() {

		}
		
		/**
		 * Fills the drawer from the current profiles, widens it to the screen width on phones,
		 * opens it and logs the event.
		 */
		public void openChooserPV(View view){
			SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
			listView = (ListView) slider.findViewById(R.id.pfListView);
			
			ArrayList<MyData> dataL = new ArrayList<MyData>();
			dataL = getDataForLV();
			listView.setAdapter(new MyListAdapter(this, R.layout.sliding_menu_row, dataL));
			if (!AppDetails.isTablet){
				int widthT = AppDetails.screenWidth;
				slider.getLayoutParams().width = widthT;
			}
			slider.animateOpen();
			if (AppDetails.trackingOn){
				eventTracker.trackEvent("preview_list_opened","Preview Action","");
			}
		}
		
		/**
		 * Each profile name becomes a row whose id is its position; the third name gets id 2, and
		 * that same index is later used in designProfiles.
		 */
		private ArrayList<MyData> getDataForLV() { 
			ArrayList<MyData> data = new ArrayList<MyData>();
			for (int i=0; i<AppDetails.profileList.size(); i++){ 
				MyData temp = new MyData(AppDetails.profileList.get(i),i);
				data.add(temp);
			}
			return data; 
		}  
		
		/**
		 * Repeats the fill from openChooserPV without animating or tracking. Rebuilding renumbers
		 * the rows: after index 1 of three profiles is deleted, the old index 2 becomes 1, so the
		 * tags keep matching the lists.
		 */
		public void updateChooser(){
			SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
			listView = (ListView) slider.findViewById(R.id.pfListView);
			
			ArrayList<MyData> dataL = new ArrayList<MyData>();
			dataL = getDataForLV();
			listView.setAdapter(new MyListAdapter(this, R.layout.sliding_menu_row, dataL));
			if (!AppDetails.isTablet){
				int widthT = AppDetails.screenWidth;
				slider.getLayoutParams().width = widthT;
			}		
		}
		
		/**
		 * The drawer is open when its buttons are pressed, and animateOpen flings an open
		 * SlidingDrawer shut, so this shows the form underneath, where a code is added.
		 */
		public void openAddPreview(View view){
			SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
			slider.animateOpen();
		}
		
	 public void closeSlidingPanel(View view) {
			SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
			slider.animateClose();
		 	}
	 
		/**
		 * Binds each row's name, delete control and refresh control; the adapter itself handles
		 * taps on the name.
		 */
		private class MyListAdapter extends ArrayAdapter<MyData> implements View.OnClickListener {
			private ArrayList<MyData> items;

			public MyListAdapter(Context context, int textViewResourceId, ArrayList<MyData> items) {
				super(context, textViewResourceId, items);
				this.items = items;
				}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused and a new one is inflated only when convertView is
				// null. Tags and listeners are set again on each call so a reused row does not
				// keep an old index.
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.sliding_menu_row, null);
				}
				final MyData myData = items.get(position);
				RelativeLayout deleteBtn = (RelativeLayout) v.findViewById(R.id.ch_delete);
				RelativeLayout refreshBtn = (RelativeLayout) v.findViewById(R.id.ch_refresh);
				if (myData != null) {
					TextView textViewTwo = (TextView) v.findViewById(R.id.text_view_two);
					if (textViewTwo != null){
						textViewTwo.setText(myData.getText());
						textViewTwo.setTag(myData.getId());
						deleteBtn.setTag(myData.getId());
						refreshBtn.setTag(myData.getId());
						textViewTwo.setOnClickListener(this);
					}
					
					v.setTag(myData.getId());
				}
				deleteBtn.setOnClickListener(deleteClick);
				refreshBtn.setOnClickListener(refreshClick);
				return v;
			}
			
			/**
			 * A tap on a name closes the drawer, marks a load in progress, clears lastLoad, shows
			 * the splash and switches PreviewManager to the tagged index before finishing.
			 */
			public void onClick(View v) {
				Log.d("Sample", "Clicked on tag: " + v.getTag());						
			    SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
			    AppDetails.appLoading = true;
			    slider.animateClose();
			    AppDetails.lastLoad = false;
			    AppDetails.baseViewController.showSplashScreen();
			    PreviewManager.updateToProfile((Integer)v.getTag());
			    
			    if (AppDetails.trackingOn){
			    	int thisIndex = (Integer)v.getTag();
					eventTracker.trackEvent("preview_session_end","","");
					// The logged code comes from designProfiles at the same index as the tapped
					// row.
					eventTracker.trackEvent("preview_loaded_from_list","Preview Action","Preview Code: " + AppDetails.designProfiles.get(thisIndex).uniqueID);
				}
			    finish();
			}
		}
		
		 /**
		  * One listener serves every row; the row index comes from the tapped view's tag.
		  */
		 public View.OnClickListener deleteClick = new View.OnClickListener() {
		      public void onClick(View v) {
		        Log.d("Sample", "Clicked on delete" + v.getTag());
		
		    	// The dialog cannot be dismissed by back or an outside tap, so OK or Cancel must
		    	// be chosen. The tag is the row, whose days left the message gives.
		    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppForm.this);
		    	
		    	alertDialogBuilder.setTitle(R.string.sure);
		    	String part1 = AppDetails.appContext.getResources().getString(R.string.time_remaining_a);
		    	String part2 = AppDetails.appContext.getResources().getString(R.string.time_remaining_b);
		    	// Builds the message from two string resources around the day count, so 5 days
		    	// gives part1 + " 5 " + part2.
		    	String dayCount = String.valueOf(AppDetails.designProfiles.get((Integer)v.getTag()).p_daysRemaining);
		    	alertDialogBuilder.setMessage(part1+" "+dayCount+" "+part2);
		    	alertDialogBuilder.setCancelable(false);
		    	alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
		        	public void onClick(DialogInterface dialog,int id) {
		    			// v is captured from the outer click, and its tag is read again when OK is
		    			// pressed.
		    			deleteProfile((Integer)v.getTag());
		    			dialog.cancel();
		        	}
		        	});
		    	alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		                dialog.cancel();
		            }
		        });
		    	AlertDialog alertDialog = alertDialogBuilder.create();
		    	alertDialog.show(); 
		        
		      }
		    };
		    
		    /**
		     * A row's display name and its position in the profile lists.
		     */
		    private class MyData {
		        private String text;
		        private int id;

		        public MyData(String text, int id)  {
		            this.text = text;
		            this.id = id;
		            }

		        public String getText() {
		            return text;
		            }

		        public int getId() {
		            return id;
		       	  }    
		        }  
		        
		          
		        
		    	/**
		    	 * Offline, a toast is shown instead; otherwise the profile is refreshed and the
		    	 * icon turns one full circle.
		    	 */
		    	public View.OnClickListener refreshClick = new View.OnClickListener() {
					public void onClick(View v) {
				        if(!AppDetails.isNetworkAvailable()){
		 						Toast.makeText(getBaseContext(), R.string.no_internet_for_refresh, Toast.LENGTH_LONG).show();
		 					}else{
		 						refreshProfile((Integer)v.getTag());
		 				        v.animate().rotationBy(360);
		 					}
					}
					};	    	
					
					
		    	/**
		    	 * Removes the same index from both lists so they stay aligned, and lowers the
		    	 * profile count without taking it below zero.
		    	 */
		    	private void deleteProfile(int i){
		    		AppDetails.profileList.remove(i);
		    		AppDetails.designProfiles.remove(i);
		    		if (AppDetails.noDesignProfiles > 0){
		    			AppDetails.noDesignProfiles = AppDetails.noDesignProfiles - 1;
		    		}
		    		// With no profiles left, the open drawer is flung shut (see openAddPreview) to show
		    		// the form, and the active app id is cleared.
		    		if (AppDetails.noDesignProfiles == 0){
		    			SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
						slider.animateOpen();
						AppDetails.activeAppId = "";
		    		}else{
		    			updateChooser();		
			    	}
		    		// Saving runs after either branch, so the shortened list is stored whether or
		    		// not profiles remain.
		    		BaseViewActivity.savePreviews(AppDetails.appContext);
		    	}
		    	
		    	/**
		    	 * The original URL and code are read from designProfiles before the profile is
		    	 * re-added from that URL.
		    	 */
		    	private void refreshProfile(int i){
		    		
		    		String retryURL = AppDetails.designProfiles.get(i).origURL;
		    		String pinID = AppDetails.designProfiles.get(i).uniqueID;
		    			    		
		    		if (AppDetails.trackingOn){
		    			eventTracker.trackEvent("preview_refreshed","Preview Action","Preview Code: " + pinID);
		    		}
		    		
					try {
						PreviewManager.addProfile(retryURL);
						// Only when the refreshed profile is the active app is the drawer closed
						// and the form finished.
						if (AppDetails.designProfiles.get(i).p_appHubId.contentEquals(AppDetails.activeAppId)){
							SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
							slider.animateClose();
							finish();
						}
						
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}					
					
		    	}
					
		
}
