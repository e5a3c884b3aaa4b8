package com.evrelio.familyfictionmagazine.hubs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.evrelio.familyfictionmagazine.AppTestRunner;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsArticlesAdapter;
import com.evrelio.familyfictionmagazine.hubs.ui.NonScrollableGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The article list's cells: every content type the hub sends has its cell, with and without a
 * picture, as the list's sections bind them.
 */
@RunWith(AppTestRunner.class)
public class HubScreensPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void articleCellsBindForEveryContentType() {
        AppDetails.appContext = context;
        String[] types = {"articles", "trending", "twitter", "facebook", "vimeo", "flickr",
                "instagram", "tumblr", "youtube", "slideshare", "google", "flipbook", "email",
                "google-alerts"};
        ArrayList<HubsArticle> articles = new ArrayList<HubsArticle>();
        for (int i = 0; i < 2 * types.length; i++) {
            // Each type twice, with a picture and without, so both forms of its cell are built.
            String image = i < types.length ? "http://files.magazine-platform.example/images/a.jpg" : null;
            HubsArticle article = new HubsArticle("Title " + i, "2015-03-07 10:00:00", image,
                    "a" + i, 0xff3366cc, "Summary " + i, "status_update");
            article.contentType = types[i % types.length];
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
            assertNotNull(articles.get(i).contentType, cell);
            assertTrue(articles.get(i).contentType, cell.getBackground() instanceof GradientDrawable);
        }
    }
}
