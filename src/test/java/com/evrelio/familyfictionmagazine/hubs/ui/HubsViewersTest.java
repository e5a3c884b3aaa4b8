package com.evrelio.familyfictionmagazine.hubs.ui;

import com.evrelio.familyfictionmagazine.AppRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.HubsArticle;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StandIns;

/**
 * The article list, the reader and the link viewer on the rules the jobs rest on: the list's rows
 * follow a rotation, the reader goes on into the next section, and a flipbook item opens its HTML5
 * build in the link viewer.
 */
@RunWith(AppTestRunner.class)
public class HubsViewersTest {

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @After
    public void forTheNextTests() {
        AppRun.reset();
    }

    @Test
    public void listRowsAreMadeAnewForTheOrientationTheyShowIn() throws Exception {
        AppRun app = AppRun.open(AppRun.TABLET);
        app.play("tap Short Stories", "wait");
        ViewGroup list = (ViewGroup) app.shown("hubs_article_grid");
        // Sideways a 10-inch tablet's rows stand 100dp in from both sides; upright by their
        // layout's 8dp.
        assertEquals(100, list.getChildAt(0).getPaddingLeft());
        app.play("rotate", "wait");
        assertEquals(8, list.getChildAt(0).getPaddingLeft());
    }

    @Test
    public void theListOpensBeforeTheExpandImageIsThereAndStopsWaitingForItWhenGone() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        String expand = PreviewApp.getInstance().getSPXImageLCL();
        PreviewApp.getInstance().setSPXImageLCL(null);
        app.play("tap Short Stories", "wait");
        assertEquals("Short Stories", app.text("categoryLabel"));
        // Back takes the list away; the image that comes later has no list to go to.
        app.play("back");
        PreviewApp.getInstance().setSPXImageLCL(expand);
        app.play("wait");
        assertNotNull(app.shown("Short Stories"));
    }

    @Test
    public void theReaderMadeAgainWithTheWindowIsClosedAndOpenedAgainAsTheOnlyOne() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Short Stories", "wait", "tap Grandpa's Radio", "wait");
        app.activity().recreate();
        // The section tapped on the home screen closes the reader, so the list shows its articles.
        app.play("wait", "wait", "tap Short Stories", "wait", "tap Grandpa's Radio", "wait");
        int readers = 0;
        for (Fragment f : app.activity().getSupportFragmentManager().getFragments()) {
            if ("articleViewer".equals(f.getTag())) readers++;
        }
        assertEquals(1, readers);
    }

    @Test
    public void theHubListComesBackAfterTheProcessWasEnded() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Short Stories", "wait");
        // The process ends: its static state is gone, the window's saved state stays.
        AppRun.reset();
        app.activity().recreate();
        app.play("wait", "wait");
        assertNotNull(app.shown("Grandpa's Radio"));
    }

    @Test
    public void upNextAtASectionsEndOpensTheNextSectionsFirstArticleInItsSection() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Author Videos", "wait", "tap Behind the cover of the summer issue", "wait", "link nexthub://", "wait");
        String page = shadowOf((WebView) app.shown("hubs_webview_webview")).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(">Book Trailers</div>"));
        assertTrue(page.contains(">The Map Under the Stairs, the trailer</div>"));
        assertTrue(page.contains("http://player.vimeo.com/video/70001"));
        assertTrue(Tracker.sentHits.toString().contains("label=Section id: 103,Section name: Book Trailers,"
                + "Previous section id: 102,Previous section name: Author Videos"));
    }

    @Test
    public void aFlipbookItemOpensItsHtml5BuildInTheLinkViewer() throws Exception {
        AppRun app = AppRun.open(AppRun.PHONE);
        app.play("tap Tweets", "wait");
        HubsArticle book = new HubsArticle("Summer 2024", "2024-06-01 00:00:00", null, "9001", Color.BLACK, "", "flipbook");
        book.contentType = "flipbook";
        book.categoryId = "104";
        book.optionUrl = "http://files.magazine-platform.example/issues/lantern-tales/summer-2024/index.html";
        AppDetails.hubsArticleFragment.loadArticle(book);
        app.play("wait");
        assertEquals("http://files.magazine-platform.example/issues/lantern-tales/summer-2024/html5/index.html?noapp&appmode=1",
                shadowOf((WebView) app.shown("hubs_webview_webview")).getLastLoadedUrl());
    }
}
