/*
 * Displays a sectioned list of article tiles backed by one of two shared adapters held in
 * AppDetails, chosen by the flipbookMode flag. The flag is saved with the instance state and read
 * back in onCreateView, so onViewCreated can attach the matching adapter. A scroll to a category
 * requested before the list view exists is stored and replayed at the end of onViewCreated.
 * loadArticle picks an external-link viewer or the in-app reader by content type and shows it with
 * a fragment transaction. On phones the expand button toggles the side panel, and its image is
 * polled from a local file until it appears.
 */
package com.evrelio.familyfictionmagazine.hubs.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.HubsArticle;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;
import com.evrelio.familyfictionmagazine.hubs.HubsCategoryInterface;
import com.evrelio.familyfictionmagazine.hubs.HubsController;
import com.evrelio.familyfictionmagazine.tdi.ui.TdiHubsListView;
import com.evrelio.familyfictionmagazine.tdi.ui.TdiSectionedArrayAdapter;

import java.io.File;

/**
 * Shows the article grid in one of two modes. Hub mode uses AppDetails.articleGridAdapter and
 * flipbook mode uses AppDetails.evrelioGridAdapter. Both adapters live in shared static fields, so
 * a recreated fragment reuses them.
 */
public class HubsArticleViewFragment extends Fragment {

    /**
     * Taken from the inflated view in onCreateView. When it is still null, switchToHubMode falls
     * back to the application context, while switchToEvrelioMode attaches nothing.
     */
    private Context mContext;

    /**
     * Null until onViewCreated runs. hasLoaded and switchToHubMode use that to tell whether the
     * list exists yet.
     */
    private TdiHubsListView mGridView;

    /**
     * Category to scroll to once the list exists, set by setCategoryForScroll or by
     * switchToHubMode before the view is created. onViewCreated reads it and never clears it, so
     * every later onViewCreated scrolls to it again.
     */
    private HubsCategory scrollToWhenLoaded;

    public void setCategoryForScroll(HubsCategory cat){
        scrollToWhenLoaded = cat;
    }

    /**
     * Goes straight to scrollToCategory, so the list view and the adapter for the current mode
     * must already exist.
     */
    public void scrollToCatFromHomeScreen(HubsCategory cat) {

        scrollToCategory(cat);

    }


    /**
     * True only after onViewCreated has found the list view and an adapter has been attached.
     * onConfigurationChanged checks it before rebuilding rows.
     */
    public Boolean hasLoaded() {
        if (mGridView != null && mGridView.getAdapter() != null){
            return true;
        }
        return false;
    }

    public HubsWebViewArticleReader articleViewer;

    public HubsExternalLinkWebView externalArticleViewer;

    public Button backButton;

    public ImageView expandButton;

    public String hubid;

    /**
     * Only flipbookMode is saved. onCreateView restores it before onViewCreated decides which
     * adapter to attach.
     */
    public void onSaveInstanceState(Bundle outState){
        outState.putBoolean("flipbookmode", this.flipbookMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * false means hub mode with articleGridAdapter and true means flipbook mode with
     * evrelioGridAdapter; hubMode returns its negation.
     */
    public Boolean flipbookMode = false;

    /**
     * Attaches the shared hub adapter, creating it on first use, and calls notifyDataSetChanged so
     * the rows are built again. If the list does not exist yet, the category is stored for
     * onViewCreated instead, so a null argument at that point overwrites any stored category.
     */
    public void switchToHubMode(HubsCategory category){
        flipbookMode = false;
        if (mGridView != null){
            if (mContext == null)
                mContext = AppDetails.appContext;

            if (AppDetails.articleGridAdapter == null)
                AppDetails.articleGridAdapter = new HubsSectionedArrayAdapter(mContext);

            mGridView.setAdapter(AppDetails.articleGridAdapter);
            AppDetails.articleGridAdapter.notifyDataSetChanged();

            if (category != null) {
                scrollToCategory(category);
            }
            else{
                Log.d("Hub Fragment", "Switched mode without scrolling");
            }
        }
        else{
            scrollToWhenLoaded = category;
        }
    }

    /**
     * The flag is set even when mContext is null and nothing gets attached, so a later first-time
     * onViewCreated still picks the flipbook adapter.
     */
    public void switchToEvrelioMode(){
        flipbookMode = true;
        if (mContext != null) {
            if (AppDetails.evrelioGridAdapter == null)
                AppDetails.evrelioGridAdapter = new TdiSectionedArrayAdapter(mContext);

            mGridView.setAdapter(AppDetails.evrelioGridAdapter);
            AppDetails.evrelioGridAdapter.notifyDataSetChanged();
        }
    }

    public Boolean hubMode(){
        return !flipbookMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The controller is shared through AppDetails, so it is built only once, using whatever
        // hubid was set on this fragment before it was added.
        if (AppDetails.hubsController == null) {
            AppDetails.hubsController = new HubsController("http://hub.publisher.example/", hubid);
        }

        final FragmentManager fragmentManager = AppDetails.baseViewController.getSupportFragmentManager();
        // On recreation the reader is looked up by the tag loadArticle gives it, so an existing
        // reader is reused instead of a second one being added.
        if (savedInstanceState != null) {
            articleViewer = (HubsWebViewArticleReader) fragmentManager.findFragmentByTag("articleViewer");
            if (articleViewer == null) articleViewer = new HubsWebViewArticleReader();
            Log.e("test", savedInstanceState.toString());
            super.onCreateView(inflater, container, savedInstanceState);

            // Restored here because onViewCreated, which runs next, branches on this flag.
            flipbookMode = savedInstanceState.getBoolean("flipbookmode");

        }
        View view = inflater.inflate(R.layout.hubs_article_list, container, false);
        if (view == null)
        {
            view = inflater.inflate(R.layout.hubs_article_list, container, false);
        }

        // Adapters created later with mContext therefore get the activity's context rather than
        // the application context.
        mContext = view.getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Closes any visible article viewer when AppDetails.showWebView is set, then asks the adapter
     * for the current mode for the first row of the category. The selection is posted to the list
     * rather than set at once. Afterwards it closes the sliding pane and records menu_view as the
     * current screen name.
     */
    public void scrollToCategory(HubsCategoryInterface hubsCategoryInterface) {

        if(AppDetails.showWebView){
            if(AppDetails.hubsArticleFragment.articleViewer!=null && AppDetails.hubsArticleFragment.articleViewer.isVisible() ){
                AppDetails.hubsArticleFragment.articleViewer.close();
            }else if(AppDetails.hubsArticleFragment.externalArticleViewer!=null && AppDetails.hubsArticleFragment.externalArticleViewer.isVisible()){
                AppDetails.hubsArticleFragment.externalArticleViewer.close();
            }

        }

        // Both branches overwrite this. Whatever firstIndexForCategory returns, including for a
        // category it lacks, is passed straight to setSelection.
        int index = -1;
        if (!flipbookMode) {

            index = AppDetails.articleGridAdapter.firstIndexForCategory(hubsCategoryInterface);

        }else{
            index = AppDetails.evrelioGridAdapter.firstIndexForCategory(hubsCategoryInterface);
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final int position = index;
        mGridView.post(new Runnable() {

            public void run() {
                mGridView.setSelection(position);

            }
        });
        AppDetails.baseViewController.sliding_pane_layout.closePane();

        AppDetails.googleScreen = "menu_view";

    }

    /**
     * The main activity handles rotation itself, so the rows are made anew (cells per row, row
     * layout) for the new orientation once its device flags follow.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hasLoaded()) {
            mGridView.post(new Runnable() {
                public void run() {
                    // Read before the adapter is reattached and set again afterwards, so the list
                    // keeps the same position index. switchToHubMode gets null so that it does not
                    // also scroll to a category.
                    int first = mGridView.getFirstVisiblePosition();
                    if (flipbookMode) {
                        switchToEvrelioMode();
                    } else {
                        switchToHubMode(null);
                    }
                    mGridView.setSelection(first);
                }
            });
        }
    }

    private int mInterval = 2000; // retry delay in milliseconds
    /**
     * Created by recheckExpandImage. run only reposts itself while this is non-null, so setting it
     * to null ends the loop.
     */
    private Handler eHandler;
    /**
     * Counts runs of expandchecker and is never reset. With maxCount 15, only the first 14 runs
     * check the file; at a 2000 ms delay the last check comes about 26 seconds after the first.
     * Runs after that keep reposting while eHandler is set, without checking.
     */
    private int expandCount = 0;
    private int maxCount = 15;
    // Polls until the expand image is available locally, then shows it
    Runnable expandchecker = new Runnable() {
        @Override
        public void run() {
            expandCount++;
            if(expandCount<maxCount){
                PreviewApp appInfo = PreviewApp.getInstance();
                // A null or empty local path counts as not ready yet, and the run falls through to
                // repost.
                if (appInfo.getSPXImageLCL()!=null && !appInfo.getSPXImageLCL().equalsIgnoreCase("")) {

                    File f = new File(appInfo.getSPXImageLCL());
                    if(f.exists()) {
                        ImageView img = (ImageView) getActivity().findViewById(R.id.expand_button);

                        Uri headerImgUri = Uri.parse(appInfo.getSPXImageLCL());
                        if (img != null) {
                            img.setImageURI(headerImgUri);
                        }

                        // Image found: the queued repost is removed and eHandler is cleared, which
                        // stops the loop.
                        if(eHandler!=null){
                            eHandler.removeCallbacks(expandchecker);
                        }
                        eHandler = null;
                        return;
                    }
                }
            }
            if(eHandler!=null){
                eHandler.postDelayed(expandchecker, mInterval);
            }
        }
    };

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. The first check runs at once rather than after mInterval.
     */
    public void recheckExpandImage(){
        eHandler = new Handler();
        expandchecker.run();
    }

    /**
     * Stops the polling, which would otherwise look up the expand button of an activity that is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (eHandler != null) {
            eHandler.removeCallbacks(expandchecker);
        }
        eHandler = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this instance before anything else, because scrollToCategory and updateUi
        // reach the viewers and views through AppDetails.hubsArticleFragment.
        AppDetails.hubsArticleFragment = this;
        // The expand button belongs to the activity layout, not to this fragment's view, so it is
        // found through getActivity().
        expandButton = (ImageView)getActivity().findViewById(R.id.expand_button);

        // Only phones show the expand button. If the local image file is not there yet, polling
        // starts.
        if (!AppDetails.isTablet && !AppDetails.is7inchTablet) {
            expandButton.setVisibility(View.VISIBLE);
            expandButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                AppDetails.baseViewController.togglePanel();
                }
            });
            PreviewApp appInfo = PreviewApp.getInstance();
            String expandPath = appInfo.getSPXImageLCL();

            if(expandPath != null && new File(expandPath).exists()) {
                expandButton.setImageURI(Uri.parse(expandPath));
            }else{
                recheckExpandImage();
            }
        }else{
            expandButton.setVisibility(View.INVISIBLE);
        }


        mGridView = (TdiHubsListView) view.findViewById(R.id.hubs_article_grid);

        mGridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        ViewGroup.LayoutParams layoutParams = mGridView.getLayoutParams();
        mGridView.measure(layoutParams.width, layoutParams.height);
        // Tile height is half of the list width less 5 pixels; for example, a width of 1085 gives
        // 540. Before the first layout getWidth returns 0, giving (0-5)/2 = -2 in integer
        // division. The check below rejects that, so the earlier AppDetails.gridLayoutTileHeight
        // is kept.
        int gridheight = mGridView.getWidth()-5;

        gridheight = gridheight/2;

        // Hands the activity's loading spinner to the hub adapter if it already exists, before the
        // mode branches below set it again.
        if (AppDetails.articleGridAdapter != null)
            AppDetails.articleGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);

        if (gridheight > 1)
        AppDetails.gridLayoutTileHeight = gridheight;

        // On a restore, adapters normally already exist in AppDetails, so the one matching the
        // restored flipbookMode is reattached; the hub one is made anew if the process was ended.
        if (savedInstanceState != null) {

            if (!flipbookMode) {

                if (AppDetails.articleGridAdapter == null) AppDetails.articleGridAdapter = new HubsSectionedArrayAdapter(mContext);

                AppDetails.articleGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.articleGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);
                // A restore in hub mode also rebinds AppDetails.backgroundImage to the view in the
                // new activity.
                AppDetails.backgroundImage = (HubsWebImageView)getActivity().findViewById(R.id.backgroundImage);
                AppDetails.articleGridAdapter.notifyDataSetChanged();
                mGridView.setAdapter(AppDetails.articleGridAdapter);

            }else{

                if (AppDetails.evrelioGridAdapter == null) AppDetails.evrelioGridAdapter = new TdiSectionedArrayAdapter(mContext);

                mGridView.setAdapter(AppDetails.evrelioGridAdapter);
                AppDetails.evrelioGridAdapter.notifyDataSetChanged();
                AppDetails.evrelioGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.evrelioGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);

            }

        }else {

            // flipbookMode can already be true here if switchToEvrelioMode ran before the view
            // existed.
            if (flipbookMode) {

                if (AppDetails.evrelioGridAdapter == null)
                AppDetails.evrelioGridAdapter = new TdiSectionedArrayAdapter(mContext);

                mGridView.setAdapter(AppDetails.evrelioGridAdapter);
                AppDetails.evrelioGridAdapter.notifyDataSetChanged();
                AppDetails.evrelioGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.evrelioGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);

            }else {

                if (AppDetails.articleGridAdapter == null)
                AppDetails.articleGridAdapter = new HubsSectionedArrayAdapter(mContext);

                mGridView.setAdapter(AppDetails.articleGridAdapter);
                AppDetails.articleGridAdapter.notifyDataSetChanged();
                AppDetails.articleGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.articleGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);

            }

        }

        // Runs after an adapter is attached, so firstIndexForCategory is asked of the adapter the
        // list now shows.
        if (scrollToWhenLoaded  != null){
            scrollToCategory(scrollToWhenLoaded);
        }
    }

    private Boolean isCached(String path){

        // getFileStreamPath resolves the name inside the app's private files directory, so the
        // path must be a plain file name.
        File file = AppDetails.appContext.getFileStreamPath(path);

        if(file.exists()) {
            return true;
        } else {
            return false;
        }

    }

    public void loadArticle(HubsArticle article){

        // The cache file name is categoryId, an underscore and article_id; for example, category 7
        // and article 42 give 7_42. The article opens if the network is up or that file exists,
        // and otherwise a toast is shown.
        String articlePath = article.categoryId + "_" + article.article_id;
        Boolean isCached = isCached(articlePath);

        if (AppDetails.isNetworkAvailable() || isCached) {

            // Content types email, articles, youtube, vimeo, slideshare and google-alerts, matched
            // case-insensitively, open in the in-app reader. Any other type opens in the
            // external-link viewer.
            HubsCategory c = AppDetails.hubsController.getCategoryWithId(article.categoryId);

            //external link
            if (!(article.contentType.equalsIgnoreCase("email") || article.contentType.equalsIgnoreCase("articles")
                    || article.contentType.equalsIgnoreCase("youtube") || article.contentType.equalsIgnoreCase("vimeo")
                    || article.contentType.equalsIgnoreCase("slideshare") || article.contentType.equalsIgnoreCase("google-alerts"))) {

                if (externalArticleViewer == null) externalArticleViewer = new HubsExternalLinkWebView();

                FragmentManager fragmentManager = AppDetails.baseViewController.getSupportFragmentManager();
                // Pending transactions run first so that isAdded reflects any earlier add, and the
                // same viewer is not added twice.
                fragmentManager.executePendingTransactions();

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_left, R.animator.slide_out_right);
                if (!externalArticleViewer.isAdded()) {
                    // The external viewer goes into baseView and, unlike the reader below, is not
                    // put on the back stack.
                    ft.add(R.id.baseView, externalArticleViewer, "ext_article_view");
                } else {
                    ft.show(externalArticleViewer);
                }

                ft.commit();

                // commit is asynchronous, so the viewer is given the article before the
                // transaction has run.
                externalArticleViewer.loadArticle(article, c);

                //article internal link
            } else {

                if (articleViewer == null)
                    articleViewer = new HubsWebViewArticleReader();

                FragmentManager fragmentManager = AppDetails.baseViewController.getSupportFragmentManager();
                fragmentManager.executePendingTransactions();
                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.setCustomAnimations(R.animator.slide_from_bottom, R.animator.slide_from_top, R.animator.slide_from_bottom, R.animator.slide_from_top);

                if (!articleViewer.isAdded()) {
                    // Added to the sliding panel under the tag that onCreateView looks up on
                    // recreation.
                    ft.add(AppDetails.baseViewController.slidingPanel.getId(), articleViewer, "articleViewer");
                } else {
                    ft.show(articleViewer);
                }

                // The back stack entry lets the back key undo the add or show.
                ft.addToBackStack("article_view");

                ft.commit();

                articleViewer.loadArticle(article, c, true);

            }

        }else{
            AppDetails.writeToast("We need internet to load this article!");
            if (!isCached)
                Log.i("Article", "Article was not cached");
        }

    }

    /**
     * Applies PreviewApp colours to the list, the header container and the gray line, then sets
     * the expand image. Any exception, such as a border colour string that Color.parseColor
     * rejects, is printed and skips the remaining steps.
     */
    public void updateUi(){

        View view = AppDetails.hubsArticleFragment.getView();

        try{
            PreviewApp appInfo = PreviewApp.getInstance();

            mGridView.setBackgroundColor(appInfo.getMVBkgdCol());
            getView().findViewById(R.id.container).setBackgroundColor(appInfo.getMVHdrCol());

            getView().findViewById(R.id.grayLine).setBackgroundColor(Color.parseColor(appInfo.getMVBrdrCol()));


            ImageView expand = (ImageView)view.findViewById(R.id.expand_button);
            String expand_url = appInfo.getSPXImageLCL();
            // A null or empty path leaves the current image in place.
            if (expand != null && expand_url != null && !expand_url.equalsIgnoreCase("")) {

                Uri expandUri = Uri.parse(expand_url);
                expand.setImageURI(expandUri);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
