/*
 * Backs the side-panel drawer list with its own list of category or publication entries, which
 * reload replaces wholesale. Each row shows a title plus either a WebView icon or an upper-cased
 * letter. Rows reuse a ViewHolder kept in the view tag, and the holder's position lets the shared
 * click listener find the entry, scroll the article fragment to it, log a tracking event and close
 * the sliding pane. After every data change the drawer's text and divider colors are restyled from
 * the preview app settings, and the highlightCell overloads color one visible row while restoring
 * the previous one.
 */
package com.evrelio.familyfictionmagazine.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;
import com.evrelio.familyfictionmagazine.hubs.HubsCategoryInterface;
import com.evrelio.familyfictionmagazine.tdi.TdiPublication;

import java.util.ArrayList;
import java.util.Locale;

public class BaseSidePanelAdapter extends ArrayAdapter<HubsCategory> 	 {

	/**
	 * Background applied to every bound row and restored on the previously highlighted row; its
	 * alpha byte is zero.
	 */
	private int backgroundColor = Color.parseColor("#00FFFFFF");
	/**
	 * The row view currently highlighted; reload clears it because recycled row views may then
	 * show other entries.
	 */
	private View lastHighlightedView;

	Context mContext;

	/**
	 * Entries shown by the panel, used instead of ArrayAdapter's own storage; null until the first
	 * reload.
	 */
	public ArrayList<HubsCategoryInterface> objects;
	
	public WebView mLImage;
	public TextView    		rtxt;
	
	static public class ViewHolder {
		public TextView displayItem;
		public WebView imgItem;
		public TextView letterItem;
		public int position;
	};

	int textViewResourceId;
	/**
	 * Passes only the row layout, so ArrayAdapter's internal list stays empty and rows come from
	 * objects after reload.
	 */
	public BaseSidePanelAdapter(Context context) {

		super(context, R.layout.sidepanel_row);
		mContext = context;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Keeps the panel text color in step with each data change before the divider is restyled.
		AppDetails.baseViewController.setPanelTextColor();
		ListView listView = (ListView) AppDetails.baseViewController.findViewById(R.id.left_drawer); 
		if (null != listView) {

			PreviewApp app = PreviewApp.getInstance();
			String mydivColor = (app.getSPDivColor() != null ? app.getSPDivColor()
					: "#ffffff");
			// Prefixes an alpha byte to a six-digit color, e.g. #336699 becomes #CC336699; an
			// eight-digit value becomes ten digits, which parseColor rejects, and the catch then
			// uses translucent white.
			String mydivColorWithAlpha = mydivColor.replace("#", "#CC");

			ColorDrawable dividerColor = null;
			try {
				dividerColor = new ColorDrawable(Color
						.parseColor(mydivColorWithAlpha));
			} catch (Exception e) {
				int translucentWhite = Color.parseColor("#CCffffff");
				ColorDrawable optionalColor = new ColorDrawable(translucentWhite);
				dividerColor = optionalColor;
			}

			listView.setDivider(dividerColor);
			listView.setDividerHeight(1);
		}
	}
	/**
	 * Colors the visible row for cat with the category's own color and returns true; returns false
	 * if the list is empty, the row is off screen, or any lookup throws.
	 */
	public boolean highlightCell(HubsCategory cat) {	
		boolean highlighted = false;		
		if (getCount() != 0 ) {
			
			int wantedPosition = objects.indexOf(cat);
			try {
				ListView listView = (ListView) AppDetails.baseViewController.findViewById(R.id.left_drawer);
				// Adapter position shown by child 0: e.g. first visible 5 with one header gives 4,
				// so wanted position 6 maps to child 2.
				int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(); // This is the same as child #0
				int wantedChild = wantedPosition - firstPosition;
				if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
					return 	highlighted; 
				} else {
					View view = listView.getChildAt(wantedChild);
					// Restores the previous highlight first so only one row is colored at a time.
					if (lastHighlightedView != null)
						lastHighlightedView.setBackgroundColor(backgroundColor);
					view.setBackgroundColor(cat.color);
					lastHighlightedView = view;
					highlighted = true;
				}
			} catch (Exception e) {
				
			}
		}
		return highlighted;
	}
	
	/**
	 * Same position-to-child mapping as the category overload, but through the controller's
	 * listView field and with a fixed highlight color; an off-screen row leaves the result false.
	 */
	public boolean highlightCell(TdiPublication publication) {	
		boolean highlighted = false;		
		if (getCount() != 0 ) {
			
			int wantedPosition = objects.indexOf(publication);
			
			try {
				
				int firstPosition = AppDetails.baseViewController.listView.getFirstVisiblePosition() - AppDetails.baseViewController.listView.getHeaderViewsCount(); // This is the same as child #0
				int wantedChild = wantedPosition - firstPosition;
				if (wantedChild < 0 || wantedChild >= AppDetails.baseViewController.listView.getChildCount()) {
					
				} else {
					View view = AppDetails.baseViewController.listView.getChildAt(wantedChild);
					if (lastHighlightedView != null)
						lastHighlightedView.setBackgroundColor(backgroundColor);
					view.setBackgroundColor(Color.parseColor("#80000000"));
					lastHighlightedView = view;
					highlighted = true;
				}
			} catch (Exception e) {
				
			}
		}
		return highlighted;
	}

	/**
	 * Copies new_list into objects, reusing the existing list when there is one, then rebinds rows
	 * and restyles the divider; new_list must not be null.
	 */
	public void reload(ArrayList<HubsCategoryInterface> new_list)
	{
		lastHighlightedView = null;
	   	if (objects != null) {
	   		objects.clear();
    	} else { 
    		objects = new ArrayList<HubsCategoryInterface>();
    	}
	   	for (HubsCategoryInterface cat : new_list) {
	   		objects.add(cat);
	   	}
	   	notifyDataSetChanged();
	}

    /**
     * Shared by every inflated row; relies on getView having stored a ViewHolder with the current
     * position in the row's tag.
     */
    View.OnClickListener tileListener = (new View.OnClickListener() {
  	    
	    @Override
	    public void onClick(View v) {
	    	
	    	ViewHolder holder = (( ViewHolder ) v.getTag());
	    	int position = holder.position;
	        // A category in hub mode, a publication in flipbook mode.
	        HubsCategoryInterface cat = objects.get(position);
	    	AppDetails.hubsArticleFragment.scrollToCategory(cat);
	        
	    	if (AppDetails.trackingOn) {
				CustomEventTracker eventTracker = new CustomEventTracker();
				eventTracker.trackEvent("item_sidepanel_pressed", "User UI Action", "Section id: "+cat.getCategoryID()+",Section name: " + cat.getTitle());	
			}
	    	// Only an open pane is closed, and only then is the screen name set to menu_view.
	    	if (AppDetails.baseViewController.sliding_pane_layout.isOpen()) {
				AppDetails.baseViewController.sliding_pane_layout.closePane();
				AppDetails.googleScreen = "menu_view";
			}
	    }
    });
    
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    View view = convertView;
	    HubsCategoryInterface item = objects.get(position);
	    if (view == null) { 
	        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = vi.inflate(R.layout.sidepanel_row, parent, false);
	        view.setOnClickListener(tileListener);
	        holder = new ViewHolder();
	        holder.displayItem = ((TextView)view.findViewById(R.id.menuListTitle));
			holder.imgItem = (WebView)view.findViewById(R.id.menuListImage) ;
			holder.letterItem = ((TextView)view.findViewById(R.id.textIcon)) ;
			// Below KitKat the icon WebView is software-rendered; its background is made
			// transparent in every case so the row color shows through.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				holder.imgItem.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			holder.imgItem.setBackgroundColor(Color.TRANSPARENT);

	    }else{
	        holder = (( ViewHolder ) view.getTag());
	    }

	    mLImage = (WebView)view.findViewById(R.id.menuListImage);
		PreviewApp app = PreviewApp.getInstance();

		// An image or SVG icon with markup present is rendered in the WebView; a missing icon or
		// the letter type falls back to the entry's capital letter, upper-cased in the device
		// locale.
		if (item.iconType() == HubsCategoryInterface.IconType.IMAGE || item.iconType() == HubsCategoryInterface.IconType.SVG) {
			String image = item.getSmallIcon();
			if (image != null) {
				String mimeType = "text/html";
				String encoding = "utf-8";

				// The asset base URL lets the icon markup refer to files bundled in the app's
				// assets.
				holder.imgItem.loadDataWithBaseURL("file:///android_asset/", image, mimeType, encoding,null);
				holder.imgItem.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the hidden view's space, so image rows and
				// letter rows share one layout.
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			} else {
				holder.imgItem.setVisibility(View.INVISIBLE);
				holder.letterItem.setVisibility(View.VISIBLE);
				holder.letterItem.setText(item.getCapitalLetter().toUpperCase(Locale.getDefault()));
			}
		} else {
	    	holder.imgItem.setVisibility(View.INVISIBLE);
			holder.letterItem.setVisibility(View.VISIBLE);
			holder.letterItem.setText(item.getCapitalLetter().toUpperCase(Locale.getDefault()));	
	    }
		
		holder.displayItem.setText(item.getTitle());
	    
		 // In preview mode the title takes the configured side-panel text color, which must be a
		 // valid color string for parseColor.
		 if (app.isPreview()) {
				rtxt =((TextView) view.findViewById(R.id.menuListTitle));
				rtxt.setTextColor(Color.parseColor(app.getSPTextColor()));
		 }	
			
	    // The position is refreshed on each bind because a recycled holder still carries its old
	    // row's position.
	    holder.position = position;
		view.setTag(holder);
		
		// A white shared background is swapped for the row's drawing-cache background color before
		// it is applied.
		if (backgroundColor == Color.WHITE)
			backgroundColor = view.getDrawingCacheBackgroundColor();
		 view.setBackgroundColor(backgroundColor);
		 
	    return view;
		
	}
	
	@SuppressLint("NewApi")
	private GradientDrawable getCircleWithColor(Resources resources, int color)
	{
		GradientDrawable circle = null;
		
		try {
			circle = (GradientDrawable) resources.getDrawable(R.drawable.circle);
			circle.mutate();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				circle.setColors(new int[] {color,color});
			}else {
				circle.setColor(color);
			}
		} catch (Exception e) {
			circle = null;
		}
		return circle;
	}
	
	@Override
    public int getCount()
    {
	   // Zero before the first reload, so the list never asks getView for rows while objects is
	   // null.
	   return objects==null?0:objects.size();
    }
    
}
