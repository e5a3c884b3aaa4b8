/*
 * Shows a Hubs article's external link, or a given address, in a WebView panel with close and
 * share buttons, a progress bar, and colours and icons taken from PreviewApp. loadArticle stores
 * the article and category; if called before the view exists (loader still null) it only sets
 * needsToLoad, and onViewCreated later replays it with loadArticle(null, null) and then calls
 * continueLoading, which picks the address and loads it. onCreateView inflates and styles the
 * layout, and onViewCreated wires the buttons and WebView settings and restores the article and
 * category saved by onSaveInstanceState. pageUrl is the address that tracked close and share
 * events report; it is set on start or load and cleared on stop and close.
 */
package com.evrelio.familyfictionmagazine.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.hubs.HubsArticle;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;

import java.io.IOException;

@SuppressLint("NewApi")
public class HubsExternalLinkWebView extends Fragment
{
	/**
	 * Static, so every instance of this fragment sends its events through the same tracker.
	 */
	public static CustomEventTracker eventTracker = new CustomEventTracker();

	private HubsArticle article;
	public ImageView bk;
	public String stringToLoad;
	/**
	 * Set by close or setClosedFromInput; onDestroy then hides the web panel once more and resets
	 * it to false.
	 */
	private Boolean closedFromUserInput = false;
	private String pageUrl;

	private ProgressBar loader;
	private ImageView backButton;

	private HubsCategory category;
	public WebView webView;
	/**
	 * Boxed Boolean, so it can be null after a restore; onViewCreated turns null into false.
	 */
	private Boolean loading = false;
	/**
	 * True when an article arrived before the views existed; onViewCreated consumes it.
	 */
	private Boolean needsToLoad = false;

	protected void openshare()
	{

		// The share link is article.optionUrl when non-empty, otherwise stringToLoad; if both are
		// null or empty only a toast is shown.
		String link = "";
		if (article != null &&
				article.optionUrl != null && !article.optionUrl.contentEquals(""))
		{
			link = article.optionUrl;
		}

		if (link == null || link.contentEquals(""))
		{
			link = stringToLoad;
		}
 
		if (link == null || link.contentEquals(""))
		{
			Toast.makeText(getActivity(), R.string.no_share_link,
			               Toast.LENGTH_SHORT).show();
		}
		else
		{
			try
			{
				final Intent share =
					new Intent(android.content.Intent.ACTION_SEND);

				String url = link;
				if (url == null)
				{
					url = "http://hubs.publisher.example/" + AppDetails.hubsCode + "/section/" + category.cat_id
							+ "/article/" + article.article_id;
				}
				share.setType("text/plain");

				// Keeps the chooser's activity out of this task when the task is reset from the
				// launcher.
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.putExtra(android.content.Intent.EXTRA_TEXT, url);
				String title = "Share article with";
				Intent chooser = Intent.createChooser(share, title);
				// The share button has tracked ext_link_share_pressed already.
				startActivity(chooser);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Null arguments keep the previously stored article and category, which is how onViewCreated
	 * re-runs a deferred load.
	 */
	public void loadArticle(HubsArticle article, HubsCategory category)
	{
		if (article != null && category != null)
		{
			this.article = article;
			this.category = category;
		}

		if (this.article != null && this.category != null)
		{
			if (!loading)
			{
				// A null loader means onCreateView has not run yet, so loading is deferred instead
				// of touching views that do not exist.
				if (loader == null)
				{
					needsToLoad = true;
				}
				else
				{
					loader.setVisibility(View.VISIBLE);
					loading = true;
				}
			}

			Log.i("ExternalArticleViewer", "Article type is: "
					+ this.article.contentType);
			Log.i("ExternalArticleViewer", "URL :" + this.article.optionUrl);

			if (needsToLoad == false)
			{
				continueLoading();
			}

		}
		else
		{
			Log.e("ExternalArticleViewer", "The Article you tried to load was null");
		}
	}

	private void continueLoading()
	{
		if (article.contentType.equalsIgnoreCase("flipbook"))
		{
			String url = article.optionUrl;
			if (!url.contains("html5/index.html"))
			{
				// String.replace changes every "index.html" in the address, not just the last one.
				url = url.replace("index.html", "html5/index.html");
			}

			url += "?noapp&appmode=1";
			webView.loadUrl(url);
		}
		else
		{
			webView.loadUrl(article.optionUrl);
		}
		// The unmodified optionUrl is kept for event reports, without the flipbook rewrite or
		// suffix.
		pageUrl = article.optionUrl;

		needsToLoad = false;
		loader.setVisibility(View.GONE);
	}

	public void setClosedFromInput()
	{
		closedFromUserInput = true;
	}

	public void close()
	{
		// Clearing these stops onViewCreated from reloading them and makes later share or tracked
		// events see null.
		stringToLoad = null;
		closedFromUserInput = true;
		article = null;
		category = null;
		pageUrl = null;
		
		FragmentManager manager = AppDetails.baseViewController.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setCustomAnimations(R.animator.slide_in_left,
				R.animator.slide_out_right, R.animator.slide_in_left,
				R.animator.slide_out_right);
		// Removal uses the same slide animations for enter, exit and their back-stack
		// counterparts; commit only schedules it.
		ft.remove(this);
		ft.commit();

		AppDetails.baseViewController.hideWebPanel();
		
	}

	/**
	 * Shows the panel again, and the address that events report, when the fragment comes back on
	 * screen.
	 */
	public void onStart()
	{
		super.onStart();
		AppDetails.baseViewController.showWebPanel();
		if (article != null)
		{
			pageUrl = article.optionUrl;
		}
	}

	/**
	 * Pairs with showWebPanel in onStart, so the panel is hidden whenever the fragment leaves
	 * the screen.
	 */
	public void onStop()
	{
		AppDetails.baseViewController.hideWebPanel();
		pageUrl = null;
		super.onStop();
	}

	public void onDestroy()
	{
		try
		{ 
				// Only a user-driven close hides the panel here; other destroys rely on onStop.
				if(closedFromUserInput == true){
					AppDetails.baseViewController.hideWebPanel();  
					
					closedFromUserInput = false;
				}

			// Exceptions, such as a null webView if the view was never created, are swallowed so
			// super.onDestroy still runs.
			webView.clearHistory();
		}

		catch (Exception e)
		{

		}

		super.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("loading", loading);

		try
		{
			// Article and category are stored as serialized byte arrays; onViewCreated turns them
			// back into objects with AppDetails.deserialize. An IOException only skips the
			// remaining keys.
			outState.putByteArray("article",
			                      AppDetails.serialize(article));
			outState.putByteArray("category",
			                      AppDetails.serialize(category));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v;

		if (savedInstanceState != null)
		{
			// The support Fragment's default onCreateView returns null, so the null check below
			// inflates the layout in that case too.
			v = super.onCreateView(inflater, container, savedInstanceState);
			loading = savedInstanceState.getBoolean("loading");
		}
		else
		{
			v = inflater.inflate(R.layout.hubs_webview, container, false);
		}

		if (v == null)
		{
			v = inflater.inflate(R.layout.hubs_webview, container, false);
		}
		PreviewApp appInfo = PreviewApp.getInstance();

		backButton = (ImageView) v.findViewById(R.id.hubs_webview_expand_button);

		String backPath = appInfo.getEWBkImageLCL();
		String sharePath = appInfo.getEWShImageLCL();
		String headColor = appInfo.getEWBannerCol();
		String divColor = appInfo.getEWDivCol();

		if (headColor != null && !headColor.equalsIgnoreCase(""))
		{
			try
			{
				// Color.parseColor throws on an unknown colour string; the catch logs it and keeps
				// the layout's own background.
				int color = Color.parseColor(headColor);
				View layout = v.findViewById(R.id.hubs_container);

				if (layout != null)
				{
					layout.setBackgroundColor(color);
				}
			}
			catch (Exception w)
			{
				Log.w("External Web View", w);
			}
		}
		else
		{
			Log.w("External WebView", "Failed to set Header color reason:(null)");
		}

		if (divColor != null && !divColor.equalsIgnoreCase(""))
		{
			try
			{
				int color = Color.parseColor(divColor);
				View layout = v.findViewById(R.id.hubs_webview_grayLine);

				if (layout != null)
				{
					layout.setBackgroundColor(color);
				}
			}
			catch (Exception w)
			{
				Log.w("External Web View", w);
			}
		}
		else
		{
			Log.w("External WebView", "Failed to set divider color reason:(null)");
		}

		if (backPath != null && !backPath.equalsIgnoreCase(""))
		{
			try
			{
				// Icon paths are URIs to local images; an empty or null path leaves the layout's
				// default icon.
				Uri path = Uri.parse(backPath);
				ImageView iv = (ImageView) v.findViewById(R.id.hubs_webview_expand_button);
				
				if (iv != null && path != null)
				{
					iv.setImageURI(path);
				}
			}
			catch (Exception w)
			{
				Log.w("External Web View", w);
			}
		}
		else
		{
			Log.w("External WebView", "Failed to set back icon reason:(null)");
		}

		if (sharePath != null && !sharePath.equalsIgnoreCase(""))
		{
			try
			{
				Uri path = Uri.parse(sharePath);
				ImageView iv = (ImageView) v.findViewById(R.id.hubs_webview_share_button);

				if (iv != null && path != null)
				{
					iv.setImageURI(path);
				}
			}
			catch (Exception w)
			{
				Log.w("External Web View", w);
			}
		}
		else
		{
			Log.w("External WebView", "Failed to set share icon reason:(null)");
		}
		
		webView = (WebView) v.findViewById(R.id.hubs_webview_webview);
		bk = (ImageView) v.findViewById(R.id.hubs_webview_floating_button);

		// The floating button starts hidden; nothing shown here makes it visible again.
		bk.setVisibility(View.GONE);
		loader = (ProgressBar) v.findViewById(R.id.webview_prog);

		// Paired with hideWebPanel in close, onStop and onDestroy.
		AppDetails.baseViewController.showWebPanel();
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		AppDetails.googleScreen = "ext_view";

		// Registers this fragment as the article fragment's external viewer, so that fragment can
		// reach it.
		AppDetails.hubsArticleFragment.externalArticleViewer = this;

		loader = (ProgressBar) view.findViewById(R.id.webview_prog);

		backButton =
			(ImageView) view.findViewById(R.id.hubs_webview_expand_button);
		// Closing through the back button sends "ext_link_closed" with the current pageUrl before
		// close clears it.
		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View arg0)
			{
				if (AppDetails.trackingOn)
				{
					eventTracker.trackEvent("ext_link_closed", "User UI Action",
					                        "Url: " + pageUrl);
				}
				close();
			}

		});

		ImageView shareButton = (ImageView) view.findViewById(R.id.hubs_webview_share_button);
		shareButton.setVisibility(View.VISIBLE);

		shareButton.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View arg0)
			{
				if (AppDetails.trackingOn)
				{
					eventTracker.trackEvent("ext_link_share_pressed",
					                        "User UI Action", "Url: " + pageUrl);
				}
				openshare();
			}

		});

		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		webView.setWebChromeClient(setupChromeClient());

		webView.setWebViewClient(setupWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		// With multiple windows and automatic window opening enabled, pages can request new
		// windows through the chrome client.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setBlockNetworkLoads(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(webView.getContext().getFilesDir().getPath() + "/database"); // Enable
																											// HTML5 offline database

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.getSettings().setDisplayZoomControls(false);
		}
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// File access is allowed for the WebView itself, but pages loaded from file URLs may
			// not read other files or other origins.
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setAlwaysDrawnWithCacheEnabled(true);

		// Restores the objects saved by onSaveInstanceState; a failed deserialize leaves whatever
		// article and category the fields already held.
		if(savedInstanceState != null)
		{
			try
			{
				article =
					(HubsArticle) AppDetails.deserialize(savedInstanceState.getByteArray("article"));
				category =
					(HubsCategory) AppDetails.deserialize(savedInstanceState.getByteArray("category"));

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			loading = savedInstanceState.getBoolean("loading");

		}

		if (loading == null) loading = false;

		// Replays a load requested before the views existed; loadArticle now finds the loader,
		// shows it and calls continueLoading.
		if (needsToLoad)
		{
			needsToLoad = false;
			loadArticle(null, null);
		}
		// Runs after the replay above, so a deferred article has continueLoading called a second
		// time here.
		if (article != null)
		{
			continueLoading();
		}

		Bundle bundle = this.getArguments();
		try
		{
			// With no arguments the bundle is null and the exception is swallowed, so nothing is
			// loaded from arguments.
			String nUrl = bundle.getString("url_to_load");
			webView.loadUrl(nUrl);
		}
		catch (Exception e)
		{
			// No arguments or no URL to load
		}
		// Issued last, so stringToLoad is the most recent load requested of the WebView.
		if(stringToLoad !=null){
			webView.loadUrl(stringToLoad);

		}
	}

	public void loadUrl(String nUrl)
	{
		try
		{
			// Looks the WebView up again from the current view; before the view exists getView is
			// null, the exception is caught and the old field is kept.
			webView = (WebView)getView().findViewById(R.id.hubs_webview_webview);
		}
		catch (Exception e)
		{
			
		}
		// A null address or missing WebView makes the call do nothing.
		if(webView != null && nUrl != null){
			webView.loadUrl(nUrl);
		}

	}
	private WebChromeClient setupChromeClient()
	{

		WebChromeClient chromeClient = new WebChromeClient()
		{

			public void onProgressChanged(WebView view, int progress)
			{

				// WebView reports progress from 0 to 100, which goes straight into the progress
				// bar.
				loader.setProgress(progress);
			}

		};

		return chromeClient;
	}

	public WebViewClient setupWebViewClient()
	{
		WebViewClient viewClient = new WebViewClient()
		{ 
			@SuppressLint("NewApi")
			public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
			{
				return super.shouldInterceptRequest(view, url);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{ 
				// Hand mailto links to an e-mail app.
				if (url.contains("mailto:"))
				{
					String email = url.replace("mailto:", "");
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
					view.getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					// Returning true stops the WebView from navigating to the mailto link itself.
					return true;
				}

				return super.shouldOverrideUrlLoading( view, url );
			}

			@Override
			public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Log.i("External Webview", "loading url: " + url);
				if (loader != null)
				{
					// The loader shown here is hidden again in onPageFinished, so it tracks each
					// page load, not only the first.
					loader.setVisibility(View.VISIBLE);
				}
			}

			public void onPageFinished(WebView view, String url)
			{
				if (loader != null)
				{
					loader.setVisibility(View.GONE);
				}
			}
		};

		return viewClient;
	}
}
