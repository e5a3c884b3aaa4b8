/*
 * Builds one home-screen page: a grid of category tiles whose column count, vertical alignment and
 * side margins come from the layout settings in PreviewApp and AppDetails. The categories arrive
 * through the arguments from newInstance or through setCats, and are read back in onCreate.
 * onCreateView sizes and places the grid and wires the clicks, and onViewCreated attaches the
 * adapter. A tile click opens the shared AppDetails.hubsArticleFragment, either in hub mode on
 * that category or in flipbook mode for the library tile. This fragment holds no reference to that
 * shared fragment; it is reused from AppDetails.
 */
package com.evrelio.familyfictionmagazine.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsArticleViewFragment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class PagerHomeScreenGridFragment extends Fragment {
    String bob;
    int mNum;

    GridView gridView;
    HomeScreenAdapter adapter;
    private ArrayList<HubsCategory> categories;
    int numColumns;
    HubsArticleViewFragment hartVF;
	String hubsCode;
	
    /**
     * Sets the list directly, so it only takes effect if it runs before onCreate, because onCreate
     * replaces it with the argument list when one is present. Null is accepted and only logged;
     * onCreate then falls back to an empty list.
     */
    public void setCats(ArrayList<HubsCategory> cats) {
        if (cats == null) {
            Log.w("PagerHomeScreenGridFragment", "FYI Category for page set to null");
        }
        this.categories = cats;
    }
	
    static PagerHomeScreenGridFragment newInstance(int num, ArrayList<HubsCategory> categories) {
        PagerHomeScreenGridFragment f = new PagerHomeScreenGridFragment();

        // A negative page number is clamped to 0 before it is stored.
        if (num < 0) {
            num = 0;
        }
	
        // Supply num input as an argument.
        f.bob = "Willy wonka";
        Bundle args = new Bundle();
        args.putInt("num", num);
        // ArrayList is Serializable, so the list goes into the Bundle unchanged and comes back in
        // onCreate.
        args.putSerializable("categories", categories);
        f.setArguments(args);

        return f;
    }
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // mNum falls back to 1 only when there is no arguments Bundle at all.
        mNum = (args != null) ?  args.getInt("num") : 1;

        Log.e("BOB", bob + "");
		
		Serializable cats = null;
		if(args != null){
			cats = args.getSerializable("categories");
		}
		// The exact-class check accepts only a plain ArrayList, so an ArrayList subclass is
		// ignored and the list from setCats is kept.
		if (cats != null && cats.getClass() == ArrayList.class) {
			this.categories = (ArrayList<HubsCategory>) cats;
		}
        // This guarantees a non-null list for the adapter and the click handler, even with no
        // arguments and no setCats call.
        if (this.categories == null) {
            this.categories = new ArrayList<HubsCategory>();
        }

        numColumns = args != null ? args.getInt("columns") : 1;
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not save any state
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child fragment manager through reflection
            // after detaching, so the next attach does not keep the old one. If that field does
            // not exist or cannot be written, the exception is rethrown unchecked and detaching
            // fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException unlikely) {
            throw new RuntimeException(unlikely);
        } catch (IllegalAccessException unlikely) {
            throw new RuntimeException(unlikely);
        }
    }
    /**
     * Holds the last computed side margin in pixels, and keeps it between onCreateView calls.
     */
    int buttonPadding = 0;
    @SuppressLint("NewApi") 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the grid layout.
        View v = null;
        if (savedInstanceState != null) {
            // The base Fragment.onCreateView returns null, so in practice the grid layout is still
            // inflated below.
            v = super.onCreateView(inflater, container, savedInstanceState);
        }
        if (v == null) {
            v = inflater.inflate(R.layout.baseview_hubs_pager_grid_frag, container, false);
        }

        gridView = (GridView) v.findViewById(R.id.pager_grid_view);
        PreviewApp appInfo = PreviewApp.getInstance();
        String layoutCode;
        //define number of columns based on display values from layout editor
        //default to the expected number provided in the arguments 
	    
        int columns;
        //are we using code for tablet or phone?
        if (AppDetails.isTablet) {
            //are we in landscape or portrait mode?
            if (AppDetails.landscape) 
                layoutCode = appInfo.getHSTLBtnLayout();
            else 
                layoutCode = appInfo.getHSTPBtnLayout();
	    
            //do we have a valid code?
            if (layoutCode != null && !layoutCode.equalsIgnoreCase("")) {
                // The layout code is read as columns before an "x", for example "4 x 3" gives
                // substring "4 " and 4 columns. A code with no "x" makes indexOf return -1, and
                // substring then throws.
                columns = Integer.parseInt(layoutCode.substring(0, layoutCode.indexOf("x")).replace(" ", ""));
            } else {
                columns = this.numColumns;
            } 
        } else { //is phone
            layoutCode = appInfo.getHSMBtnLayout();
		
            //do we have a valid code?
            if (layoutCode != null && !layoutCode.equalsIgnoreCase("")) {
                columns = Integer.parseInt(layoutCode.substring(0, layoutCode.indexOf("x")).replace(" ", ""));
            } else {
                columns = this.numColumns;
            }
        }
		
        // Columns are capped at AppDetails.ITEMS_PER_ROW, so a code of "5x2" with a cap of 4 gives
        // 4 columns.
        if (AppDetails.ITEMS_PER_ROW < columns) {
            columns = AppDetails.ITEMS_PER_ROW;
        }
		
        gridView.setNumColumns(columns);
        Log.i("Pager grid fragment", "number of colums set to: " + numColumns);

		
        // Alignment and margins are only applied when an alignment setting exists. Without one,
        // the grid keeps its margins from the XML layout.
        PreviewApp appSettings = PreviewApp.getInstance();
        if (appSettings.getHSBtnAlign() != null) {
            String align = appSettings.getHSBtnAlign();

            // This cast relies on the grid's parent in the inflated layout being a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();

            if (align != "") {
                if (align.contentEquals("TOP")) {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					
                    // TOP drops the bottom anchoring and pushes the grid 50 px down from the top.
                    params.topMargin = 50;
                } else if (align.contentEquals("CENTER")) {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }
            }

            int width = AppDetails.screenWidth;
            int buttonWidth;
	    
            if (AppDetails.isTablet) {
                // The estimated tile row width in dp is 142 per column on tablets and 120 on
                // phones.
                buttonWidth = (142 * columns);
            } else {
                buttonWidth = (120 * columns);
            }

            //calculate max padding
            int qpadding = (width / 50) * columns;
            // The maximum margin is half of what remains after the tile width in pixels and a gap
            // of width/50 per column. For example, on a 1080 px screen with 3 phone columns,
            // qpadding is 21*3 = 63. If quickDpToPx(360) is 720, maxPadding is (1080-783)/2 = 148.
            int maxPadding = (width - (AppDetails.quickDpToPx(buttonWidth) + (qpadding))) / 2;
			
            buttonPadding = appSettings.getHSBtnPadding();
	    
            // Settings above 200 get an extra 20% added, using integer steps of 10. For example,
            // 250 gives (250/10)*2 = 50 extra, so 300, which in the example above is clamped to
            // 148.
            int skewPadding = (buttonPadding/10) * 2;
            if (buttonPadding > 200) { 
                buttonPadding = buttonPadding + skewPadding;
            }

            if (buttonPadding >= maxPadding) {
                buttonPadding = maxPadding; //accomodate buttons
                params.leftMargin = maxPadding;
                params.rightMargin  = maxPadding;
            } else {
                params.leftMargin = buttonPadding;
                params.rightMargin  = buttonPadding;
            }

            Log.d("MAX SCREEN PADDING", maxPadding + "px");
            Log.d("BUTTON PADDING IN DP", buttonPadding + "");
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (categories != null && !categories.isEmpty()) {
            // Records the last category of this page in AppDetails.firstCat, and it is rewritten
            // each time a page builds its view.
            AppDetails.firstCat = categories.get(categories.size() - 1);
        }
		
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {

                    // position indexes straight into this page's categories, so the adapter must
                    // show them in the same order.
                    HubsCategory cat = categories.get(position);
                    if (AppDetails.trackingOn) {
                        CustomEventTracker eventTracker = new CustomEventTracker();
                        eventTracker.trackEvent("item_homescreen_pressed", "User UI Action", "Section id: " + cat.cat_id + "," + "Section name: " + cat.title);
                    }
		
                    // Categories with a single item open in hub mode. A fresh
                    // HubsArticleViewFragment is also created and given the first article, and it
                    // is kept in hartVF.
                    if (cat.numToLoad() == 1) {
                        loadHubsArticleFragmentAsHub(cat);
			    
                        hartVF = new HubsArticleViewFragment();
                        hartVF.loadArticle(cat.getArticle(0));
                    } else {
                        // This matches the Library tile that ViewPagerAdapter builds, with type
                        // "local_flipbook" and hubId "000". Only that tile opens flipbook mode,
                        // and every other category opens as a hub.
                        if (cat.getType().equalsIgnoreCase("local_flipbook") && cat.hubId.equalsIgnoreCase("000")) {
                            loadHubsArticleFragmentAsEvrelio();
                        } else {
                            loadHubsArticleFragmentAsHub(cat);
                        }
                    }
                    Log.d("Grid Click!", "Grid Item was Clicked!");
                }
            });
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Log.i("PagerHomeScreenGridFragment", categories == null ? "null" : categories.size() + " categories");

        // The adapter is created once per fragment instance with the same list object, so later
        // changes to categories show after notifyDataSetChanged.
        if (adapter == null) {
            adapter = new HomeScreenAdapter(gridView.getContext(), categories);
        }
		
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }
	
    /**
     * Shows the shared article fragment on a category in hub mode, creating it in AppDetails if
     * needed. Afterwards the home screen is hidden and the fragment is set to scroll to cat.
     */
    public void loadHubsArticleFragmentAsHub(HubsCategory cat) {
        // - Load a fragment and slide it in - //
        if (AppDetails.hubsArticleFragment == null) {
            AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
        }

        FragmentManager fm = AppDetails.baseViewController.getSupportFragmentManager();

        // If the fragment is already added, only the mode and scroll target change. From flipbook
        // mode, switchToHubMode is used so the hub list comes back first.
        if (AppDetails.hubsArticleFragment.isAdded()) {
            AppDetails.baseViewController.hideHomeScreen();
            AppDetails.hubsArticleFragment.setCategoryForScroll(cat);
            // Back from the Library, the list shows the hub again before it scrolls.
            if (AppDetails.hubsArticleFragment.flipbookMode) {
                AppDetails.hubsArticleFragment.switchToHubMode(cat);
            } else {
                AppDetails.hubsArticleFragment.scrollToCatFromHomeScreen(cat);
            }
        } else {
            // With flag 0, this pops the back stack entries above the "hubs" entry and keeps that
            // entry. It returns true only if something was popped.
            boolean fragmentPopped = fm.popBackStackImmediate("hubs", 0);
		
            if (!fragmentPopped && !AppDetails.hubsArticleFragment.isAdded()) { //fragment not in back stack, create it.
                FragmentTransaction ft = AppDetails.baseViewController.getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);

                ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment, "hubs");
                ft.addToBackStack("hubs");
                // commit is asynchronous, so the fragment may not be attached yet when the mode
                // and scroll calls below run.
                ft.commit();
            }
	    
            AppDetails.baseViewController.hideHomeScreen();
		
            // Hub mode is set up again when the fragment shows flipbook content or has never
            // loaded, and otherwise only the scroll target is updated.
            if (AppDetails.hubsArticleFragment.flipbookMode || !AppDetails.hubsArticleFragment.hasLoaded()) {
                AppDetails.hubsArticleFragment.switchToHubMode(cat);
                AppDetails.hubsArticleFragment.setCategoryForScroll(cat);
            } else {
                AppDetails.hubsArticleFragment.setCategoryForScroll(cat);
            }
	 
            AppDetails.hubsArticleFragment.setCategoryForScroll(cat);
        }
    }
	
    /**
     * Same pop-or-add as the hub version, but with slide animations. The fragment is then
     * switched to flipbook mode.
     */
    public void loadHubsArticleFragmentAsEvrelio() {
        // - Load a fragment and slide it in - //
        if (AppDetails.hubsArticleFragment == null) {
            AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
        }
		
        // The same "hubs" pop as in the hub version, which brings the existing fragment back to
        // the top if it is on the back stack.
        boolean fragmentPopped = AppDetails.baseViewController.getSupportFragmentManager().popBackStackImmediate("hubs", 0);
		
        if (!fragmentPopped && !AppDetails.hubsArticleFragment.isAdded()) { //fragment not in back stack, create it.
            FragmentTransaction ft = AppDetails.baseViewController.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in, R.animator.slide_out_left);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment , "hubs");
            ft.addToBackStack("hubs");
            ft.commit();
        }
	    
        AppDetails.baseViewController.hideHomeScreen();
        // Unlike the hub path, no category is passed, and the fragment switches to flipbook mode
        // regardless of whether it was just added.
        AppDetails.hubsArticleFragment.switchToEvrelioMode();
    }
}
