/*
 * Launches the app or calls CustomEventTracker.trackEvent directly, then reads what reached the
 * analytics Tracker's sentHits list and what StandIns.trackedEvents() recorded. Both lists outlive
 * a test, so each test counts only from their sizes when it began. The static tracking flags are
 * set before a launch or a tracker is built, and put back after every test.
 */
package com.evrelio.familyfictionmagazine.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evrelio.familyfictionmagazine.AppRun;
import com.evrelio.familyfictionmagazine.AppPlayer;
import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StandIns;

/**
 * Where the app's events go: to Google Analytics (the analytics stand-in) as the app is set up, or,
 * with AppDetails.evrelioTracking on, to the tracker stand-in in batches of maxStatsToSend.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-normal-port-xhdpi")
public class CustomEventTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;
    /**
     * Sizes of sentHits and trackedEvents at the start of a test; hits() and posts() skip
     * everything before them.
     */
    private int hitsBefore;
    private int postsBefore;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    /** A new process: the static state reset, nothing buffered; what was sent before is skipped. */
    @Before
    public void freshProcess() {
        // Does what AppRun.reset does, then also empties the event buffer and its counter and
        // clears activeAppId.
        AppPlayer.reset();
        AppDetails.appPreview = true;
        AppDetails.trackedEventsList.clear();
        AppDetails.noTrackedEvents = 0;
        AppDetails.activeAppId = "";
        hitsBefore = Tracker.sentHits.size();
        postsBefore = StandIns.trackedEvents().size();
    }

    @After
    public void trackingAsSetUp() {
        // Routes events back to analytics and drops the activity that
        // analyticsGetsOnlyTheActionsItKnows sets.
        AppDetails.evrelioTracking = false;
        AppDetails.baseViewController = null;
    }

    private void launch() throws Exception {
        // appPreview is true from freshProcess, so every launch here is a preview launch.
        run = AppRun.launch(AppDetails.appPreview);
    }

    private List<Map<String, String>> hits() {
        // Copied, so hits sent later can't change the list a test is checking.
        return new ArrayList<Map<String, String>>(Tracker.sentHits.subList(hitsBefore, Tracker.sentHits.size()));
    }

    private List<String> posts() {
        List<String> all = StandIns.trackedEvents();
        // A view of the shared list from postsBefore on.
        return all.subList(postsBefore, all.size());
    }

    @Test
    public void theUsersActionsGoToAnalytics() throws Exception {
        launch();
        run.play("type txtPin family", "tap OK", "wait", "tap Short Stories", "wait");
        List<Map<String, String>> hits = hits();
        // Only the code load and the tile tap give hits; the launch itself sends none.
        assertEquals(2, hits.size());
        assertEquals("preview_code_loaded", hits.get(0).get("action"));
        assertEquals("Preview Code: family", hits.get(0).get("label"));
        assertEquals("item_homescreen_pressed", hits.get(1).get("action"));
        assertEquals("User UI Action", hits.get(1).get("category"));
        assertEquals("Section id: 101,Section name: Short Stories", hits.get(1).get("label"));
        // With evrelioTracking off nothing is posted.
        assertTrue(posts().isEmpty());
    }

    @Test
    public void withTheTrackerOnEveryFifthEventPostsTheBatch() throws Exception {
        AppDetails.evrelioTracking = true;
        launch();
        run.play("type txtPin family", "tap OK", "wait", "rotate", "rotate", "tap Short Stories", "wait");
        // Four events are buffered so far: the code load, two rotations and the tile tap, one
        // short of a batch.
        assertTrue(posts().isEmpty());

        run.play("rotate");
        List<String> posts = posts();
        // The third rotation is the fifth event, so all five are posted together and the counter
        // goes back to 0.
        assertEquals(5, posts.size());
        assertTrue(posts.get(0), posts.get(0).matches("uuid=[-0-9a-f]+&appid=[^&]*&deviceType=phone&action=preview_code_loaded&time=\\d+"));
        assertTrue(posts.get(1), posts.get(1).contains("&appid=lanterntales&deviceType=phone&action=device_rotated&orientation=landscape&time="));
        assertTrue(posts.get(2), posts.get(2).contains("&action=device_rotated&orientation=portrait&time="));
        // An action the tracker has no fields for is posted with the common ones only.
        assertTrue(posts.get(3), posts.get(3).matches(".*&action=item_homescreen_pressed&time=\\d+"));
        assertEquals(0, AppDetails.noTrackedEvents);
        // With the tracker on, analytics gets none of these events.
        assertTrue(hits().isEmpty());
    }

    @Test
    public void eachPostedEventHasItsOwnValuesEncoded() {
        AppDetails.evrelioTracking = true;
        CustomEventTracker tracker = new CustomEventTracker();
        tracker.trackEvent("in_item_pressed", "", "Grandpa's Radio,1002,101,Short Stories");
        tracker.trackEvent("hs_item_pressed", "", "Library");
        // An empty action is dropped without being counted, so six calls give five events, one
        // full batch.
        tracker.trackEvent("", "", "dropped: no key");
        tracker.trackEvent("app_started", "", "");
        tracker.trackEvent("art_up_next", "", "A & B,C=D");
        tracker.trackEvent("in_more_articles", "", "Short Stories,101");
        List<String> posts = posts();
        // Five events reach the batch size, so they are posted without any launch.
        assertEquals(5, posts.size());
        assertTrue(posts.get(0), posts.get(0).contains("&action=in_item_pressed&item_name=Grandpa's%20Radio&item_id=1002&section_id=101&section_name=Short%20Stories&time="));
        // A label of one field fills item_name and leaves item_id empty.
        assertTrue(posts.get(1), posts.get(1).contains("&action=hs_item_pressed&item_name=Library&item_id=&time="));
        assertTrue(posts.get(2), posts.get(2).contains("&action=app_started&time="));
        // The label is split at its comma into the old and new names, and the & and = inside them
        // are percent encoded so they can't break the query.
        assertTrue(posts.get(3), posts.get(3).contains("&action=art_up_next&old_item_name=A%20%26%20B&new_item_name=C%3DD&time="));
    }

    @Test
    public void analyticsGetsOnlyTheActionsItKnows() {
        // An activity that is built but not created is enough for the tracker to send hits to
        // analytics.
        AppDetails.baseViewController = Robolectric.buildActivity(BaseViewActivity.class).get();
        CustomEventTracker tracker = new CustomEventTracker();
        // AppForm sends this one before preview_loaded_from_list; analytics has no place for it.
        tracker.trackEvent("preview_session_end", "", "");
        tracker.trackEvent("preview_loaded_from_list", "Preview Action", "Preview Code: family");
        List<Map<String, String>> hits = hits();
        assertEquals(1, hits.size());
        assertEquals("preview_loaded_from_list", hits.get(0).get("action"));
        assertEquals("Preview Action", hits.get(0).get("category"));
    }
}
