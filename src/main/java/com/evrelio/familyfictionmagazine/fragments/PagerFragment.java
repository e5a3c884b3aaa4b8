/*
 * Shows the home-screen pager of hub tiles, fits its grid to the screen width and loads hub
 * categories in a background task. onCreateView inflates the layout, builds the adapter into
 * AppDetails.pagerAdatper and waits for the first measured layout to call fitItemsPerPage, which
 * turns the width and a "columns x rows" layout string into per-page counts stored in AppDetails.
 * Hub loading goes through preLoad, onResume or a retry into loadHub, which applies an offline
 * grace period kept in shared preferences before starting CategoryLoader, whose result refreshes
 * the adapters or offers a retry. The background image is decoded off the UI thread by
 * BackgroundSetter, or polled for with a Handler until its file appears. Most state is shared
 * through static fields of AppDetails and the static hsBkgd view.
 */
package com.evrelio.familyfictionmagazine.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.builder.PreviewManager;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.HubsController;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsArticleViewFragment;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsWebImageView;

import java.io.File;
import java.util.Locale;

public class PagerFragment extends Fragment {

    /**
     * The pager keeps NUM_ITEMS - 1 pages off screen, so up to ten pages stay alive at once.
     */
    final static int NUM_ITEMS = 10;

    // perfect grids for hubs
    int mobileRows, mobileColumns, tabletLsRows,
            tabletLsColumns, tabletPtRows, tabletPtColumns;

    public ViewPager pager;
    int nColumns;
    int ITEMS_PER_PAGE;
    Boolean needsReload = false;

// UI Widgets
    public PagerIndicatorController indicator;
    /**
     * Made fresh by each recheckBackgroundImage call and set to null once the polled image has
     * been shown.
     */
    private Handler mHandler;

    ProgressBar spinner;
    View network;
    Button retry;
    View viewL = null;
    /**
     * Guards showErrorDialog so only one error dialog is open at a time; it is set to false in
     * onCreateView and again only by the dialog's Close button.
     */
    Boolean showingDialog;

    boolean shouldAppLoad;
    /**
     * Set at the end of onCreateView, so the global layout listener can only fit the grid after
     * the adapter and pager have been built.
     */
    Boolean created;
    Context mContext;

    /**
     * Static, so the view is shared across instances; onViewCreated assigns hsBkgd and the
     * background runnable and BackgroundSetter draw into it.
     */
    public static HubsWebImageView
            spBkgd,
            hsBkgd;

    /**
     * The path last handed to a BackgroundSetter; a decode finishing after a newer request sees a
     * different value here and does not draw.
     */
    private String lastSentImage;
    /**
     * Delay in milliseconds between checks for a background file that does not yet exist.
     */
    private int mInterval = 2000;
    private String backgroundPath;
    private int backgroundCount = 0;
    /**
     * With the count starting at 0, the checker runs at most 15 times, the first at once and the
     * rest 2000 ms apart, so it gives up after about 28 seconds.
     */
    private int maxCount = 15;
// Size variables

    int numColumns,  // Number of columns in this layout
            numRows,  // Number of rows in this layout
            padding = 0;


    // Current values for orientation change
    int nRows = 0,
            numItemsPerRow;  // number of items per row ( fills space )

    /**
     * Measured width converted by pixelsToDp, used to decide how many tiles fit across a row.
     */
    float screenWidth;    // width of the HomeScreen View

    // Polls until the background image file exists, then shows it
    Runnable backgroundchecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The count rises on every run, even when the path is blank, so a path that never
                // gets set still ends the polling at maxCount. Any exception, such as the Handler
                // already being null, silently ends the loop.
                backgroundCount++;
                if (backgroundCount < maxCount && backgroundPath != null && !backgroundPath.equalsIgnoreCase("")) {

                    File img = new File(backgroundPath);

                    if (img.exists()) {
                        Uri filePath = Uri.parse(backgroundPath);
                        hsBkgd.setImageURI(filePath);
                        // Removing pending callbacks and dropping the Handler stop the loop once
                        // the image is shown, since nothing posts again without a Handler.
                        mHandler.removeCallbacks(backgroundchecker);
                        mHandler = null;
                    } else {
                        mHandler.postDelayed(backgroundchecker, mInterval);
                    }
                } else if (backgroundCount < maxCount) {
                    // A blank path keeps polling too, until maxCount, though nothing can be shown
                    // for it.
                    mHandler.postDelayed(backgroundchecker, mInterval);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Hides the page dots for one page or fewer and shows them otherwise. It does nothing until
     * onCreateView has set indicator and viewL.
     */
    public void updateUi(int pages) {

        if (indicator != null) {
            if (viewL != null) {
                if (pages <= 1) {
                    LinearLayout indicatorLayout = (LinearLayout) viewL.findViewById(R.id.indicatorLayout);
                    indicatorLayout.setVisibility(View.INVISIBLE);
                } else {
                    LinearLayout indicatorLayout = (LinearLayout) viewL.findViewById(R.id.indicatorLayout);
                    indicatorLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity ct) {
        super.onAttach(ct);
        Log.d("PagerFragment", "Attached to activty");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The statics outlive this view: a window made again from its saved state sets its own
        // in onCreateView.
        AppDetails.homeScreenFragment = null;
        AppDetails.pagerAdatper = null;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PagerFragment", "onResume");

        // In preview, or once the production app has loaded, the hub is reloaded only when a
        // resume was flagged and profiles exist; the flag is cleared so the next resume does not
        // reload again.
        if (AppDetails.isAppPreview() || AppDetails.loadedProdApp) {
            if (AppDetails.designProfiles.size() > 0 && AppDetails.resumingApp) {
                loadHub();
                AppDetails.resumingApp = false;
            }
        } else {
            // First production resume: with profiles it applies profile 0 and loads the hub,
            // otherwise the activity loads the production profile. Either way loadedProdApp is set
            // so later resumes take the branch above.
            if (AppDetails.designProfiles.size() > 0) {
                PreviewManager.updateToProfile(0);

                loadHub();
            } else {
                AppDetails.baseViewController.loadProdProfile();
            }

            AppDetails.loadedProdApp = true;
        }

        // Update adapter
        AppDetails.pagerAdatper = buildAdapter();
        // The adapter is rebuilt on every resume, whichever branch ran, so the pages reflect any
        // profile or hub just loaded.
        pager.setAdapter(AppDetails.pagerAdatper);
        AppDetails.pagerAdatper.notifyDataSetChanged();

        // The splash is shown only on the first resume that finds startupSplash set;
        // CategoryLoader.onPostExecute hides it again.
        if (AppDetails.startupSplash) {
            AppDetails.baseViewController.showSplashScreen();
            AppDetails.startupSplash = false;
        }
    }

    /**
     * The main activity handles rotation itself, so the tiles are fitted again, with the
     * background, to the new orientation once its device flags follow.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pager != null) {
            pager.post(new Runnable() {
                public void run() {
                    fitItemsPerPage(AppDetails.screenWidth);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {


        super.onSaveInstanceState(outState);
    }

    /**
     * Closing the dialog also closes the app through the activity, so showingDialog is never reset
     * while the app keeps running.
     */
    public void showErrorDialog(String error, String title) {
        if (showingDialog == false) {
            showingDialog = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title)
                    .setMessage(error)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingDialog = false;
                            AppDetails.baseViewController.closeApp();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Also records this fragment in AppDetails.homeScreenFragment. It needs pager and
     * AppDetails.pagerAdatper already set, as onCreateView does before its layout listener can
     * call it.
     */
    public void fitItemsPerPage(float measuredWidth) {

        AppDetails.homeScreenFragment = this;

        // Get the current width and fit to items to it
        screenWidth = pixelsToDp(AppDetails.appContext, measuredWidth);

        // Example: with xdpi 320, a width of 1080 px becomes 540, the 200 px cell becomes 100, and
        // phone padding 25 gives (int)(540 / 125) = 4 tiles per row. Padding is added as given,
        // without conversion.
        float singleCellWidth = 0;

        if (!AppDetails.isTablet) {
            padding = 25;
        } // small padding on phones
        else {
            padding = 60;
        } // large padding on tablets

        // Calc the delimiting factor
        singleCellWidth = pixelsToDp(AppDetails.appContext, 200.0F);

        // First Resize the number of columns and calc result based on this
        numItemsPerRow = (int) (screenWidth / (padding + singleCellWidth));

        // setDimensions fills numRows and numColumns from the layout string. Rows come from there,
        // but tiles per row come from the width, so a "3 x 3" layout with 4 tiles per row gives 12
        // items per page.
        setDimensions();

        nRows = numRows;
        AppDetails.gridColumnCount = numColumns;

        // Now calculate how many squares actually fit on a page
        AppDetails.ITEMS_PER_PAGE = numItemsPerRow * nRows;

        // Each AppDetails value set here is read by the adapter when it rebuilds, so they must be
        // written before the refresh below.
        AppDetails.ITEMS_PER_ROW = numItemsPerRow;

        // Refresh the pager
        AppDetails.pagerAdatper.notifyDataSetChanged();
        pager.setAdapter(AppDetails.pagerAdatper);

    }

    /**
     * Reads "columns x rows" from PreviewApp: the phone layout, or on tablets the landscape or
     * portrait layout, falling back to "3 x 3", "8 x 1" or "4 x 3" when blank. The results go to
     * both the fields and AppDetails.
     */
    public void setDimensions() {  //set grid size
        PreviewApp appInfo = PreviewApp.getInstance();
        String gridTemp = appInfo.getHSMBtnLayout();

        if (AppDetails.isTablet) {
            if (AppDetails.landscape) { //Tablet, landscape
                gridTemp = appInfo.getHSTLBtnLayout();
                if (gridTemp == null || gridTemp.equalsIgnoreCase("")) {
                    gridTemp = "8 x 1";
                }
            } else { //tablet portrait
                gridTemp = appInfo.getHSTPBtnLayout();
                if (gridTemp == null || gridTemp.equalsIgnoreCase("")) {
                    gridTemp = "4 x 3";
                }
            }
        } else {
            if (gridTemp == null || gridTemp.equalsIgnoreCase("")) {
                gridTemp = "3 x 3";
            }
        }
        // Lowercasing lets "4 X 3" match the search for "x".
        gridTemp = gridTemp.toLowerCase(Locale.ENGLISH);

        // layout is given as "columns x rows"
        int center = gridTemp.indexOf("x");
        // Trace for "4 x 3": x is at index 2, the left part "4 " becomes "4" and the right part "x
        // 3" becomes "3". A string without x makes indexOf return -1 and substring throw, and any
        // other non-digit makes parseInt throw NumberFormatException.
        String _columns = gridTemp.substring(0, center);
        String _rows = gridTemp.substring(center, gridTemp.length());
        _columns = _columns.replace("x", "").replace(" ", "");
        _rows = _rows.replace("x", "").replace(" ", "");
        numRows = Integer.parseInt(_rows);
        numColumns = Integer.parseInt(_columns);
        AppDetails.NUM_COLUMNS = numColumns;
        AppDetails.NUM_ROWS = numRows;
    }

    /**
     * Does nothing when the view is absent, before onCreateView or after onDestroyView; otherwise
     * it rebinds the pager to a new adapter.
     */
    public void reload() {
        View view = getView();
        if (view == null) {
            return;
        }
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(NUM_ITEMS - 1); // Keep all pages in memory
        AppDetails.pagerAdatper = buildAdapter();
        pager.setAdapter(AppDetails.pagerAdatper);
    }

    /**
     * Returns 0 when no view exists, so callers must treat 0 as not yet measured.
     */
    public float getWidth() {

        // Grab the view's current width
        if (this.getView() != null) {
            return this.getView().getMeasuredWidth();
        } else {
            return 0f;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        Log.d("PagerFragment", "OnCreate VIew");
        View view = null;

        // Only after a restore is the superclass asked for a view, and inflating the hub pager
        // layout covers every case where it gives none.
        if (savedInstance != null)
            view = super.onCreateView(inflater, container, savedInstance);

        if (view == null) {
            view = inflater.inflate(R.layout.baseview_hubs_view_pager, container, false);
        }

        viewL = view;
        mContext = view.getContext();
        showingDialog = false;

        // The indicator starts with a single dot; updateUi later hides or shows the whole row by
        // page count.
        LinearLayout indicatorLayout = (LinearLayout) view.findViewById(R.id.indicatorLayout);
        indicator = new PagerIndicatorController(indicatorLayout);

        indicator.setDots(1);

        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(NUM_ITEMS - 1); // Keep all pages in memory

        // Update adapter
        AppDetails.homeScreenFragment = this;
        AppDetails.pagerAdatper = buildAdapter();
        pager.setAdapter(AppDetails.pagerAdatper);

        // Measured width is 0 until the first layout pass, so fitting waits for a positive width
        // and then removes the listener, which fits the grid once per created view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                @SuppressWarnings("deprecation") float fragmentWidth = getView().getMeasuredWidth();
                if (fragmentWidth > 0 && created) {
                    fitItemsPerPage(fragmentWidth);
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // preLoad runs only when no hub controller exists yet; a kept controller is reused across
        // views.
        if (AppDetails.hubsController == null) {
            preLoad();
        }

        // When libraries need refreshing, the spinner is shown here. Other code can hide it
        // through hideSpinner, and CategoryLoader also hides it when it finishes.
        if (AppDetails.evrelioController != null && AppDetails.evrelioController.needsRefresh()) {
            AppDetails.evrelioController.refreshLibrariesAsync();
            Log.i("DISSUECONTROLLER", "TASK LAUNCHED");
            spinner = (ProgressBar) view.findViewById(R.id.progressSpinner);
            spinner.setVisibility(View.VISIBLE);
        }

        // Set last, so a layout pass during onCreateView cannot fit before the adapter exists.
        created = true;
        return view;
    }

    /**
     * Relies on viewL, so it must run after onCreateView has stored the view.
     */
    public void preLoad() {
        // load hub
        Log.e("Preload called", "Preload called");
        // A hubs code that is null, empty or a single space means there is no hub to load, so
        // nothing is created or shown.
        if (AppDetails.hubsCode == null || AppDetails.hubsCode.equalsIgnoreCase("") || AppDetails.hubsCode.equalsIgnoreCase(" ")) {
            return;
        }

        // The controller is created once and kept in AppDetails; loadNewProfile is what replaces
        // it.
        if (AppDetails.hubsController == null) {
            AppDetails.hubsController = new HubsController("http://hub.magazine-platform.example/", AppDetails.hubsCode);
        }


        // Loads only when nothing is cached or a web reload was requested. The flag is cleared
        // first so a later call does not reload again.
        if (AppDetails.hubsController.count() == 0 || AppDetails.reloadFromWeb) {
            AppDetails.reloadFromWeb = false;
            spinner = (ProgressBar) viewL.findViewById(R.id.progressSpinner);
            network = viewL.findViewById(R.id.networkPanel);

            // The retry button refreshes libraries when a controller exists and then reloads the
            // hub, which hides the network panel again.
            retry = (Button) viewL.findViewById(R.id.btnHomeRetry);
            if (retry != null) {
                retry.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Grab all the things and retry loading now
                        if (AppDetails.evrelioController != null) {
                            AppDetails.evrelioController.refreshLibrariesAsync();
                        }

                        loadHub();
                    }
                });
            }

            loadHub();
        }
    }

    /**
     * Unlike preLoad, it always replaces the controller for the new code, and it loads only once a
     * view has been stored. It does not wire the retry button.
     */
    public void loadNewProfile() {
        // load different hub after profile is changed
        if (AppDetails.hubsCode == null || AppDetails.hubsCode.equalsIgnoreCase("") || AppDetails.hubsCode.equalsIgnoreCase(" ")) {
            return;
        }

        // A new controller has not loaded anything yet, so the load below normally runs whenever
        // viewL is set.
        AppDetails.hubsController = new HubsController("http://hubs.magazine-platform.example/", AppDetails.hubsCode);

        if ((AppDetails.hubsController.count() == 0 || AppDetails.reloadFromWeb) && viewL != null) {
            AppDetails.reloadFromWeb = false;

            spinner = (ProgressBar) viewL.findViewById(R.id.progressSpinner);
            network = viewL.findViewById(R.id.networkPanel);

            loadHub();
        }
    }

    /**
     * Safe to call before preLoad or onCreateView have found the spinner.
     */
    public void hideSpinner() {
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the spinner, decides whether the app may load, then starts CategoryLoader or a
     * blocking retry dialog. It calls getView, so outside preview it needs a live view.
     */
    public void loadHub() {
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }

        if (network != null) {
            network.setVisibility(View.GONE);
        }

        shouldAppLoad = true;

        // Offline mode is fixed here and read later by CategoryLoader to choose the offline
        // loader; saving is disabled while offline.
        if (AppDetails.isNetworkAvailable() == false) { // Check for breakAppGrace if so

            AppDetails.loadOfflineApp = true;
            AppDetails.saveEnabled = false;

            // Check Shared Prefs
            if (!AppDetails.isAppPreview()) {
                // Preview apps skip the grace check and always load.
                SharedPreferences appPrefs = getView().getContext().getSharedPreferences("tdi." + "tdiapps1671".replace("://", "") + ".prefs", Context.MODE_PRIVATE);

                // Check Time
                long millisecondsPerDay = 86400000;
                // With no stored update time, lastUpdate is 0, so the difference is the whole
                // current epoch time and loading is blocked.
                long curTime = System.currentTimeMillis();
                long lastUpdate = appPrefs.getLong("last_update", 0);
                // Example: the default interval of 14 days allows 1,209,600,000 ms; a last update
                // 15 days ago gives a difference of 1,296,000,000 ms, which is larger, so the app
                // will not load.
                long millisecondsAllowed = millisecondsPerDay * appPrefs.getLong("update_interval", 14);

                long difference = curTime - lastUpdate;
                Log.d("App Check", "CurrentTime: " + curTime + "\nLast Update: " + lastUpdate + "\nGraceTime Allowed: " + millisecondsAllowed + "\nDifference: " + difference);

                if (difference > millisecondsAllowed) {
                    shouldAppLoad = false;
                }
            }
        } else { //we do have web
            // Being online resets the grace clock: the time is stored before the categories have
            // loaded, whatever their result.
            AppDetails.loadOfflineApp = false;
            AppDetails.saveEnabled = true;
            if (!AppDetails.isAppPreview()) {
                SharedPreferences appPrefs = getView().getContext().getSharedPreferences("tdi." + "tdiapps1671".replace("://", "") + ".prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefManager = appPrefs.edit();

                long curTime = System.currentTimeMillis();
                prefManager.putLong("last_update", curTime);
                prefManager.commit();
            }
        }

        // The else branch shows a non-cancelable dialog whose only button calls loadHub again, so
        // the user stays there until the network returns or the grace check passes.
        if (shouldAppLoad) {
            new CategoryLoader().execute();
        } else if (shouldAppLoad == false) {
            // Pop alert to connect
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getView().getContext());

            // Set Alert Text
            alertDialogBuilder.setTitle(R.string.sorry);
            alertDialogBuilder.setMessage("The app needs an internet connection to stay up to date!");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    loadHub();
                }
            });
            alertDialogBuilder.create().show();
        }
    }


    /**
     * Loads hub categories off the UI thread. The returned code picks the outcome: -2 asks to
     * retry, 0 and 1 refresh the adapters, and any other value only clears the spinner and splash.
     */
    private class CategoryLoader extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... param) {

            Log.e("ASYNC CAT LOADER", "ASYNC CAT LOADER STARTED");

            if (AppDetails.hubsCode == null || AppDetails.hubsCode.equalsIgnoreCase("") || AppDetails.hubsCode.equalsIgnoreCase(" ")) {
                // Returns 2 for a blank hubs code, which matches no case in onPostExecute, so only
                // the spinner, splash and rotation are handled.
                return 2; // No errors until actual error retrieving from server
            }

            // Result is not used; offline state was already decided in loadHub
            AppDetails.isNetworkAvailable();

            int errorResponse;

            // Uses the loadOfflineApp flag that loadHub set just before executing this task.
            if (!AppDetails.loadOfflineApp) {
                errorResponse = AppDetails.hubsController.loadCategoriesForPublication();
            } else {
                errorResponse = AppDetails.hubsController.loadCategoriesForOfflinePub();
            }

            return errorResponse;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Pauses rotation while loading; onPostExecute always resumes it, whatever the result.
         */
        @Override
        protected void onPreExecute() {
            AppDetails.baseViewController.pauseRotate();
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // The dialog below is built on the activity held in AppDetails, not on this fragment's
            // context.
            AppDetails.baseViewController.setPanelTextColor();
            switch (result) {
                // No content from the server: Retry calls loadHub again, and Cancel closes the
                // dialog, also opening the app form in preview.
                case -2:

                    // Setup the alert dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppDetails.baseViewController);

                    // Set Alert Text
                    alertDialogBuilder.setTitle(R.string.oops);
                    alertDialogBuilder.setMessage(R.string.no_server_content);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            loadHub();
                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (AppDetails.isAppPreview()) {
                                AppDetails.baseViewController.showAppForm();
                            }
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                // Cases 0 and 1 both rebind every adapter that exists so the new categories appear
                // in the pager and side panels.
                case 0:
                    pager.getAdapter().notifyDataSetChanged();
                    if (AppDetails.sidePanelAdapter != null) {
                        AppDetails.sidePanelAdapter.notifyDataSetChanged();
                    }
                    if (AppDetails.hubsFragmentAdapter != null) {
                        AppDetails.hubsFragmentAdapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    pager.getAdapter().notifyDataSetChanged();
                    if (AppDetails.sidePanelAdapter != null) {
                        AppDetails.sidePanelAdapter.notifyDataSetChanged();
                    }
                    if (AppDetails.hubsFragmentAdapter != null) {
                        AppDetails.hubsFragmentAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            // The switch to hub article mode happens only when a spinner was found, whatever the
            // result code.
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
                PreviewApp appInfoLD = PreviewApp.getInstance();
                if (appInfoLD.hideHSEnabled()) {
                    // Make sure we do not add a second instance of the hubsArticle fragment if it already exists
                    boolean fragmentPopped;
                    // The article fragment is kept in AppDetails and reused, so switching modes
                    // does not build a second instance.
                    if (AppDetails.hubsArticleFragment == null) {
                        AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
                    }

                    // With flag 0, popping stops at the "hubs" entry and keeps it. It returns false
                    // too when that entry is already on top, so isAdded is checked as well.
                    fragmentPopped = AppDetails.baseViewController.getSupportFragmentManager()
                            .popBackStackImmediate("hubs", 0);
                    if (!fragmentPopped && !AppDetails.hubsArticleFragment.isAdded()) { //fragment not in back stack, create it.
                        FragmentTransaction ft = AppDetails.baseViewController.getSupportFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment, "hubs");
                        ft.addToBackStack("hubs");
                        ft.commit();
                    }
                    AppDetails.baseViewController.hideHomeScreen();
                    AppDetails.hubsArticleFragment.switchToHubMode(AppDetails.firstCat);
                    AppDetails.hubsArticleFragment.setCategoryForScroll(AppDetails.firstCat);
                }
            }

            Log.i("Splash change", "changing from pager");

            // Hiding the splash and resuming rotation happen for every result, including the retry
            // dialog case.
            AppDetails.baseViewController.hideSplashScreen();
            AppDetails.baseViewController.continueRotate();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("PagerFragment", "OnViewCreated");
        // Do displays
        if (!AppDetails.isAppPreview()) {
            // The profile chooser button is only shown in preview apps.
            View btn = view.findViewById(R.id.chooserButton);
            btn.setVisibility(View.GONE);
        }

        // The background view must be assigned before updateBackground, which does nothing while
        // it is null.
        hsBkgd = (HubsWebImageView) view.findViewById(R.id.homescreen_background);
        updateBackground();
    }

    /**
     * Without a landscape image URL the image is cleared. Otherwise the local file for the current
     * orientation is decoded if it exists or polled for if not, then either local file is used,
     * landscape first, and with neither the background becomes a colour.
     */
    public void updateBackground() {
        if (hsBkgd != null) {
            PreviewApp appInfo = PreviewApp.getInstance();
            hsBkgd.setVisibility(View.VISIBLE);
            //apply landscape check here!
            if (appInfo.getHSLSImgURL() != null) {
                // Landscape with a local landscape path: the file is decoded now, or watched for
                // if it has not been saved yet.
                if (AppDetails.landscape && appInfo.getHSLSImgLCL() != null && !appInfo.getHSLSImgLCL().equalsIgnoreCase("")) {
                    File img = new File(appInfo.getHSLSImgLCL());
                    if (img.exists()) {
                        String filePath = appInfo.getHSLSImgLCL();
                        lastSentImage = filePath;
                        BackgroundSetter bgSet = new BackgroundSetter();
                        bgSet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filePath});
                    } else {
                        // Starts polling for this path, which resets the count and replaces any
                        // earlier Handler.
                        recheckBackgroundImage(appInfo.getHSLSImgLCL());
                    }
                } else if (!AppDetails.landscape && appInfo.getHSPTImgLCL() != null && !appInfo.getHSPTImgLCL().equalsIgnoreCase("")) {
                    File img = new File(appInfo.getHSPTImgLCL());
                    if (img.exists()) {
                        String filePath = appInfo.getHSPTImgLCL();
                        lastSentImage = filePath;
                        BackgroundSetter bgSet = new BackgroundSetter();
                        bgSet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filePath});
                    } else {
                        recheckBackgroundImage(appInfo.getHSPTImgLCL());
                    }
                } else if (appInfo.getHSLSImgLCL() != null && !appInfo.getHSLSImgLCL().equalsIgnoreCase("")) {
                    // Fallback when the current orientation has no local path: the landscape file
                    // is used without an existence check, and BackgroundSetter draws nothing if it
                    // is missing.
                    String filePath = appInfo.getHSLSImgLCL();
                    lastSentImage = filePath;
                    BackgroundSetter bgSet = new BackgroundSetter();
                    bgSet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filePath});
                } else if (appInfo.getHSPTImgLCL() != null && !appInfo.getHSPTImgLCL().equalsIgnoreCase("")) {
                    String filePath = appInfo.getHSPTImgLCL();
                    lastSentImage = filePath;
                    BackgroundSetter bgSet = new BackgroundSetter();
                    bgSet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filePath});
                } else if ((appInfo.getHSLSImgLCL() == null || appInfo.getHSLSImgLCL().equalsIgnoreCase("")) && (appInfo.getHSPTImgLCL() == null || appInfo.getHSPTImgLCL().equalsIgnoreCase(""))) {
                    // Reached only when both local paths are blank, so the background falls back
                    // to the hub colour.
                    AppDetails.clearBackgroundToColor(appInfo.getHSBkgColor());
                }
            } else {
                // Resource id 0 clears the current image.
                hsBkgd.setImageResource(0);
            }
        }
    }

    /**
     * Decodes a local image on the thread pool and draws it on the UI thread, but only if it is
     * still the latest request.
     */
    private class BackgroundSetter extends AsyncTask<String, String, Bitmap> {
        private String lastUrl;

        @Override
        protected Bitmap doInBackground(String... param) {
            String url = param[0];

            // A blank path returns null without recording lastUrl, so nothing is drawn.
            if (url == null || url.equalsIgnoreCase("")) {
                return null;
            } else {
                lastUrl = url;
            }

            File imgFile = new File(url);

            // A missing file also yields null; the image is left as it was.
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(url);
                return myBitmap;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Bitmap result) {

            // The comparison is by reference. It matches because updateBackground passes the same
            // String object that it stores in lastSentImage, so a request replaced by a newer call
            // is dropped.
            if (result != null && lastUrl == lastSentImage) {
                hsBkgd.setImageBitmap(result);
            }
        }
    }

    /**
     * Runs the first check at once on the calling thread; later checks are posted to the new
     * Handler.
     */
    private void recheckBackgroundImage(String path) {
        backgroundPath = path;
        backgroundCount = 0;
        mHandler = new Handler();
        backgroundchecker.run();
    }

    /**
     * Reads display metrics from AppDetails.appContext and returns 0 while that is unset, which in
     * turn makes fitItemsPerPage compute 0 tiles per row.
     */
    public static float pixelsToDp(Context context, float pixels) {
        float result = 0;

        if (AppDetails.appContext == null) {
            result = 0;
        } else {
            DisplayMetrics metrics = AppDetails.appContext.getResources().getDisplayMetrics();
            // Divides by xdpi / 160, the physical horizontal density, and rounds to a whole
            // number: 200 px at xdpi 480 gives 200 / 3 ≈ 66.7, rounded to 67.
            result = pixels / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
            result = Math.round(result);
        }

        return result;
    }

    /**
     * Uses the child fragment manager, so the page fragments belong to this fragment and are torn
     * down with it.
     */
    private ViewPagerAdapter buildAdapter() {
        return new ViewPagerAdapter(getChildFragmentManager());
    }
}
