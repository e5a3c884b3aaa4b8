package com.evrelio.familyfictionmagazine.tdi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The article list (R.id.hubs_article_grid). HubsArticleViewFragment fills it with the hub rows
 * or the flipbook rows and scrolls it to a category with setSelection.
 */
public class TdiHubsListView extends ListView {

    public TdiHubsListView(Context context) {
        super(context);
    }

    public TdiHubsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TdiHubsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
