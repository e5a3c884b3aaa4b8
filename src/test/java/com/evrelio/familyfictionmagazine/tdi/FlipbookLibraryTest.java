package com.evrelio.familyfictionmagazine.tdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.evrelio.familyfictionmagazine.activity.IssueDetailActivity;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.helper.BaseSidePanelAdapter;
import com.evrelio.familyfictionmagazine.tdi.ui.TdiSectionedArrayAdapter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StandIns;

/**
 * The flipbook library against the stand-in servers: the default library found through the
 * library service, its publications and issues, and an issue downloaded, opened and deleted from
 * the flipbook list.
 */
@RunWith(AppTestRunner.class)
public class FlipbookLibraryTest {

    private static final String LIBRARY = "http://files.magazine-platform.example/libraries/tdiapps1671/library.xml";
    private static final String ISSUES = "http://files.magazine-platform.example/issues/";

    private PausedExecutorService background;
    private Activity activity;
    private int notified;

    @Before
    public void setUp() {
        StandIns.start();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Attached but not created: TdiIssue only needs its files folder and its context.
        AppDetails.baseViewController = Robolectric.buildActivity(BaseViewActivity.class).get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppDetails.baseViewController = null;
        AppDetails.evrelioController = null;
        AppDetails.evrelioGridAdapter = null;
        AppDetails.sidePanelAdapter = null;
    }

    private TdiController loadedController() throws Exception {
        TdiController controller = new TdiController();
        Method getDefaultLibrary = TdiController.class.getDeclaredMethod("getDefaultLibrary");
        getDefaultLibrary.setAccessible(true);
        assertTrue((Boolean) getDefaultLibrary.invoke(controller));
        controller.refreshLibrariesInline();
        return controller;
    }

    private void runBackground() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheDefaultLibraryNewestIssueFirst() throws Exception {
        TdiController controller = loadedController();

        assertEquals(1, controller.libraries.size());
        assertEquals(LIBRARY, controller.libraries.get(0).libraryUrl);
        ArrayList<TdiPublication> publications = controller.getPublications();
        assertEquals(2, publications.size());
        assertEquals("Family Fiction", publications.get(0).title);
        assertEquals("Family Fiction Kids", publications.get(1).title);

        ArrayList<TdiIssue> issues = publications.get(0).issues;
        assertEquals(3, issues.size());
        assertEquals("Autumn 2024", issues.get(0).title);
        assertEquals("Summer 2024", issues.get(1).title);
        assertEquals("Spring 2024", issues.get(2).title);
        assertEquals(ISSUES + "family-fiction/autumn-2024/", issues.get(0).url);
        assertEquals("2024-09-01", issues.get(0).getDate());
        assertEquals("Family Fiction", issues.get(0).publicationName);
        assertEquals("Issue 2", publications.get(1).issues.get(0).title);

        // A second refresh reads the same items: nothing is added twice.
        controller.refreshLibrariesInline();
        assertEquals(2, controller.getPublications().size());
        assertEquals(3, controller.getPublications().get(0).issues.size());
        assertEquals(2, controller.getPublications().get(1).issues.size());
    }

    @Test
    public void downloadsOpensPausesAndDeletesAnIssueFromTheList() throws Exception {
        AppDetails.evrelioController = loadedController();
        AppDetails.sidePanelAdapter = new BaseSidePanelAdapter(activity);
        // Counts the list refreshes instead of styling HubsArticleViewFragment and the side panel.
        TdiSectionedArrayAdapter adapter = new TdiSectionedArrayAdapter(activity) {
            @Override
            public void notifyDataSetChanged() {
                notified++;
            }
        };
        AppDetails.evrelioGridAdapter = adapter;

        assertEquals(2, adapter.getCount());
        TdiPublication family = AppDetails.evrelioController.getPublications().get(0);
        assertEquals(0, adapter.firstIndexForCategory(family));
        assertEquals(1, adapter.firstIndexForCategory(AppDetails.evrelioController.getPublications().get(1)));

        View row = adapter.getView(0, null, new ListView(activity));
        assertEquals("Family Fiction", ((TextView) row.findViewById(R.id.categoryLabel)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.btnMore).getVisibility());
        GridView grid = (GridView) row.findViewById(R.id.articleGrid);
        ListAdapter cells = grid.getAdapter();
        assertEquals(3, cells.getCount());

        View cell = cells.getView(0, null, grid);
        TextView date = (TextView) cell.findViewById(R.id.tdi_article_url);
        assertEquals("Autumn 2024", ((TextView) cell.findViewById(R.id.tdi_article_title)).getText().toString());
        assertEquals("2024-09-01", date.getText().toString());
        assertEquals(View.GONE, cell.findViewById(R.id.tdi_progressbar).getVisibility());

        TdiIssue issue = family.issues.get(0);
        File local = new File(issue.localPath);
        assertTrue(issue.localPath.endsWith("/FamilyFiction/Autumn2024/"));

        // A tap starts the download; a second tap before it runs pauses it.
        grid.performItemClick(cell, 0, 0);
        assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADING, issue.downloadState);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.tdi_progressbar).getVisibility());
        grid.performItemClick(cell, 0, 0);
        runBackground();
        assertEquals(TdiIssue.DOWNLOAD_STATE.PAUSED, issue.downloadState);
        assertEquals("Paused", date.getText().toString());
        assertFalse(new File(local, "index.html").exists());

        // A tap on the paused issue downloads all of its files.
        grid.performItemClick(cell, 0, 0);
        runBackground();
        assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADED, issue.downloadState);
        assertEquals(4, issue.getNumFilesToDownload());
        assertEquals(100, issue.progress);
        assertTrue(new File(local, "index.html").exists());
        assertTrue(new File(local, "files/pages/large/3.jpg").length() > 0);
        assertTrue(notified > 0);

        // A tap on the downloaded issue opens it.
        grid.performItemClick(cell, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Autumn 2024", ((TdiIssue) opened.getSerializableExtra("issue")).title);

        // A long tap offers to delete its files.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TdiIssue.DOWNLOAD_STATE.NOTSTARTED, issue.downloadState);
        assertFalse(local.exists());
    }

    @Test
    public void issueScreenShowsTheDownloadedCopyOrTheOnlineIssue() throws Exception {
        TdiController controller = loadedController();
        TdiIssue issue = controller.getPublications().get(1).issues.get(1);
        assertEquals("Issue 1", issue.title);

        WebView web = issueScreen(issue).get().findViewById(R.id.issue_detail);
        assertEquals(ISSUES + "family-fiction-kids/issue-1/index.html", shadowOf(web).getLastLoadedUrl());

        issue.setDownloadState(TdiIssue.DOWNLOAD_STATE.DOWNLOADED);
        ActivityController<IssueDetailActivity> screen = issueScreen(issue);
        web = screen.get().findViewById(R.id.issue_detail);
        assertEquals("file://" + issue.localPath + "index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(" Issue 1", screen.get().getTitle().toString());

        // Back clears the page before the screen closes.
        screen.get().onBackPressed();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(screen.get().isFinishing());
    }

    private ActivityController<IssueDetailActivity> issueScreen(TdiIssue issue) {
        Intent intent = new Intent().putExtra("issue", issue);
        ActivityController<IssueDetailActivity> screen = Robolectric.buildActivity(IssueDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
