/*
 * Builds article-list cells through HubsArticlesAdapter.getView and checks them across content
 * types, with and without a picture, with odd dates, an unknown type and an empty border colour,
 * and when one variant's view is passed back as the convertView of another. The picture tests
 * route AsyncTask work into the downloads list through ShadowPausedAsyncTask's executor, so two
 * setImageUrl calls can be finished in reverse order. The main looper is then idled so the
 * finished results reach the view. Every adapter is built only after AppDetails.appContext is set,
 * either in the first test or in adapterFor.
 */
package com.evrelio.familyfictionmagazine.hubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsArticlesAdapter;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsWebImageView;
import com.evrelio.familyfictionmagazine.hubs.ui.NonScrollableGridView;
import com.evrelio.familyfictionmagazine.tdi.ui.TdiWebImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StandIns;

/**
 * The article list's cells: every content type the hub sends has its cell, with and without a
 * picture, as the list's sections bind them; a reused cell's picture, in the article list and in
 * the flipbook library.
 */
@RunWith(AppTestRunner.class)
public class HubScreensPartsTest {

    /**
     * The Robolectric application, used both as the adapter's context and as the static
     * AppDetails.appContext.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @Test
    public void articleCellsBindForEveryContentType() {
        // The static context is assigned before any cell is built, as adapterFor also does for the
        // other adapter tests.
        AppDetails.appContext = context;
        String[] types = {"articles", "trending", "twitter", "facebook", "vimeo", "flickr",
                "instagram", "tumblr", "youtube", "slideshare", "google", "flipbook", "email",
                "google-alerts"};
        ArrayList<HubsArticle> articles = new ArrayList<HubsArticle>();
        // With 14 types the loop runs 28 times: i = 3 gives "facebook" with a picture, and i = 17
        // gives "facebook" again without one, since 17 % 14 = 3.
        for (int i = 0; i < 2 * types.length; i++) {
            // Each type twice, with a picture and without, so both forms of its cell are built.
            String image = i < types.length ? "http://files.magazine-platform.example/images/a.jpg" : null;
            HubsArticle article = new HubsArticle("Title " + i, "2015-03-07 10:00:00", image,
                    "a" + i, 0xff3366cc, "Summary " + i, "status_update");
            article.contentType = types[i % types.length];
            article.username = "Someone";
            articles.add(article);
        }
        // The same category arguments as adapterFor; only the article list differs between the
        // tests.
        HubsCategory category = new HubsCategory("News", "n", "1", "#3366cc", "14", "", "", "",
                "", "", "null", "null", articles, "http://hub.magazine-platform.example/", "h",
                "mixed", null);
        NonScrollableGridView grid = new NonScrollableGridView(context);
        HubsArticlesAdapter adapter = new HubsArticlesAdapter(context, articles, grid, category);
        for (int i = 0; i < articles.size(); i++) {
            // A null convertView makes every position inflate a fresh cell, so reuse is not
            // exercised in this test.
            View cell = adapter.getView(i, null, grid);
            // The content type is the failure message, so a broken cell names its own type.
            assertNotNull(articles.get(i).contentType, cell);
            assertTrue(articles.get(i).contentType, cell.getBackground() instanceof GradientDrawable);
        }
    }

    /**
     * Keeps title, summary, id and username fixed so that cells differ only in type, date and
     * picture.
     */
    private HubsArticle article(String type, String date, String image) {
        HubsArticle article = new HubsArticle("Title", date, image, "a", 0xff3366cc, "Summary",
                "status_update");
        article.contentType = type;
        article.username = "Someone";
        return article;
    }

    /**
     * Positions passed to getView are the indexes of the varargs, in the order given.
     */
    private HubsArticlesAdapter adapterFor(NonScrollableGridView grid, HubsArticle... cells) {
        AppDetails.appContext = context;
        ArrayList<HubsArticle> articles = new ArrayList<HubsArticle>();
        for (HubsArticle cell : cells) {
            articles.add(cell);
        }
        HubsCategory category = new HubsCategory("News", "n", "1", "#3366cc", "14", "", "", "",
                "", "", "null", "null", articles, "http://hub.magazine-platform.example/", "h",
                "mixed", null);
        return new HubsArticlesAdapter(context, articles, grid, category);
    }

    @Test
    public void unknownTypeAndUnsetBorderColourStillGiveACell() {
        String image = "http://files.magazine-platform.example/images/a.jpg";
        NonScrollableGridView grid = new NonScrollableGridView(context);
        // Position 0 has a type missing from the first test's list; position 1 has a picture and
        // is bound while the border colour is empty.
        HubsArticlesAdapter adapter = adapterFor(grid, article("podcast", "2015-03-07 10:00:00", null),
                article("google-alerts", "2015-03-07 10:00:00", image));
        assertNotNull(adapter.getView(0, null, grid));
        PreviewApp app = PreviewApp.getInstance();
        String border = app.getMVBrdrCol();
        // The PreviewApp singleton outlives this test, so the old value is restored in finally
        // even when the assertion fails.
        app.setMVBrdrCol("");
        try {
            assertNotNull(adapter.getView(1, null, grid).findViewById(R.id.dateBar));
        } finally {
            app.setMVBrdrCol(border);
        }
    }

    @Test
    public void datesInOtherFormsAreShownInTheCell() {
        NonScrollableGridView grid = new NonScrollableGridView(context);
        // A date with no time part and a long form that starts with the weekday, the latter for
        // two different cell layouts.
        HubsArticlesAdapter adapter = adapterFor(grid, article("articles", "2015-03-07", null),
                article("twitter", "Saturday 7th March 2015", null),
                article("google", "Saturday 7th March 2015", null));
        View cell = adapter.getView(0, null, grid);
        // A date without a time part appears unchanged in the no-image cell.
        assertEquals("2015-03-07", ((TextView) cell.findViewById(R.id.general_noimage_article_url)).getText().toString());
        cell = adapter.getView(1, null, grid);
        // The long weekday form is rewritten into the short month form, and the google cell below
        // gets the same text.
        assertEquals("Mar 7th 2015", ((TextView) cell.findViewById(R.id.twitter_article_date)).getText().toString());
        cell = adapter.getView(2, null, grid);
        assertEquals("Mar 7th 2015", ((TextView) cell.findViewById(R.id.google_without_image_article_date)).getText().toString());
    }

    @Test
    public void recycledCellsTakeTheVariantOfTheirNewArticle() {
        String image = "http://files.magazine-platform.example/images/a.jpg";
        NonScrollableGridView grid = new NonScrollableGridView(context);
        HubsArticlesAdapter adapter = adapterFor(grid, article("google", "2015-03-07 10:00:00", image),
                article("google", "2015-03-07 10:00:00", null),
                article("facebook", "2015-03-07 10:00:00", image),
                article("facebook", "2015-03-07 10:00:00", null));
        // The inner call builds the picture variant, which is then offered as convertView for the
        // no-image article at position 1; the result must carry the no-image header view.
        View cell = adapter.getView(1, adapter.getView(0, null, grid), grid);
        assertEquals("Someone", ((TextView) cell.findViewById(R.id.google_without_image_header)).getText().toString());
        // The reverse direction: a no-image cell reused for the picture article must contain the
        // image view.
        assertNotNull(adapter.getView(0, cell, grid).findViewById(R.id.google_article_image));
        cell = adapter.getView(3, adapter.getView(2, null, grid), grid);
        // The no-image facebook cell shows this fixed phrase in its title field rather than the
        // article's own title.
        assertEquals("Updated their Status", ((TextView) cell.findViewById(R.id.facebook_noimage_article_title)).getText().toString());
    }

    /** The image downloads of a cell's picture, started but left for the test to run. */
    private final List<Runnable> downloads = new ArrayList<Runnable>();

    /** Runs the started downloads, the last first, then shows their results. */
    private void finishLatestFirst() {
        // remove(i) takes items by index from the end, so the download started last runs first,
        // and the list is empty afterwards for the next call.
        for (int i = downloads.size() - 1; i >= 0; i--) {
            downloads.remove(i).run();
        }
        // Task results are posted to the main looper, so nothing reaches the view until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(View image) {
        // Fails with a ClassCastException unless the view is an ImageView showing a
        // BitmapDrawable; assertNotNull reports an empty view before getBitmap is called.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) image).getDrawable();
        assertNotNull(drawable);
        return drawable.getBitmap();
    }

    @Test
    public void aRecycledCellShowsItsNewPictureAndKeepsItOffline() throws Exception {
        // Sets up AppDetails, including the cache that is evicted further down.
        AppDetails.init(context);
        // Queues every started task in downloads instead of running it, so the test decides the
        // order in which they finish.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HubsWebImageView image = new HubsWebImageView(activity);
        activity.setContentView(image);
        // The cell's first article is still loading when it is reused for one whose address has
        // no scheme; the first download ends last.
        image.setImageUrl("http://files.magazine-platform.example/images/art-1.png", false, "a1");
        image.setImageUrl("//files.magazine-platform.example/profiles/family/menu.png", false, "m");
        finishLatestFirst();
        // menu.png (64x64) from the scaler at the unmeasured view's width of 400.
        Bitmap online = shown(image);
        // A 400 by 400 bitmap shows that the later, scheme-less address won, even though the
        // earlier download finished after it.
        assertEquals(400, online.getWidth());
        assertEquals(400, online.getHeight());
        assertTrue(image.imageSet());

        // After a restart offline the picture comes from the disk cache.
        AppDetails.cache.evictAll();
        AppDetails.loadOfflineApp = true;
        HubsWebImageView kept = new HubsWebImageView(activity);
        activity.setContentView(kept);
        kept.setImageUrl("//files.magazine-platform.example/profiles/family/menu.png", false, "m");
        finishLatestFirst();
        // The flag is reset before the assertions so that it does not carry over into later tests.
        AppDetails.loadOfflineApp = false;
        // As it was shown: its blue differs by less than 4 a pixel on average.
        Bitmap offline = shown(kept);
        long off = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                // Masking with 0xff keeps only the blue byte of each pixel, and the absolute
                // differences are summed over all 160000 pixels.
                off += Math.abs((online.getPixel(x, y) & 0xff) - (offline.getPixel(x, y) & 0xff));
            }
        }
        // 4 times 160000 is 640000, so the average difference per pixel must stay below 4, which
        // tolerates small changes from storing and reloading.
        assertTrue(off < 4 * 400 * 400);
    }

    @Test
    public void aRecycledIssueCellShowsItsNewCover() throws Exception {
        // The same deferred executor, so the two cover downloads also finish with the later one
        // first.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TdiWebImageView cover = new TdiWebImageView(activity);
        activity.setContentView(cover);
        // The second argument gives each issue its own file path under the cache directory.
        cover.setImageUrl("http://files.magazine-platform.example/images/art-1.png",
                new File(context.getCacheDir(), "a1/1.jpg").getPath());
        cover.setImageUrl("http://files.magazine-platform.example/profiles/family/menu.png",
                new File(context.getCacheDir(), "m/1.jpg").getPath());
        finishLatestFirst();
        // menu.png from the scaler at 300 wide, not art-1.png (300x200).
        assertEquals(300, shown(cover).getHeight());
        assertTrue(cover.imageSet());
    }
}
