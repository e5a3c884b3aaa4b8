/*
 * Supplies the home-screen ViewPager with grid pages built from the hub categories, with an
 * optional Library tile first. notifyDataSetChanged rebuilds the pages list by splitting the
 * categories into chunks of at most one page's tiles. It then resizes the indicator dots,
 * refreshes the home screen, and lets the base class refresh. getItem only returns fragments that
 * were built earlier, so pages stays empty until notifyDataSetChanged has run with data. Returning
 * POSITION_NONE and ignoring restored state makes the pager recreate every page after each
 * rebuild.
 */
package com.evrelio.familyfictionmagazine.fragments;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
	public ArrayList<PagerHomeScreenGridFragment> pages;
	FragmentManager fragmentManager;
	
	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
		
		this.fragmentManager = fm;
		pages = new ArrayList<PagerHomeScreenGridFragment>();
	}
	
	public void reset(){
		// Empties the page list, but the pager is not told until notifyDataSetChanged runs.
		pages.removeAll(pages);  
	}
	 
	@Override 
	public void restoreState(Parcelable state, ClassLoader loader) { 
	
	}

	@Override
	public int getCount() {
		return pages.size() ;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Every page is treated as changed, so after notifyDataSetChanged the pager drops its
		// fragments and calls getItem again for the new list.
		return POSITION_NONE;
	}
	
	
	/**
	 * Implements and override for "setPrimaryItem" so we can properly handle
	 * the activated state of the dot indicator
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Selecting a dot before setDots has built any would throw inside the indicator, so
		// hasItems is checked first.
		if (AppDetails.homeScreenFragment != null &&
			AppDetails.homeScreenFragment.indicator != null &&
			AppDetails.homeScreenFragment.indicator.hasItems()) {
			AppDetails.homeScreenFragment.indicator.setSelected(position);
		}
		
		 super.setPrimaryItem(container, position, object);
	}
	
	@Override
	public void notifyDataSetChanged() {
		
		ArrayList<HubsCategory> categories;
		
		// When neither controller has content, pages keeps its previous fragments, but the
		// indicator and home screen are still refreshed below.
		if( (AppDetails.hubsController == null || AppDetails.hubsController.count() <= 0 ) &&
			(AppDetails.evrelioController == null || AppDetails.evrelioController.libraries.size() <= 0) ) {
			
			//do nothing
		} else {
		
			pages.removeAll(pages); 
			int j = 0;
			int count = 0;
			
			ArrayList<HubsCategory> catsForPage = new ArrayList<HubsCategory>();
			
			categories = new ArrayList<HubsCategory>();
			
			if (AppDetails.evrelioController != null && AppDetails.evrelioController.libraries.size() > 0) {
				
				// Library entry shown as the first tile
				HubsCategory c = new HubsCategory("Library",
												  "l",
												  "library",
												  "#000000",
												  "0",
												  "", "", "", "", "", "",  "",
												  null, "threedissue://",
												  "000",
												  "local_flipbook",
												  null);

				// The Library tile always comes first, so when it is present every hub category
				// moves one slot later.
				categories.add(c);
			}
			
			if (AppDetails.hubsController != null && AppDetails.hubsController.getCategories().size() > 0 ) {
				categories.addAll(AppDetails.hubsController.getCategories());
			}

			// split the categories into pages
			for (j = 0; j < categories.size(); j++) { 
				HubsCategory cat = categories.get(j); 
				catsForPage.add(cat);
				count++;
				
				// The tiles per page are recomputed for each category and capped at
				// ITEMS_PER_PAGE. For example, with 10 categories and 9 tiles per page, a page is
				// closed at j = 8 and the last one holds 1 tile at j = 9.
				int tilesPerPage = itemsPerPage();
				
				if (tilesPerPage > AppDetails.ITEMS_PER_PAGE) {
					tilesPerPage = AppDetails.ITEMS_PER_PAGE;
				}
			
				if (count >= tilesPerPage || j == (categories.size() - 1)) {
					count = 0; 
					
					// The size is read before the add, so the first page passes 0.
					PagerHomeScreenGridFragment frag = PagerHomeScreenGridFragment.newInstance(pages.size(), catsForPage);
					
					pages.add(frag);
					
					// Each page gets its own new list, so later pages do not share or change an
					// earlier page's categories.
					catsForPage = new ArrayList<HubsCategory>();
				}
			} 
		}
		
		// Here AppDetails.homeScreenFragment must be non-null; only its indicator is checked for
		// null.
		if (AppDetails.homeScreenFragment.indicator != null) {
			AppDetails.homeScreenFragment.indicator.setDots(pages.size());
		}

		Log.d("ViewPagerAdapter", "Did finish notify");
		
		AppDetails.homeScreenFragment.updateBackground(); 
		AppDetails.homeScreenFragment.updateUi(pages.size());
		
		super.notifyDataSetChanged();
	}

	/**
	 * Returns columns times rows from the layout code of the current device and orientation,
	 * falling back to 3 by 3, or 9. For example, "4x2" gives "4" before the x and "x2" from the x
	 * onward, and with the x stripped that is 2, so 8.
	 */
	private int itemsPerPage() {
		boolean landscape = AppDetails.landscape;
	
		PreviewApp appInfo = PreviewApp.getInstance();
		String layoutCode;
		// define number of columns based on display values from layout editor
		int rows = 3;
		int columns = 3;
		// are we using code for tablet or phone?
		if (AppDetails.isTablet) {
			// are we in landscape or portrait mode?
			if (landscape)
				layoutCode = appInfo.getHSTLBtnLayout();
			else
				layoutCode = appInfo.getHSTPBtnLayout();
	
			// do we have a valid code?
			if (layoutCode != null && !layoutCode.equalsIgnoreCase("")) {
				columns = Integer.parseInt(layoutCode.substring(0, layoutCode.indexOf("x")).replace(" ", "").replace("x", ""));
				rows = Integer.parseInt(layoutCode.substring(layoutCode.indexOf("x")).replace(" ", "").replace("x", ""));
			 
			}
		} else { // is phone
			layoutCode = appInfo.getHSMBtnLayout();
	
			// do we have a valid code?
			if (layoutCode != null && !layoutCode.equalsIgnoreCase("")) {
				columns = Integer.parseInt(layoutCode.substring(0, layoutCode.indexOf("x")).replace(" ", "").replace("x", ""));
				rows = Integer.parseInt(layoutCode.substring(layoutCode.indexOf("x")).replace(" ", "").replace("x", ""));
			}
		}
	
		return columns*rows;
	}

	@Override
	public Fragment getItem(int i) {
		
		if (AppDetails.homeScreenFragment.indicator != null &&
			AppDetails.homeScreenFragment.indicator.hasItems()) {
			// This also moves the active dot to the requested page, which may be a neighbour being
			// preloaded rather than the visible one.
			AppDetails.homeScreenFragment.indicator.setSelected(i);
		}

		// i must be below pages.size(), and the same fragment object is returned each time until
		// the list is rebuilt.
		PagerHomeScreenGridFragment frag = pages.get(i);
		 
		return frag;
	}

}
