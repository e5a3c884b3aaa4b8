/*
 * Opens the family preview on a phone or a tablet through AppRun and checks what the hub screens
 * show: the home screen's pages, tiles, dots and background, the category and article lists, the
 * reader page, the link viewer and the side panel. Reader pages are read through Robolectric's
 * WebView shadow, by the data or URL it last loaded, and events through the labels in the
 * analytics Tracker's sentHits. Native graphics mode gives the bitmaps their real sizes for the
 * background checks.
 */
package com.evrelio.familyfictionmagazine.hubs;

import com.evrelio.familyfictionmagazine.AppRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandIns;

/**
 * The hub screens' jobs, played from the README's start against the stand-ins with the preview
 * code "family": its hub has a Library tile and 11 categories, its home screen the button layouts
 * "3 x 3" (phone), "4 x 3" and "6 x 2" (tablet upright and sideways), fitted to the width.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubJobsTest {

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @Before
    public void noHits() {
        // Cleared so that label() and the contains checks see only this test's hits.
        Tracker.sentHits.clear();
    }

    @After
    public void forTheNextTests() {
        AppRun.reset();
    }

    private static String text(View v) {
        // Throws a ClassCastException if the view found is not a TextView.
        return ((TextView) v).getText().toString();
    }

    private static String html(View page) {
        // Reader pages are filled through loadDataWithBaseURL, so this is the HTML last handed to
        // the page.
        return shadowOf((WebView) page).getLastLoadDataWithBaseURL().data;
    }

    /** The label of the last analytics hit of that action. */
    private static String label(String action) {
        // Overwritten by each matching hit in turn, so the result is the last match's label, or
        // null when no hit matched.
        String label = null;
        for (Map<String, String> hit : Tracker.sentHits) {
            label = action.equals(hit.get("action")) ? hit.get("label") : label;
        }
        return label;
    }

    /** The background's picture, as width x height. */
    private static String background(AppRun app) {
        // The picture is portrait on an upright phone and landscape on a sideways tablet, so width
        // x height shows which one was chosen.
        BitmapDrawable image = (BitmapDrawable) ((ImageView) app.shown("homescreen_background")).getDrawable();
        return image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
    }

    @Test
    public void homeScreenShowsTilesInPagesWithDotsOverItsBackground() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        // 360dp take two tiles a row, of the three rows of "3 x 3".
        GridView page = (GridView) app.shown("pager_grid_view");
        assertEquals(2, page.getNumColumns());
        // Two columns of three rows give six tiles a page.
        assertEquals(6, page.getCount());
        assertEquals("Library", text(app.shown("homescreen_cell_title")));
        assertEquals(Color.WHITE, ((TextView) app.shown("Community")).getCurrentTextColor());
        assertEquals("64x96", background(app));
        ViewGroup dots = (ViewGroup) app.shown("indicatorLayout");
        // The Library tile and 11 categories make 12 tiles, which at six a page is two pages and
        // so two dots.
        assertEquals(2, dots.getChildCount());

        app.play("swipe left");
        assertNull(app.shown("Library"));
        // The second page starts at the seventh tile.
        assertEquals("Reader Photos", text(app.shown("homescreen_cell_title")));
        ImageView second = (ImageView) dots.getChildAt(1).findViewById(R.id.dot_image);
        // Comparing constant states checks that the second dot now shows the active drawable.
        assertEquals(app.activity().getResources().getDrawable(R.drawable.activedot).getConstantState(),
                second.getDrawable().getConstantState());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeScreenPagesAreNumberedInTurnAndTheirTilesFollowTheirList() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        // The second page, at index 1, carries num 1, so pages are numbered from zero in their
        // order.
        assertEquals(1, AppDetails.pagerAdatper.pages.get(1).getArguments().getInt("num"));

        GridView page = (GridView) app.shown("pager_grid_view");
        ArrayAdapter<HubsCategory> tiles = (ArrayAdapter<HubsCategory>) page.getAdapter();
        // Removes the first tile from the page's adapter; the wait lets the page draw again from
        // the changed list.
        tiles.remove(tiles.getItem(0));
        app.play("wait");
        assertNull(app.shown("Library"));
        // The tile that was second, Short Stories, is now the first.
        assertEquals("Short Stories", text(app.shown("homescreen_cell_title")));
    }

    @Test
    public void aHiddenHomeScreenLoadsTheHubAgainWhenTheAppComesBack() throws Exception {
        // setHideHS changes a shared singleton, so the finally block turns it off again for the
        // other tests.
        PreviewApp.getInstance().setHideHS(true);
        try {
            AppRun app = AppRun.open(AppRun.PHONE);
            // With the home screen hidden the app opens straight on a category list.
            assertNotNull(app.shown("categoryLabel"));
            // "away" sends the app to the background and brings it back; after the wait the hub
            // shows again.
            app.play("away", "wait");
            assertNotNull(app.shown("categoryLabel"));
        } finally {
            PreviewApp.getInstance().setHideHS(false);
        }
    }

    @Test
    public void aTileOpensItsCategoryAndTheLibraryTileTheFlipbooks() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Library", "wait");
        assertEquals("Lantern Tales", text(app.shown("categoryLabel")));
        // Autumn 2024 is a flipbook, listed only under Library.
        assertNotNull(app.shown("Autumn 2024"));

        app.play("tap Menu", "tap Home", "tap Author Videos", "wait");
        assertEquals("Author Videos", text(app.shown("categoryLabel")));
        // A category tile shows no flipbooks, and going back to Library brings them back.
        assertNull(app.shown("Autumn 2024"));

        app.play("tap Menu", "tap Home", "tap Library", "wait");
        assertNotNull(app.shown("Autumn 2024"));
    }

    @Test
    public void sidePanelListsTheCategoriesAndScrollsTheListToOne() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        BaseViewActivity a = app.activity();
        app.play("tap Short Stories", "wait", "tap expand_button");
        assertTrue(a.sliding_pane_layout.isOpen());
        View withIcon = a.listView.getChildAt(0);
        assertEquals("Short Stories", text(withIcon.findViewById(R.id.menuListTitle)));
        // The first row shows an image icon, while the third, at index 2, shows a white letter
        // instead.
        assertEquals(View.VISIBLE, withIcon.findViewById(R.id.menuListImage).getVisibility());
        View withLetter = a.listView.getChildAt(2);
        assertEquals("B", text(withLetter.findViewById(R.id.textIcon)));
        assertEquals(View.VISIBLE, withLetter.findViewById(R.id.textIcon).getVisibility());
        assertEquals(Color.WHITE, ((TextView) withLetter.findViewById(R.id.textIcon)).getCurrentTextColor());

        app.play("tap expand_button");
        assertFalse(a.sliding_pane_layout.isOpen());
        app.play("tap expand_button", "tap Tweets", "wait");
        // Picking a category row closes the panel and shows that category.
        assertFalse(a.sliding_pane_layout.isOpen());
        assertEquals("Tweets", text(app.shown("categoryLabel")));
    }

    @Test
    public void articleListShowsSectionsTheFeatureAndLoadsMore() throws Exception {
        AppRun app = AppRun.open(AppRun.TABLET);
        app.play("tap Short Stories", "wait");
        // On the tablet the section opens with a featured article above the list.
        assertEquals("The Lighthouse Keeper's Daughter", text(app.shown("featured_title")));
        assertEquals("Short Stories", text(app.shown("categoryLabel")));
        // The view found by that text is the article's title, whose text matches it.
        assertEquals("Sunday Pancakes", text(app.shown("Sunday Pancakes")));
        // The hub gave the first six of the fourteen stories, all shown sideways.
        assertNull(app.shown("Moving Day"));

        // scrollTo swipes up at most eight times, stopping as soon as the button shows.
        app.scrollTo("More in SHORT STORIES");
        app.play("tap More in SHORT STORIES", "wait");
        assertNotNull(app.scrollTo("Moving Day"));
        assertNotNull(app.scrollTo("Dad's Workshop"));
        assertEquals("Youtube", text(app.scrollTo("Youtube")));
        // That row type shows its own title view.
        assertNotNull(app.shown("youtube_article_title"));
    }

    @Test
    public void moreThatBringsNothingLeavesTheButtonForAnotherTry() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Short Stories", "wait");
        app.scrollTo("More in SHORT STORIES");
        app.play("tap More in SHORT STORIES");
        // The hub answers the next page with an error this once.
        HubsCategory stories = AppDetails.hubsController.getCategoryWithId("101");
        String hub = stories.hubId;
        // A hubId the hub doesn't know makes the next page request fail.
        stories.hubId = "gone";
        app.scrollTo("More in SHORT STORIES");
        app.play("tap More in SHORT STORIES", "wait");
        // After the failure the loader is hidden and the More button stays for another tap.
        assertNull(app.shown("hub_more_loader"));
        // With the real hubId back, the same button loads the next page.
        stories.hubId = hub;
        app.play("tap More in SHORT STORIES", "wait");
        // Moving Day is in the next page, so its showing means the retry loaded it.
        assertNotNull(app.scrollTo("Moving Day"));
    }

    @Test
    public void readerShowsTheBodyTheNextArticleSharesAndCloses() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Short Stories", "wait", "tap Grandpa's Radio", "wait");
        String page = html(app.shown("hubs_webview_webview"));
        assertTrue(page.contains("The radio had not worked since the winter of the big snow."));
        // Grandpa's Radio, article 1002, names Sunday Pancakes in its Up Next box.
        assertTrue(page.contains("Up Next:</span><div class='upNextTitle'>Sunday Pancakes"));

        app.play("link nexthub://", "wait");
        assertTrue(html(app.shown("hubs_webview_webview")).contains("It only asked for flour, eggs, milk and patience."));
        app.play("link sharetime://");
        assertTrue(app.screen().contains("sent to another app: CHOOSER INTENT={SEND type=text/plain "
                + "SUBJECT=Sunday Pancakes TEXT=http://share.example/lanterntales/section/101/article/1003}"));
        // The events name the article on screen, and Up Next's previous one is the one shown before.
        assertEquals("Article id: 1003,Article name: Sunday Pancakes", label("article_share_pressed"));
        // Goes on to article 1004, then Back closes the reader.
        app.play("link nexthub://", "wait", "tap Back");
        assertTrue(label("article_via_upnext").startsWith("Article id: 1004,Article name: The Map Under the Stairs,"
                + "Previous article id: 1003,Previous article name: Sunday Pancakes,"));
        assertEquals("Article id: 1004,Article name: The Map Under the Stairs", label("article_closed_via_button"));
        assertNull(app.shown("hubs_webview_webview"));
        // Back returns to the article list, with its first story showing.
        assertNotNull(app.shown("Grandpa's Radio"));
    }

    @Test
    public void upNextAtTheLastLoadedArticleIsAddedOnceMoreArticlesCome() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Short Stories", "wait");
        app.scrollTo("The Map Under the Stairs");
        // The Quiet Piano, two on, is the last of the six the hub gave first; its Up Next waits for the next six.
        app.play("tap The Map Under the Stairs", "wait", "link nexthub://", "wait", "link nexthub://", "wait");
        // Two nexthub links on from The Map Under the Stairs, the reader shows The Quiet Piano.
        assertTrue(html(app.shown("hubs_webview_webview")).contains("The Quiet Piano"));
        // Up Next is added afterwards by a javascript: URL, so it is read from the last loaded
        // URL, not from the page data.
        String script = shadowOf((WebView) app.shown("hubs_webview_webview")).getLastLoadedUrl();
        // Inserted by a script whose string keeps the markup's quotes.
        assertTrue(script.startsWith("javascript:document.getElementById('upnext').innerHTML = \"<br\\/><a href=\\\"nexthub:\\/\\/1007\\\">"));
        // The slashes of the closing tags are escaped as in a JSON string.
        assertTrue(script.contains("<div class='upNextTitle'>Moving Day<\\/div>"));
    }

    @Test
    public void externalLinksOpenInTheViewerWhichSharesAndGoesBack() throws Exception {
        String post = "http://files.magazine-platform.example/social/twitter.html?post=4001";
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Tweets", "wait", "tap twitter_summary", "wait");
        // A post's summary opens its URL in the viewer rather than in the HTML reader.
        assertEquals(post, shadowOf((WebView) app.shown("hubs_webview_webview")).getLastLoadedUrl());
        // web_pinner no longer shown means the viewer has finished loading.
        assertNull(app.shown("web_pinner"));

        app.play("tap Share");
        assertTrue(app.screen().contains("sent to another app: CHOOSER INTENT={SEND type=text/plain TEXT=" + post + "}"));
        String hits = Tracker.sentHits.toString();
        // The last ext_link_share_pressed hit is the one whose label is the post's URL.
        assertEquals(hits.lastIndexOf("action=ext_link_share_pressed"), hits.indexOf("action=ext_link_share_pressed, screen=ext_view, label=Url: " + post));
        app.play("tap Back");
        assertNull(app.shown("hubs_webview_webview"));
        // Back closes the viewer and returns to the Tweets list.
        assertEquals("Tweets", text(app.shown("categoryLabel")));
    }

    @Test
    public void theLinkViewerComesBackFromTheBackgroundAndHandsMailLinksToAMailApp() throws Exception {
        String post = "http://files.magazine-platform.example/social/twitter.html?post=4001";
        AppRun app = AppRun.open(AppRun.PHONE);
        // The Share tap after "away" still reaches the same viewer.
        app.play("tap Tweets", "wait", "tap twitter_summary", "wait", "away", "tap Share");
        assertEquals("Url: " + post, label("ext_link_share_pressed"));
        // showWebView stays true, so the viewer is still marked as shown.
        assertTrue(AppDetails.showWebView);

        WebView page = (WebView) app.shown("hubs_webview_webview");
        // Returning true means the viewer handles the mailto link itself instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:editor@lanterntales.example"));
        app.play("wait");
        // After the wait the mail link has gone out as a send chooser carrying an EMAIL extra.
        assertTrue(app.screen().contains("sent to another app: CHOOSER INTENT={SEND type=plain/text EMAIL="));
    }

    @Test
    public void rotationFitsTheHomeScreenAgainAndIsTracked() throws Exception {
        AppRun app = AppRun.open(AppRun.TABLET);
        // 1280dp sideways take four tiles a row, of the two rows of "6 x 2".
        assertEquals(4, ((GridView) app.shown("pager_grid_view")).getNumColumns());
        // Four columns of two rows give 8 tiles a page.
        assertEquals(8, ((GridView) app.shown("pager_grid_view")).getCount());
        assertEquals("96x64", background(app));

        app.play("rotate", "wait");
        // 800dp upright take three, of the three rows of "4 x 3".
        assertEquals(3, ((GridView) app.shown("pager_grid_view")).getNumColumns());
        // Three columns of three rows give 9.
        assertEquals(9, ((GridView) app.shown("pager_grid_view")).getCount());
        assertEquals("64x96", background(app));
        // The rotation is tracked with the new orientation as its label.
        assertTrue(Tracker.sentHits.toString().contains("action=device_rotated, screen=preview_screen, label=portrait"));
    }
}
