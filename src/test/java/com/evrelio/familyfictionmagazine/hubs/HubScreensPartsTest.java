package com.evrelio.familyfictionmagazine.hubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.content.AdQueue;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.SimpleDiskCache;
import com.evrelio.familyfictionmagazine.fragments.IconView;
import com.evrelio.familyfictionmagazine.helper.HTML5WebView;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsArticlesAdapter;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsWebImageView;
import com.evrelio.familyfictionmagazine.hubs.ui.NonScrollableGridView;
import com.evrelio.familyfictionmagazine.tdi.ui.TdiHubsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * The hub screens' views, layouts, image cache and ad queue, in the types their code casts them
 * to.
 */
@RunWith(AppTestRunner.class)
public class HubScreensPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    @Test
    public void homeScreenLayoutsHoldTheViewsTheirCodeCasts() {
        View pager = inflate(R.layout.baseview_hubs_view_pager);
        assertTrue(pager.findViewById(R.id.homescreen_background) instanceof HubsWebImageView);
        assertTrue(pager.findViewById(R.id.pager) instanceof ViewPager);
        assertTrue(pager.findViewById(R.id.indicatorLayout) instanceof LinearLayout);
        assertTrue(pager.findViewById(R.id.progressSpinner) instanceof ProgressBar);
        assertNotNull(pager.findViewById(R.id.networkPanel));
        assertTrue(pager.findViewById(R.id.btnHomeRetry) instanceof Button);
        assertNotNull(pager.findViewById(R.id.chooserButton));

        View page = inflate(R.layout.baseview_hubs_pager_grid_frag);
        GridView grid = (GridView) page.findViewById(R.id.pager_grid_view);
        assertTrue(grid.getLayoutParams() instanceof RelativeLayout.LayoutParams);

        View cell = inflate(R.layout.baseview_hubs_pager_grid_cell);
        IconView icon = (IconView) cell.findViewById(R.id.homescreen_cell_image);
        assertFalse(icon.isFocusable());
        assertTrue(cell.findViewById(R.id.homescreen_cell_title) instanceof TextView);
        assertTrue(cell.findViewById(R.id.letterIcon) instanceof TextView);

        View dot = inflate(R.layout.pageindicator);
        assertTrue(dot.findViewById(R.id.indicatorFrame) instanceof FrameLayout);
        assertTrue(dot.findViewById(R.id.dot_image) instanceof ImageView);

        View row = inflate(R.layout.sidepanel_row);
        assertTrue(row.findViewById(R.id.menuListTitle) instanceof TextView);
        assertTrue(row.findViewById(R.id.menuListImage) instanceof android.webkit.WebView);
        assertTrue(row.findViewById(R.id.textIcon) instanceof TextView);

        assertTrue(context.getResources().getDrawable(R.drawable.circle) instanceof GradientDrawable);
    }

    @Test
    public void articleListLayoutsHoldTheViewsTheirCodeCasts() {
        View list = inflate(R.layout.hubs_article_list);
        assertTrue(list.findViewById(R.id.hubs_article_grid) instanceof TdiHubsListView);
        assertTrue(list.findViewById(R.id.articleLoadingSpinner) instanceof ProgressBar);
        assertTrue(list.findViewById(R.id.expand_button) instanceof ImageView);
        assertNotNull(list.findViewById(R.id.container));
        assertNotNull(list.findViewById(R.id.grayLine));

        for (int layout : new int[] {R.layout.hubs_article_list_row,
                R.layout.hubs_article_list_row_tab, R.layout.hubs_article_list_row_tab_seven}) {
            View row = inflate(layout);
            assertTrue(row.findViewById(R.id.articleGrid) instanceof NonScrollableGridView);
            assertTrue(row.findViewById(R.id.hub_more_loader) instanceof ProgressBar);
            assertTrue(row.findViewById(R.id.noArticlesText) instanceof TextView);
            assertTrue(row.findViewById(R.id.categoryLabel) instanceof TextView);
            assertTrue(row.findViewById(R.id.btnMore) instanceof Button);
            assertTrue(row.findViewById(R.id.typeHeader) instanceof TextView);
            View feature = row.findViewById(R.id.featuredcell);
            assertTrue(feature.findViewById(R.id.featured_title) instanceof TextView);
            assertTrue(feature.findViewById(R.id.featured_text) instanceof TextView);
            assertTrue(feature.findViewById(R.id.featured_image) instanceof HubsWebImageView);
            assertTrue(feature.findViewById(R.id.featured_button) instanceof Button);
            assertNotNull(feature.findViewById(R.id.catColorlayout));
        }
        assertTrue(inflate(R.layout.hubs_article_list_row_tab).findViewById(R.id.featured_cat_title)
                instanceof TextView);
    }

    @Test
    public void everyArticleCellHasAShapeBackgroundAndItsViews() {
        int[][] cells = {
            {R.layout.hubscell_general, R.id.general_image_line, R.id.general_article_title, R.id.general_article_url, R.id.general_article_image},
            {R.layout.hubscell_general_noimage, R.id.general_noimage_image_line, R.id.general_noimage_article_title, R.id.general_noimage_summary, R.id.general_noimage_article_url, R.id.general_noimage_header},
            {R.layout.hubscell_flipbook, R.id.flipbook_image_line, R.id.flipbook_article_title, R.id.flipbook_article_url, R.id.flipbook_article_image},
            {R.layout.hubscell_trending, R.id.trend_image_line, R.id.trend_article_title, R.id.trend_article_url, R.id.trend_article_image},
            {R.layout.hubscell_twitter_with_image, R.id.twitter_image_line, R.id.twitter_article_date, R.id.twitter_summary, R.id.twitter_with_image_imageview},
            {R.layout.hubscell_twitter, R.id.twitter_image_line, R.id.twitter_article_date, R.id.twitter_summary, R.id.twitter_header},
            {R.layout.hubscell_facebook_with_image, R.id.facebook_with_image_image_line, R.id.facebook_with_image_article_title, R.id.facebook_with_image_article_image, R.id.cal},
            {R.layout.hubscell_facebook, R.id.facebook_noimage_article_title, R.id.facebook_noimage_image_line, R.id.facebook_noimage_summary, R.id.facebook_noimage_article_url, R.id.facebook_noimage_header, R.id.cal},
            {R.layout.hubscell_vimeo, R.id.vimeo_image_line, R.id.vimeo_article_title, R.id.vimeo_article_image},
            {R.layout.hubscell_flickr, R.id.flickr_image_line, R.id.flickr_article_title, R.id.flickr_article_image},
            {R.layout.hubscell_instagram, R.id.instagram_image_line, R.id.instagram_article_url, R.id.instagram_article_image},
            {R.layout.hubscell_tumblr, R.id.tumblr_image_line, R.id.tumblr_article_url, R.id.tumblr_article_image},
            {R.layout.hubscell_youtube, R.id.youtube_image_line, R.id.youtube_article_title, R.id.youtube_article_image},
            {R.layout.hubscell_slideshare, R.id.slideshare_image_line, R.id.slideshare_article_title, R.id.slideshare_article_image},
            {R.layout.hubscell_googleplus, R.id.google_without_image_summary, R.id.google_without_image_article_date, R.id.google_article_image},
            {R.layout.hubscell_googleplus_without_image, R.id.google_without_image_summary, R.id.google_without_image_header, R.id.google_without_image_article_date},
            {R.layout.hubscell_alerts, R.id.alert_image_line, R.id.alert_article_title, R.id.alert_article_url, R.id.alert_article_image},
            {R.layout.hubscell_alerts_noimage, R.id.alert_noimage_image_line, R.id.alert_noimage_article_title, R.id.alert_noimage_article_url, R.id.alert_noimage_summary, R.id.alert_noimage_header},
        };
        for (int[] cell : cells) {
            View view = inflate(cell[0]);
            String name = context.getResources().getResourceEntryName(cell[0]);
            assertTrue(name, view.getBackground() instanceof GradientDrawable);
            for (int i = 1; i < cell.length; i++) {
                View v = view.findViewById(cell[i]);
                String id = name + "/" + context.getResources().getResourceEntryName(cell[i]);
                assertNotNull(id, v);
                if (id.endsWith("_line")) {
                    assertTrue(id, v instanceof LinearLayout);
                } else if (id.endsWith("_image") || id.endsWith("_imageview")) {
                    assertTrue(id, v instanceof HubsWebImageView);
                } else if (cell[i] == R.id.cal) {
                    assertTrue(id, v instanceof ImageView);
                } else {
                    assertTrue(id, v instanceof TextView);
                }
            }
        }
        assertTrue(inflate(R.layout.hubscell_alerts).findViewById(R.id.dateBar).getBackground()
                instanceof GradientDrawable);
    }

    @Test
    public void readerLayoutHoldsTheViewsOfBothViewers() {
        View view = inflate(R.layout.hubs_webview);
        assertTrue(view.findViewById(R.id.hubs_webview_webview) instanceof HTML5WebView);
        assertTrue(view.findViewById(R.id.hubs_article_list) instanceof RelativeLayout);
        assertNotNull(view.findViewById(R.id.hubs_container));
        assertNotNull(view.findViewById(R.id.hubs_webview_grayLine));
        assertTrue(view.findViewById(R.id.webview_prog) instanceof ProgressBar);
        assertTrue(view.findViewById(R.id.web_pinner) instanceof ProgressBar);
        for (int id : new int[] {R.id.hubs_webview_expand_button, R.id.hubs_webview_share_button,
                R.id.hubs_webview_floating_button}) {
            assertTrue(view.findViewById(id) instanceof ImageView);
        }
        assertTrue(view.findViewById(R.id.hubs_webview_continue) instanceof Button);
        for (int id : new int[] {R.id.hubs_webview_continue_in, R.id.ad_title,
                R.id.hubs_webview_downArrow}) {
            assertTrue(view.findViewById(id) instanceof TextView);
        }
    }

    @Test
    public void cellGridTakesTheHeightOfAllItsRows() {
        NonScrollableGridView grid = new NonScrollableGridView(context);
        grid.setNumColumns(2);
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            items.add("cell " + i);
        }
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = new View(getContext());
                v.setLayoutParams(new GridView.LayoutParams(100, 100));
                v.setMinimumHeight(100);
                return v;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, grid.getMeasuredHeight());
    }

    @Test
    public void diskCacheKeepsImagesByKey() throws Exception {
        File dir = new File(context.getCacheDir(), "images-test");
        SimpleDiskCache cache = SimpleDiskCache.open(dir, 1, 1024 * 1024);
        String key = "http://img-scaler.example/imagescaler.php?src=http://files.magazine-platform.example/a.png&w=400";
        assertNull(cache.getBitmap(key));

        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        cache.put(key, new ByteArrayInputStream(bos.toByteArray()));

        SimpleDiskCache.BitmapEntry entry = cache.getBitmap(key);
        assertNotNull(entry);
        assertEquals(4, entry.getBitmap().getWidth());
        assertEquals(1, dir.list().length);
    }

    @Test
    public void articleCellsBindForEveryContentType() {
        AppDetails.appContext = context;
        String[] types = {"articles", "trending", "twitter", "facebook", "vimeo", "flickr",
                "instagram", "tumblr", "youtube", "slideshare", "google", "flipbook", "email",
                "google-alerts"};
        ArrayList<HubsArticle> articles = new ArrayList<HubsArticle>();
        for (int i = 0; i < types.length; i++) {
            // Odd articles have no picture, so both forms of a type's cell are built.
            String image = i % 2 == 0 ? "http://files.magazine-platform.example/images/a.jpg" : null;
            HubsArticle article = new HubsArticle("Title " + i, "2015-03-07 10:00:00", image,
                    "a" + i, 0xff3366cc, "Summary " + i, "status_update");
            article.contentType = types[i];
            article.username = "Someone";
            articles.add(article);
        }
        HubsCategory category = new HubsCategory("News", "n", "1", "#3366cc", "14", "", "", "",
                "", "", "null", "null", articles, "http://hub.magazine-platform.example/", "h",
                "mixed", null);
        NonScrollableGridView grid = new NonScrollableGridView(context);
        HubsArticlesAdapter adapter = new HubsArticlesAdapter(context, articles, grid, category);
        for (int i = 0; i < articles.size(); i++) {
            View cell = adapter.getView(i, null, grid);
            assertNotNull(types[i], cell);
            assertTrue(types[i], cell.getBackground() instanceof GradientDrawable);
        }
    }

    @Test
    public void hubArticlesFromTheStandInBindInTheirCells() {
        StandIns.start();
        AppDetails.appContext = context;
        AppDetails.hubsCode = "familyfiction";
        HubsController controller = new HubsController("http://hub.magazine-platform.example/", "familyfiction");
        assertEquals(Integer.valueOf(1), controller.loadCategoriesForPublication());
        assertTrue(controller.count() > 0);

        for (HubsCategory category : controller.getCategories()) {
            ArrayList<HubsArticle> articles = new ArrayList<HubsArticle>();
            for (int i = 0; i < category.numToLoad(); i++) {
                articles.add(category.getArticle(i));
            }
            assertFalse(category.getTitle(), articles.isEmpty());
            NonScrollableGridView grid = new NonScrollableGridView(context);
            HubsArticlesAdapter adapter = new HubsArticlesAdapter(context, articles, grid, category);
            for (int i = 0; i < articles.size(); i++) {
                View cell = adapter.getView(i, null, grid);
                assertNotNull(category.getTitle() + " " + i, cell);
            }
        }
    }

    @Test
    public void adQueueHoldsNoAds() {
        AdQueue queue = AdQueue.getInstance();
        assertFalse(queue.hasAdsForSection("News"));
        assertNull(queue.getNextAdForSection("News"));
    }
}
