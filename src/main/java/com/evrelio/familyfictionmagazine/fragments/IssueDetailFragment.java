package com.evrelio.familyfictionmagazine.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.tdi.TdiIssue;

/**
 * Shows the TdiIssue of the "issue" argument in a WebView: its downloaded copy once it has been
 * downloaded, otherwise the issue at its URL. Hosted by IssueDetailActivity.
 */
public class IssueDetailFragment extends Fragment {

    private TdiIssue issue;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issue = (TdiIssue) getArguments().getSerializable("issue");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_issue_detail, container, false);
        final View loading = rootView.findViewById(R.id.loadingRect);

        webView = (WebView) rootView.findViewById(R.id.issue_detail);
        // An issue is an HTML5 flipbook, whose pages are turned by script.
        webView.getSettings().setJavaScriptEnabled(true);
        // The client keeps the issue's own links in this view, and hides the loading view once
        // the issue is shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
            }
        });

        // The issue's url and localPath are folders; index.html opens the issue in either.
        if (issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADED) {
            webView.loadUrl("file://" + issue.localPath + "index.html");
        } else {
            webView.loadUrl(issue.url + "index.html");
        }
        return rootView;
    }

    /**
     * Stops the issue, and any sound or script in it, before its screen closes.
     */
    public void clearWebView() {
        webView.stopLoading();
        webView.loadUrl("about:blank");
    }
}
