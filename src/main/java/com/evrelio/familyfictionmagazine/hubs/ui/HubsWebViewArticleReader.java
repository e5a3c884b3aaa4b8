package com.evrelio.familyfictionmagazine.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.Ad;
import com.evrelio.familyfictionmagazine.content.AdQueue;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.helper.HTML5WebView;
import com.evrelio.familyfictionmagazine.hubs.HubsArticle;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state (article, nextArticle, category, prefetchedHtml, loading, articlesShown) is
 * shared between the UI thread and the onPostExecute callbacks of its AsyncTasks, so every such
 * read and write happens on the main thread.
 */
@SuppressLint("NewApi")
public class HubsWebViewArticleReader extends Fragment {
	
	/**
	 * Public so the host can call canGoBack/goBack through it; it exists only after onCreateView
	 * has run.
	 */
	public HTML5WebView webView;
	private ProgressBar loader;
	private HubsArticle article;
	private HubsCategory category;
	private HubsArticle nextArticle;
	/**
	 * True while the spinner is shown for a page load; set in loadArticle and loadNext, cleared in
	 * continueLoadingWithHTML, and kept across recreation via the saved state.
	 */
	private Boolean loading=false;
	private Boolean addToHistory;
	private View view;
	/**
	 * Set when loadArticle runs before onViewCreated has found the spinner; onViewCreated only
	 * clears it, since loadArticle has already started the task.
	 */
	private Boolean needsToLoad=false;
	/**
	 * HTML of the "Up Next" block, rebuilt by processHtml each time a page is generated.
	 */
	private String loadMoreString="";
	/**
	 * Final page HTML of the article shown; saved in onSaveInstanceState and reloaded by
	 * onViewCreated when the view is recreated, and emptied by close so a closed reader does not
	 * reload it.
	 */
	private String lastHtml="";
	/**
	 * When true, the floating button blanks the page and loads the next article after two seconds
	 * instead of closing the reader.
	 */
	private Boolean internalView=false;
	/**
	 * Static, so one tracker is shared by every instance of this fragment.
	 */
	public static CustomEventTracker eventTracker = new CustomEventTracker();
	
	/**
	 * Set after loadNext shows an ad so that the following loadNext restarts the article count at
	 * zero instead of incrementing it.
	 */
	public Boolean adReset=false;
	/**
	 * Set by close and setClosedFromInput; onDestroy hides the base web panel only when it is set.
	 */
	private Boolean closedFromUserInput=false;
	
	/**
	 * hubID, catID and artID are filled in each time shouldOverrideUrlLoading runs and are used by
	 * openshare when the article has no option URL.
	 */
	public String hubID;
	public String catID;
	public String artID;
	private ArrayList<String> tags;
	
	public String shareURL;
	public static Toast m_currentToast;
	
	private TextView downArrow;
	private Button continueBtn;
	private TextView continueIn;
	private RelativeLayout containerAll;
	private TextView adTitle;
	/**
	 * Page HTML of nextArticle, already processed and with its images inlined; an empty or null
	 * value means no prefetched page is ready and loadNext then falls back to loadArticle.
	 */
	private String prefetchedHtml;
	/**
	 * Non-null only while backchecker is polling for the back-button image; setting it to null
	 * stops the polling.
	 */
	private Handler mHandler;
	private ImageView floatButton;
	private ImageView backButton;
	private View topBar;

	/**
	 * True when nextArticle is the first article of the following category; processHtml and
	 * NextArticleLoader read it to choose the section-style "Up Next" block and then reset it.
	 */
	private Boolean nextCategory=false;
	/**
	 * Colour of the next category as "r,g,b,alpha", ready to drop inside rgba().
	 */
	private String nextCatCol="";
	
	/**
	 * Number of loadNext calls since the last ad; needToShowAd compares it with the AdQueue
	 * threshold.
	 */
	private long articlesShown=0;
	
	/**
	 * Identifiers and titles of the article on screen, kept for the analytics events sent from the
	 * click handlers.
	 */
	private String currentArtID="";
	private String currentArtTitle="";
	private String currentCatID="";
	private String currentCatTitle="";
	/**
	 * Delay in milliseconds between backchecker runs.
	 */
	private int mInterval = 2000;
	/**
	 * backCount counts backchecker runs; the image file is checked only while it stays below
	 * maxCount, that is on the first 14 runs.
	 */
	private int backCount=0;
	private int maxCount=15;
	
	/**
	 * Compresses the bitmap to PNG and returns it as Base64; Base64.DEFAULT inserts line breaks in
	 * long output.
	 */
	public String encodeTobase64PNG(Bitmap image) {
	     Bitmap immagex=image;
	     ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	     immagex.compress(Bitmap.CompressFormat.PNG, 100, baos);
	     String imageEncoded = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
	     return imageEncoded;
	}
	/**
	 * Same as encodeTobase64PNG but with JPEG at quality 100.
	 */
	public String encodeTobase64JPEG(Bitmap image) {
	     Bitmap immagex=image;
	     ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	     immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	     String imageEncoded = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
	     return imageEncoded;
	}
	
	/**
	 * Starts loading an article: records the history flag, works out the following article, shows
	 * the spinner, starts ArticleLoader on the thread pool, and may start NextArticleLoader to
	 * fetch more articles of the category.
	 */
	public void loadArticle(HubsArticle article,HubsCategory category,Boolean addToHistory){
		this.addToHistory=addToHistory;
		loadMoreString="";
		String n= "null";
		if(article !=null){n=article.article_id;}
		if(n == null){n="null";}
		Log.e("Article Reader","1 "+n);
		// The stored article and category change only when both arguments are non-null, so a call
		// with nulls keeps the previous ones.
		if(article!=null && category!=null){
			this.article=article;
			this.category=category;
			currentArtID=this.article.getID();
			currentArtTitle=this.article.getTitle();
			currentCatID=this.category.cat_id;
			currentCatTitle=this.category.title;
		}
		
        final PreviewApp appInfo = PreviewApp.getInstance();	
         
         
         // When the local read-more image file exists, readMore points at it instead of the
         // bundled asset; readMore is used in the link appended to article bodies by
         // ArticleLoader.
         if(appInfo.getRMImgURL() != null && !appInfo.getRMImgLCL().equalsIgnoreCase("")){
        	 File file = new File(appInfo.getRMImgLCL());
        	 if(file.exists()){
        		 readMore=appInfo.getRMImgLCL();
        	 }
         }
         
		
		if(article !=null){

			// The next article is looked up within the same category first.
			nextArticle = category.nextArticle(article);
			// At the end of a category, the index of the current category in the controller's list
			// is found by id (the last match wins) and the first article of the category after it
			// becomes nextArticle.
			if(nextArticle==null){
				int placeInList=0;
				for(HubsCategory cat : AppDetails.hubsController.currentCategories){
					if(cat.getCategoryId().contentEquals(category.getCategoryId())){
						placeInList=AppDetails.hubsController.currentCategories.indexOf(cat);
					}
				}
				if(AppDetails.hubsController.currentCategories.size()>placeInList+1){
					nextArticle=AppDetails.hubsController.currentCategories.get(placeInList+1).getArticle(0);
					// The category colour becomes an rgba string with alpha 0.9; for example a
					// colour with red 51, green 102, blue 153 gives "51,102,153,0.9".
					int col = nextArticle.getColor();
					int red = Color.red(col);
					int green = Color.green(col);
					int blue = Color.blue(col);
					String rs = String.valueOf(red);
					String gs = String.valueOf(green);
					String bs = String.valueOf(blue);
					nextCatCol=rs+","+gs+","+bs+","+"0.9";
					nextCategory=true;
				}else{
					nextArticle=null;
				}
			}
			
			Log.e("Article Reader", "2");
			//Always load even if forced to load 
			// at a later time
			if(this.article !=null && this.category !=null){
				// The spinner is shown only when no load is already in progress; without a spinner
				// yet, needsToLoad is set, but the task below starts either way.
				if(!loading){
					if(this.loader==null){
						needsToLoad=true;
					}else{
						this.loader.setVisibility(View.VISIBLE);
						loading=true;
					}
				}
				Log.e("Article Reader", " FOR THE SHOW");
				// Runs on the thread pool executor so it does not wait behind pre-cache and
				// NextArticleLoader tasks started with execute, which share the serial executor.
				ArticleLoader loader =new ArticleLoader();
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this.article);

			}else{
				Log.e("Hubs ArticleViewer","The Article you tried to load was null");
			}
			Log.e("Article Reader", "3");
			
			// With a next article, more articles are requested (mode 0) when the category can load
			// more and the next article's position is at most size minus 4; for 20 downloaded
			// articles that means positions 0 to 16.
			if(nextArticle!=null){
				int size =category.currentDownloadedArticles();
				if(category.canLoadMore() && category.positionOfArticle(nextArticle)<=(size-4)){
					new NextArticleLoader().execute((long)0);
				}
			}else{
				//Load more articles attempt
				int size =category.currentDownloadedArticles();
				// With no next article, mode 1 is used, whose onPostExecute recomputes the next
				// article and injects its "Up Next" block into the page.
				if(category.canLoadMore() && category.positionOfArticle(article)<=(size)){
					new NextArticleLoader().execute((long)1);
				}
			}
		}
	}
	  
	/**
	 * canGoBack and goBack only delegate to the web view, so the host's back handling follows the
	 * web view's history.
	 */
	public boolean canGoBack(){
		return webView.canGoBack();
	}
	
	public void goBack(){
		webView.goBack();
	}
	
	/**
	 * Stops any load and clears the web view history on every pause, so back navigation does not
	 * reach pages from before the pause.
	 */
	@Override
	public void onPause(){
		super.onPause();
		webView.stopLoading();
	    webView.clearHistory();
	    webView.onPause();
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	/**
	 * Every resume with fragment arguments reloads the article named in them, so returning to the
	 * fragment fetches the page again.
	 */
	@Override
	public void onResume(){
		super.onResume();
		AppDetails.googleScreen="article_view";
		// The arguments carry "addToHistory" as a boolean and "article" and "category" as
		// serialized objects.
		Bundle args = getArguments();
		if(args != null){
			Boolean ah=args.getBoolean("addToHistory");
			HubsArticle art = (HubsArticle) args.getSerializable("article");
			HubsCategory cat = (HubsCategory) args.getSerializable("category");
			loadArticle(art, cat, ah);
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * Errors while hiding the panel or clearing history are swallowed so that super.onDestroy is
	 * always reached.
	 */
	@Override
	public void onDestroy() {
		try{
			// The base web panel is hidden only when the reader was closed by the user through
			// close or setClosedFromInput.
			if(closedFromUserInput){
				AppDetails.baseViewController.hideWebPanel();
				closedFromUserInput=false;
			}
			webView.clearHistory();
		}catch (Exception ex){
		}
		super.onDestroy();
	}
	
	private String getloadMoreString(String artId,String imgurl,String title){
		
	
		String loadMoreString="<br/>" +
				"<a href=\"nexthub://"+artId+"\">" +
				"<div class='upNextContainer' style='background-image:url("+imgurl+");'>" +
				"<div class='upNextOverlay'>" +
				"<span class='upNextText'>Up Next:</span>" +
				"<div class='upNextTitle'>"+title+"</div>" +
				"</div>" +
				"</div>" +
				"</a>";
		return loadMoreString;
	}
	
	
	/**
	 * Builds the "Up Next" block for the first article of the next category, using bkgCol (as
	 * "r,g,b,alpha") for both the container and overlay backgrounds.
	 */
	private String getloadNextCatString(String artId,String bkgCol, String title){
		String loadMoreString="<br/>" +
				"<a href=\"nexthub://"+artId+"\">" +
				"<div class='upNextSectionContainer' style='background-color:rgba("+bkgCol+");'>" +
				"<div class='upNextOverlay' style='padding-left:0 !important; background:rgba("+bkgCol+");'>" +
				"<span class='upNextSection'>Up Next:</span>" +
				"<div class='upNextTitle'>"+title+"<br/><img class='downIcon' src='shareWIcons/downArrow.png'/></div>" +
				"</div>" +
				"</div>" +
				"</a>";
		return loadMoreString;
	}
	
	public String readMore="shareWIcons/ga.png";
	
	/**
	 * Final step of a normal load: html[0] is the body or media id and the optional html[1] is the
	 * extra data (description or source URL); the page is built, themed, loaded, and the next
	 * article pre-cached.
	 */
	private void continueLoadingWithHTML(String...html){
		Log.e("Article Reader", "7");
		if(webView==null){
			Log.e("HubsWebVArticleReader","WebView is null");
			AppDetails.writeToast("An error occurred and we could not continue opening the article");
		}else{
			String add="";
			// A single argument means no extra data, and an empty string is passed on.
			if(html.length>1){
				add=html[1];
			}
			String webString = processHtml(html[0],add,article,nextArticle);
			Log.e("Article Reader", "8"); 
			
	        final PreviewApp appInfo = PreviewApp.getInstance();	
	         
	         // processHtml leaves <bodycolor> and <titlecolor> markers inside the body and title
	         // tags; each is replaced with a style attribute or removed so no marker stays in the
	         // markup. For example a body colour of "#333" gives <body style='color:#333;' >.
	         if(appInfo.getAVBodyCol() != null && !appInfo.getAVBodyCol().equalsIgnoreCase("")){
	         	String cssToAdd = "style='color:"+appInfo.getAVBodyCol()+";'";
	         	webString=webString.replace("<bodycolor>", cssToAdd);
	         }else{
	        	 webString=webString.replace("<bodycolor>", "");
	         }
	         if(appInfo.getAVTitleCol() != null && !appInfo.getAVTitleCol().equalsIgnoreCase("")){
		         	String cssToAdd = "style='color:"+appInfo.getAVTitleCol()+";'";
		         	webString=webString.replace("<titlecolor>", cssToAdd);
		     }else{
		       	 webString=webString.replace("<titlecolor>", "");
		     }
	         // A border colour adds a style block just before </head>; without one the stylesheet
	         // borders stay as they are.
	         if(appInfo.getAVBrdrCol() != null && !appInfo.getAVBrdrCol().equalsIgnoreCase("")){
	         	String cssToAdd ="<style>.dateTable{border-top:0;}" +
	         			".dateCell{border-right:1px solid"+appInfo.getAVBrdrCol()+";}" +
	         			".dateContainer{border-top:1px solid "+appInfo.getAVBrdrCol()+"; " +
	         			"border-bottom:1px solid "+appInfo.getAVBrdrCol()+";" +
	         			"}</style></head>";
	         	webString=webString.replace("</head>", cssToAdd );
	         }
			
	         if(addToHistory){
	         	webView.loadDataWithBaseURL("file:///android_asset/",webString,"text/html", "UTF-8", "article://"+article.article_id); 
	         }else{
	         	webView.loadDataWithBaseURL("file:///android_asset/",webString,"text/html", "UTF-8", null); 
	         }
			// preCacheNext empties prefetchedHtml and starts fetching nextArticle, so a page
			// prefetched for the previous article is never used for this one.
			Log.e("Article Reader", "9"); 
			//Set pre-caching working.
			preCacheNext();
			Log.e("Article Reader", "10"); 
			// The themed page is kept so onViewCreated can show it again after the view is
			// recreated.
			lastHtml=webString;
			loader.setVisibility(View.GONE);
			loading=false;
		}
	}
	
	/**
	 * Saves the loading flag, page HTML, web view state and serialized article and category; an
	 * exception is only printed, so entries written before it remain in the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		try {
			outState.putBoolean("loading", loading);
			outState.putString("lastHtml",lastHtml);
			webView.saveState(outState);
			outState.putByteArray("article", AppDetails.serialize(article));
			outState.putByteArray("category", AppDetails.serialize(category));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Page HTML and loading flag are read back here as well as in onViewCreated.
		if(savedInstanceState != null ){
			lastHtml=savedInstanceState.getString("lastHtml");
			loading = savedInstanceState.getBoolean("loading");
		}
		View view = inflater.inflate(R.layout.hubs_webview,container, false);
		this.view=view;
		this.backButton=(ImageView)view.findViewById(R.id.hubs_webview_expand_button);
		webView=(HTML5WebView) this.view.findViewById(R.id.hubs_webview_webview);
	    webView.setBackgroundColor(Color.TRANSPARENT);
	    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    floatButton=(ImageView) this.view.findViewById(R.id.hubs_webview_floating_button);
	    floatButton.bringToFront();
	    floatButton.setVisibility(View.VISIBLE);
	    
	    topBar=view.findViewById(R.id.hubs_container);
	    topBar.setVisibility(View.GONE);
	    
	    containerAll=(RelativeLayout)view.findViewById(R.id.hubs_article_list);
	    
	    continueBtn=(Button)view.findViewById(R.id.hubs_webview_continue);
	    // The continue button appears when the ad countdown ends; it loads the next article and
	    // puts back the white background, floating button and hidden ad labels that loadNext
	    // changed for the ad.
	    continueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadNext();
				continueBtn.setVisibility(View.INVISIBLE);
				adTitle.setVisibility(View.INVISIBLE);
				containerAll.setBackgroundColor(android.graphics.Color.WHITE);
				webView.setBackgroundColor(android.graphics.Color.WHITE);
				floatButton.setVisibility(View.VISIBLE);
				downArrow.setVisibility(View.INVISIBLE);
			}
		});
	    final PreviewApp appInfo = PreviewApp.getInstance();	
         
    
         // The back image comes from a local file; if the file is not there yet, backchecker polls
         // for it.
         if(appInfo.getAVBKImgLCL() != null && !appInfo.getAVBKImgLCL().equalsIgnoreCase("")){
        	 File file = new File(appInfo.getAVBKImgLCL());
        	 if(file.exists()){
        		 Uri url = Uri.parse(appInfo.getAVBKImgLCL());
        		 floatButton.setImageURI(url);
        	 }else{
        		 // Starts polling every mInterval ms until the file appears.
        		 recheckbackImage();
        	 }
         }
        
	    continueIn=(TextView)view.findViewById(R.id.hubs_webview_continue_in);
	    adTitle=(TextView)view.findViewById(R.id.ad_title);
	    downArrow=(TextView)view.findViewById(R.id.hubs_webview_downArrow);

	    // The base web panel is shown each time the view is created; onDestroy hides it again
	    // after a user close.
	    AppDetails.baseViewController.showWebPanel();
		return view;
	}
	/**
	 * Creates the handler on the calling thread and runs the first check at once instead of after
	 * a delay.
	 */
	private void recheckbackImage() {
		mHandler = new Handler();
		backchecker.run();
	}
	/**
	 * Polls for the local back-button image and sets it on the floating button once the file
	 * exists, then removes its callbacks and drops the handler so it stops re-posting itself.
	 */
	Runnable backchecker = new Runnable()
	{
	    @Override 
	    public void run() {
	    backCount=backCount+1;
	    // The file is checked only while the run count stays below maxCount.
	    if(backCount<maxCount){
	    	final PreviewApp appInfo = PreviewApp.getInstance();	
			 String backIconUrl = appInfo.getAVBKImgLCL();
			 ImageView backIconView= (ImageView) view.findViewById(R.id.hubs_webview_floating_button);
		     if (backIconView!=null && backIconUrl!=null && !backIconUrl.equalsIgnoreCase("")) {
		    	 File f = new File(backIconUrl);
		    	 if(f.exists()){
		    		 Uri iconUri = Uri.parse(backIconUrl);
					 if(backIconView !=null){
						 backIconView.setImageURI(iconUri);
					 }
		    		// Removing callbacks and clearing mHandler stops the re-posting at the end of
		    		// run.
		    		if (mHandler != null) { mHandler.removeCallbacks(backchecker); }
		    		mHandler=null;	
		    		return;
		    	 }
		    }  
	    }  
	       // Re-posts itself while mHandler is still set.
	       if (mHandler != null) { mHandler.postDelayed(backchecker, mInterval); }  
	    }  
	};
	/**
	 * Restores the web view state from the saved bundle; onViewCreated also restores it from the
	 * same bundle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    if (savedInstanceState != null && webView != null)
	    webView.restoreState(savedInstanceState);
	}
	
	public void setClosedFromInput(){
		closedFromUserInput=true;
	}
	
	/**
	 * Removes this fragment with slide animations; setting closedFromUserInput first makes
	 * onDestroy hide the web panel, and clearing lastHtml prevents a reload of this page.
	 */
	public void close(){
		closedFromUserInput=true;
		lastHtml="";
		webView.stopLoading();
		FragmentManager manager = AppDetails.baseViewController.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
	    // The same enter and exit animations are used for the pop-enter and pop-exit cases.
	    ft.setCustomAnimations(R.animator.slide_from_bottom,R.animator.slide_from_top,R.animator.slide_from_bottom,R.animator.slide_from_top );
		ft.remove(this);
		ft.commit();
	}

	/**
	 * Wires the back and floating buttons, configures the web view, then restores article,
	 * category and page HTML from the saved state and reloads the saved page if there is one.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		loader =(ProgressBar)view.findViewById(R.id.web_pinner);
		backButton=(ImageView)view.findViewById(R.id.hubs_webview_expand_button);
		backButton.setVisibility(View.VISIBLE);
		// The back button always closes the reader, unlike the floating button whose action
		// depends on internalView.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		
		floatButton=(ImageView)view.findViewById(R.id.hubs_webview_floating_button);
		// In internal view the floating button blanks the page and loads the next article after a
		// 2000 ms delay; otherwise it tracks the close (when tracking is on) and closes the
		// reader.
		floatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(internalView){
					webView.loadUrl("about:blank");
					internalView=false;
					//Load after 2 secs.
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			          public void run() {
							loadNext();
			          }
			        }, 2000);
				}else{
					if(AppDetails.trackingOn){
						eventTracker.trackEvent("article_closed_via_button", "User UI Action","Article id: "+currentArtID+","+"Article name: "+currentArtTitle);
					}
					close();
				}
			}
		});

		// The client built by setupWebViewClient is what turns the page's custom link schemes into
		// app actions.
		this.webView.setWebViewClient(setupWebViewClient());
		// JavaScript is needed for share.js in the generated page and for the javascript: URL that
		// NextArticleLoader uses to fill the "Up Next" block.
		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.getSettings().setSupportMultipleWindows(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(false);
		this.webView.getSettings().setBlockNetworkImage(false);
		this.webView.getSettings().setBlockNetworkLoads(false);

		this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		//HTML5 API flags
		this.webView.getSettings().setDatabaseEnabled(true);
	    final String databasePath = this.webView.getContext().getFilesDir().getPath() + "/database";
	    this.webView.getSettings().setDatabasePath(databasePath);
	    this.webView.getSettings().setDomStorageEnabled(true);
	    this.webView.getSettings().setAppCacheEnabled(true);
		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		this.webView.getSettings().setAllowFileAccess(true);
		this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// From API 16 on, scripts in file URLs are denied access to other file URLs and to all
		// origins; any exception from these setters is ignored.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			try{
				this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
				this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}catch (Exception ex){
				
			}
		}
		
		this.webView.getSettings().setAppCacheEnabled(true);
		
		
		//HTML flag
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Article and category come back from the serialized byte arrays written in
		// onSaveInstanceState; a failure is only printed and leaves the fields as they were.
		if(savedInstanceState != null){
			try {
				article = (HubsArticle)AppDetails.deserialize(savedInstanceState.getByteArray("article"));
				category = (HubsCategory)AppDetails.deserialize(savedInstanceState.getByteArray("category"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			loading = savedInstanceState.getBoolean("loading");
			lastHtml=savedInstanceState.getString("lastHtml");
			this.webView.restoreState(savedInstanceState);
		}
		
		// Null checks for values missing from the bundle, so the Boolean test and the
		// equalsIgnoreCase call below work.
		if(loading==null){loading=false;}
		if(lastHtml==null){lastHtml="";}
		if(needsToLoad){
			needsToLoad=false;
		}	
		
	    if(!lastHtml.equalsIgnoreCase("")){
			this.webView.loadData(lastHtml, "text/html", "UTF-8");
			this.webView.loadDataWithBaseURL("file:///android_asset/",lastHtml,"text/html", "UTF-8", "article://"+article.article_id); 

			loader.setVisibility(View.GONE);
			
			this.webView.reload();
		}
	}
	
	/**
	 * Opens the URL in the YouTube app when installed, else in whatever handles the view intent.
	 */
	public static void viewYoutube(Context context, String url)
	{
	    final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	    viewWithPackageName(context,url,YOUTUBE_PACKAGE);
	}

	/**
	 * Sends a view intent, aimed at the given package only when isAppInstalled finds it; if that
	 * start throws, the intent is sent again without a package so the system picks a handler.
	 */
	public static void viewWithPackageName(Context context,String url, String packageName)
	{
	    try {
	        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
	        if(isAppInstalled(context, packageName)){
	            viewIntent.setPackage(packageName);
	        }
	        context.startActivity(viewIntent);
	    } catch (Exception e) {
	        // Fall back to browser
	        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
	        context.startActivity(viewIntent);
	    }
	}

	/**
	 * Returns true when the package manager can find the package and false on
	 * NameNotFoundException.
	 */
	public static boolean isAppInstalled(Context context, String packageName)
	{
	    PackageManager packageManager = context.getPackageManager();
	    boolean installed = false;
	    try {
	        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}
	
	/**
	 * Builds the client that drives the spinner and routes every link tapped in the page, since
	 * shouldOverrideUrlLoading always returns true and loads pages itself.
	 */
	public WebViewClient setupWebViewClient(){
	      WebViewClient viewClient=new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url){
						super.onPageFinished(view, url);
						if(loader !=null){ loader.setVisibility(View.INVISIBLE);  }
					}

					@Override
					@SuppressLint("NewApi") 
					public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				        return super.shouldInterceptRequest(view, url); 
				    }
					
					@Override
				    public void onPageStarted(WebView view, String url, Bitmap favicon) {
						if(url.contains("article://")){
							String id = url.replace("article://", "");
							HubsArticle art =category.getArticleWithId(id);
							if(art !=null){
								loadArticle(art, category, false);
							}else{
								Log.e("Web View","Closing to avoid crash");
								close();
							}
						}
						if(loader !=null){loader.setVisibility(View.VISIBLE); }
						
					}


					@Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
						hubID=AppDetails.hubsCode;
						catID=category.getCategoryId();
						artID=article.article_id;
						// The share URL and the hubID, catID and artID fields are refreshed on
						// every link tap, before openshare might use them.
						shareURL="http://share.example/"+hubID+"/section/"+catID+"/article/"+artID;
						Log.i("Hubs Article Reader","Checking url for loading: "+url);
						//Web links and PDFs open in the external link viewer
						if(url.contains("http://") || url.contains("https://") || url.contains("threedissueinternal://") || url.contains(".pdf")){	
							String nUrl=url;
							nUrl=nUrl.replace("threedissueinternal://", "http://");
							nUrl=nUrl.replace("threedissueinternals://", "http://");
							
							if(nUrl.contains(".pdf")){
								String googleDocs = "https://docs.google.com/viewer?embedded=true&url=";
								nUrl= googleDocs + nUrl;
							}
							
							// One external viewer fragment is kept on the shared article fragment
							// and reused for every link.
							if(AppDetails.hubsArticleFragment.externalArticleViewer ==null){
								AppDetails.hubsArticleFragment.externalArticleViewer=new HubsExternalLinkWebView();
							}
							
							FragmentManager manager = AppDetails.baseViewController.getSupportFragmentManager();
							// Pending transactions are run first so isAdded reflects any earlier
							// add before deciding whether to add or show.
							manager.executePendingTransactions();
							FragmentTransaction ft = manager.beginTransaction();
							AppDetails.hubsArticleFragment.externalArticleViewer.stringToLoad=nUrl;
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_right,R.animator.slide_in_left,R.animator.slide_out_right );
							// The viewer is added under the "ext_article_view" tag the first time,
							// and the open is tracked only then; afterwards it is only shown.
							// Either way the step goes on the back stack so back returns to the
							// article.
							if (!AppDetails.hubsArticleFragment.externalArticleViewer.isAdded()){
								ft.add(R.id.baseView,AppDetails.hubsArticleFragment.externalArticleViewer,"ext_article_view");
								if(AppDetails.trackingOn){
									eventTracker.trackEvent("ext_link_opened", "User UI Action", "Url: "+url);
								}
							}else{
								ft.show(AppDetails.hubsArticleFragment.externalArticleViewer);
							}
							ft.addToBackStack("ext_article_view");
							ft.commit(); 
							return true;
					     }else if(url.startsWith("tel:")){
					    	//Dial in the phone app
					    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					    	// Phone links open the dialler with the number filled in, without
					    	// placing the call.
					    	startActivity(intent);
					    }else if(url.contains("article://")){
					    	//Load new article in the webview
					    	
					    	String id = url.replace("article://", "");
					    	// Loads the linked article in the same category without history, or
					    	// closes the reader when the id is not found there.
					    	HubsArticle art =category.getArticleWithId(id);
					    	if(art !=null){
					    		loadArticle(art, category, false);
					    	}else{
					    		close();
					    	}
					    }else if(!url.contains("file://") || url.contains("file:///")){
					    	//Bare file:// links are ignored
					    	if(url.contains("nexthub://")){
						    	//Load next and track the up-next events
								String prevArtID = currentArtID;
								// The current article's identity is captured before loadNext,
								// because loadNext moves article to the next one.
								String prevArtName = currentArtTitle;
								String prevCatID = currentCatID;
								String prevCatName = currentCatTitle;
						    	// loadNext may show an ad instead of the next article, in which
						    	// case article and category below are still the current ones.
						    	loadNext();
								String nextArtID = article.getID();
								String nextArtName = article.title;
								String sectionID = category.cat_id;
								String sectionName = category.title;
						    	// A section event is sent in addition to the article event only
						    	// when the category id changed.
						    	if(AppDetails.trackingOn){
									eventTracker.trackEvent("article_via_upnext", "User UI Action","Article id: "+nextArtID+","+"Article name: "+nextArtName+
											","+"Previous article id: "+prevArtID+","+"Previous article name: "+prevArtName+","+"Section id: "+
											sectionID+","+"Section name: "+sectionName);
									if(!category.cat_id.equals(prevCatID)){
										eventTracker.trackEvent("section_via_upnext", "User UI Action","Section id: "+category.cat_id+","+"Section name: "+category.title+","+"Previous section id: "+prevCatID+","+"Previous section name: "+prevCatName);
									}
						    	}
						    }else if(url.contains("sharetime://")){
						    	//Share and track the share event
						    	openshare();
						    	// The share event is tracked after the share sheet has been
						    	// requested.
						    	if(AppDetails.trackingOn){
						    		eventTracker.trackEvent("article_share_pressed", "User UI Action","Article id: "+currentArtID+","+"Article name: "+currentArtTitle);
								}
						    }else if(url.contains("threedissueinternal://")){
					    		//Load external url
					    		url=url.replace("threedissueinternal://", "http://");

					    		Log.i("Hubs Article Reader","Found external link: "+url);
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
						    }else if(url.contains("threedissueinternals://")){
					    		//Load external url
					    		url=url.replace("threedissueinternals://", "https://");

					    		Log.i("Hubs Article Reader","Found external link: "+url);
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
						    }else if(url.contains("youtube.com")){
								viewYoutube(AppDetails.baseViewController, url);
						    }else if(url.contains("player.vimeo")){
						    	Intent intent = new Intent(Intent.ACTION_VIEW);
						    	intent.setData(Uri.parse(url));
						    	startActivity(intent);
						    }else{
						    	// Any other URL is loaded in this web view; because true is
						    	// returned below, this is the only way such a page loads.
						    	view.loadUrl(url);
						    }
					    }
						return true;
					}

					@Override
					public void onLoadResource(WebView view, String url) {
						if(url.contains("file://") && !url.contains("file:///")){
							url=url.replace("file://", "http://");
						}
						super.onLoadResource(view, url);
					}
			};
		  return viewClient;
	}
	
	/**
	 * Opens the system share sheet with the article title as subject and its option URL as text,
	 * or the share URL built from hubID, catID and artID when there is none; any exception is only
	 * printed.
	 */
	protected void openshare() {
	
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			String url = article.optionUrl;
			if(url==null){
				url="http://share.example/"+hubID+"/section/"+catID+"/article/"+artID;
			}
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra(Intent.EXTRA_SUBJECT, article.title);
			intent.putExtra(Intent.EXTRA_TEXT,url);
			String title = "Share article with";
			Intent chooser = Intent.createChooser(intent, title);
			startActivity(chooser);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
		  
		  /**
		   * An ad is due when at least the AdQueue's N articles have been shown since the last ad
		   * and the queue has ads for this category's title.
		   */
		  private Boolean needToShowAd(){
			 AdQueue aq=AdQueue.getInstance();
			 long afterArt=aq.showAdAfterNArticles();
			 return  ((articlesShown>=afterArt)  && (aq.hasAdsForSection(category.getTitle())));
		  }
		  
		/**
		 * Counts down for 1000 plus num times 1000 ms with one-second ticks and then shows the
		 * continue button; for num 5 it runs 6000 ms and the label counts down from about 5.
		 */
		private void adCountDown(long num){
			new CountDownTimer(1000+(num*1000), 1000) {
			     public void onTick(long millisUntilFinished) {
			    	 continueIn.setVisibility(View.VISIBLE);
		             continueIn.setText("Seconds remaining: " + millisUntilFinished / 1000);
			     }
			
			     public void onFinish() {
			    	 continueIn.setVisibility(View.INVISIBLE);
			    	 continueBtn.setVisibility(View.VISIBLE);
			     }
			  }.start();
		}	
		 
		/**
		 * Starts the ad countdown as a side effect and returns a page wrapping the ad image in its
		 * link, using the landscape or portrait image to match the current orientation.
		 */
		private String getAdHtml(Ad adIn){
			adCountDown(adIn.getTimeout());
			String html;
			if(AppDetails.landscape){
				html="<html>" +
						"<body>"+
						"<div align='center' style='max-height: 80% !important; max-width:100% !important; display: block;margin-left: auto;margin-right: auto;'>" +
						"<a href='"+adIn.getUrl()+"'><img width='100%' height='100%' src='"+adIn.getSourceL()+"'/></a></div>" +
						"</body>" + 
						"</html>";
			}else{
				html="<html>" +
						"<body>"+
						"<div align='center' style='max-height: 80% !important;'><a href='"+adIn.getUrl()+"'><img width='100%' height='100%' src='"+adIn.getSourceP()+"'/></a></div>" +
						"</body>" + 
						"</html>";
			}
			return html;
		}
	
	  /**
	   * Moves to the next item: an ad when one is due, else the prefetched page of the next
	   * article, else a fresh loadArticle of nextArticle in its own category.
	   */
	  private void loadNext(){
		  //load article animation
		  if(adReset){
			  // After an ad the count restarts at zero instead of incrementing. With a threshold
			  // of 2: the first call counts 1, the second counts 2 and shows an ad, and the third
			  // (from the continue button) resets to 0 and shows the article.
			  articlesShown=0;
			  adReset=false;
		  }else{
			  articlesShown++;
		  }
		  // The ad path blanks the page, slides the web view up from below, loads the ad page and
		  // recolours the screen from the ad; the floating button is hidden so only the continue
		  // button moves on.
		  if(AppDetails.isAdEnabled && needToShowAd()){
			  webView.loadUrl("about:blank");
			  webView.measure(webView.getWidth(), webView.getHeight());
			  float height = (float)webView.getMeasuredHeight();
			  
			  adTitle.setVisibility(View.VISIBLE);
			  TranslateAnimation slide; 
			  // fillAfter keeps the end offset, so the ad stays 14 px (landscape) or 180 px
			  // (portrait) below the top, leaving room for the ad title.
			  if(AppDetails.landscape){
				 slide = new TranslateAnimation(0, 0, height, 14);
			  }else{
				 slide = new TranslateAnimation(0, 0, height, 180);
			  }
			  slide.setDuration(900);
			  slide.setFillAfter(true);
			  webView.startAnimation(slide);
			  //Ad here
			  Ad adUp = AdQueue.getInstance().getNextAdForSection(category.getTitle());
			  webView.loadDataWithBaseURL("file:///android_asset/",getAdHtml(adUp),"text/html", "UTF-8", "advert://"); 
			  // Ad colours are parsed with Color.parseColor, so they must be in a format it
			  // accepts such as "#RRGGBB".
			  adTitle.setTextColor(Color.parseColor(adUp.getTextColour()));
			  adTitle.setText(adUp.getHeadText());
			  continueBtn.setTextColor(Color.parseColor(adUp.getTextColour()));
			  downArrow.setTextColor(Color.parseColor(adUp.getTextColour()));
			  downArrow.setVisibility(View.VISIBLE);
			  continueBtn.setText(adUp.getSkipText());
			  containerAll.setBackgroundColor(Color.parseColor(adUp.getBackground()));
			  webView.setBackgroundColor(Color.parseColor(adUp.getBackground()));
			  floatButton.setVisibility(View.INVISIBLE); 
			  // Marks that an ad was shown so the next call resets articlesShown.
			  adReset=true;
		  }else if(prefetchedHtml!=null && !prefetchedHtml.equalsIgnoreCase("")){
			  //if pre-fetched html exists load it instead
			  webView.loadUrl("about:blank");
			  // The prefetched path slides the blanked view up from its own height to its normal
			  // position.
			  webView.measure(webView.getWidth(), webView.getHeight());
			  float height = (float)webView.getMeasuredHeight();
			  TranslateAnimation slide = new TranslateAnimation(0, 0, height, 0);
			  slide.setDuration(900);
			  slide.setFillAfter(true);
			  webView.startAnimation(slide);
			  
			  // The prefetched page is loaded with history, and article moves to nextArticle while
			  // category stays the same; this fits because preCacheNext only prefetches articles
			  // of the current category.
			  addToHistory=true;
			  loadMoreString="";
			  if(nextArticle !=null && category !=null){
					article=nextArticle;
					currentArtID=article.getID();
					currentArtTitle=article.getTitle();
			  }
				// The article after the new one is worked out and more articles are requested on
				// the same terms as in loadArticle.
				if(article !=null){
				    nextArticle = category.nextArticle(article);
					if(nextArticle!=null){
					    int size =category.currentDownloadedArticles();
						if(category.canLoadMore() && category.positionOfArticle(nextArticle)<=(size-4)){
							new NextArticleLoader().execute((long)0);
						}
					}else{
						//Load more articles attempt
						int size =category.currentDownloadedArticles();
						if(category.canLoadMore() && category.positionOfArticle(article)<=(size)){
							new NextArticleLoader().execute((long)1);
						}
					}
					
				}
				
				//Always load even if forced to load 
				// at a later time
				if(article !=null && category !=null){
					if(!loading){
						if(loader==null){
							needsToLoad=true;
						}else{
							loader.setVisibility(View.VISIBLE);
							loading=true;
						}
					}
					
					// The prefetched page still has its colour markers, so they are filled here
					// the same way continueLoadingWithHTML fills them.
					final PreviewApp appInfo = PreviewApp.getInstance();	
			         
			         if(appInfo.getAVBodyCol() != null && !appInfo.getAVBodyCol().equalsIgnoreCase("")){
			         	String cssToAdd = "style='color:"+appInfo.getAVBodyCol()+";'";
			         	prefetchedHtml=prefetchedHtml.replace("<bodycolor>", cssToAdd);
			         }else{
			        	 prefetchedHtml=prefetchedHtml.replace("<bodycolor>", "");
			         }
			         if(appInfo.getAVTitleCol() != null && !appInfo.getAVTitleCol().equalsIgnoreCase("")){
				         	String cssToAdd = "style='color:"+appInfo.getAVTitleCol()+";'";
				         	prefetchedHtml=prefetchedHtml.replace("<titlecolor>", cssToAdd);
				     }else{
				       	 prefetchedHtml=prefetchedHtml.replace("<titlecolor>", "");
				     }
			         if(appInfo.getAVBrdrCol() != null && !appInfo.getAVBrdrCol().equalsIgnoreCase("")){
			         	String cssToAdd ="<style>.dateTable{border-top:0;}" +
			         			".dateCell{border-right:1px solid"+appInfo.getAVBrdrCol()+";}" +
			         			".dateContainer{border-top:1px solid "+appInfo.getAVBrdrCol()+"; " +
			         			"border-bottom:1px solid "+appInfo.getAVBrdrCol()+";" +
			         			"}</style></head>";
			         	prefetchedHtml=prefetchedHtml.replace("</head>", cssToAdd );
			         }
					// The prefetched page is loaded without calling continueLoadingWithHTML, so
					// the loading flag set above is not reset here.
					webView.loadDataWithBaseURL("file:///android_asset/",prefetchedHtml,"text/html", "UTF-8", "article://"+article.article_id); 
					preCacheNext();
				}
			  
		  }else{
			  // Fallback with no ad and no prefetched page: the next article is loaded with the
			  // category found by its own category id, which may be the next section.
			  loadArticle(nextArticle, AppDetails.hubsController.getCategoryWithId(nextArticle.categoryId), true);
		  }
	  }
	  
	  /**
	   * Starts fetching the page of nextArticle in the background; the result reaches
	   * prefetchedHtml through postPreCache and ImageCacher.
	   */
	  private void preCacheNext(){
		  // Emptied first so loadNext does not show a stale page while the new one is still being
		  // fetched.
		  prefetchedHtml="";
			// The first article of the next section is loaded with its own section when it is up.
			if(nextArticle !=null && nextArticle.categoryId.equals(category.cat_id)){
				// Only an article of the current category is prefetched; the first article of the
				// next section is loaded by loadArticle instead.
				ArticleLoader preCacheTask =new ArticleLoader();
				preCacheTask.preCache=true;
				preCacheTask.execute(nextArticle);
			}

	  }
	  
	  /**
	   * Builds the prefetched page for nextArticle with the article after it as its "Up Next"
	   * target, then has ImageCacher inline its images. processHtml also rewrites loadMoreString
	   * and clears nextCategory as a side effect.
	   */
	  private void postPreCache(String...html){
			String add="";
			if(html.length>1){
				add=html[1];
			}
			String webString = processHtml(html[0],add,nextArticle,category.nextArticle(nextArticle));
			//Image cacher
			new ImageCacher().execute(webString);
	  }
	  
	  /**
	   * Stores the finished page for loadNext; this runs in ImageCacher's onPostExecute, on the
	   * main thread.
	   */
	  private void postImageCache(String ...html){
		 prefetchedHtml=html[0];
	  }
	  
	  /**
	   * Fetches one article's content in the background from the local cache or the hub API, then
	   * either shows it or, in pre-cache mode, passes it to postPreCache.
	   */
	  private class ArticleLoader extends AsyncTask<HubsArticle, String, String> {
		  
		  HubsArticle inputArticle;
		  private String extraData;
		  /**
		   * extraData is written by getSavedHtml or getHtml on the worker thread and read in
		   * onPostExecute.
		   */
		  private Boolean preCache=false;
		  
		  @Override
		    protected void onPreExecute() {
			  Log.e("Article Reader", "onPre called");
		  }
		  @Override
		  protected String doInBackground(HubsArticle... params) {
			  Log.e("Article Reader", "4");
			  inputArticle=params[0];
			  // Slideshare articles are requested with an "s" appended to the id.
			  String id = inputArticle.article_id;
			  if(inputArticle.contentType  !=null && inputArticle.contentType.equals("slideshare")){
				  id+="s";
			  }
			  String jsonUrl = category.hubsUrl + category.hubId
					+ "/category/" + category.getCategoryId()
					+ "/article/" + id + "?appkey="+AppDetails.appkey;
			  
			// The cache file is named categoryId_articleId, for example "3_42"; in offline mode
			// the cache is always read, giving an empty body when the file is missing.
			String html="";
			//If offline or cached
			 if(AppDetails.loadOfflineApp || cachedHtmlExists(inputArticle.categoryId+"_"+inputArticle.article_id, inputArticle.contentType)){
				 html=getSavedHtml(inputArticle.categoryId+"_"+inputArticle.article_id, inputArticle.contentType);
			 }else{
			  	html= getHtml(jsonUrl );
			 }
			 Log.e("Article Reader", "5");
			// In pre-cache mode a null result becomes empty so onPostExecute takes a pre-cache
			// branch instead of the failure branch that closes the reader.
			if(html==null && preCache){ html="";}
			return html; 
		  }
		  
		  @Override
		  protected void onProgressUpdate(String... strings) {
		  }
		  
		  /**
		   * Branch order: a normal load with content is shown; facebook, twitter and google types
		   * are shown or pre-cached even with a null body, because processHtml builds their page
		   * from the article fields; other pre-cache results go to postPreCache; anything else
		   * shows a failure toast and closes the reader.
		   */
		  @Override
		  protected void onPostExecute(String html) {
			  Log.e("Article Reader", "6");
			  if(html !=null && !preCache){
				  continueLoadingWithHTML(html,extraData);
			  }else if(
					  inputArticle.contentType.equalsIgnoreCase("facebook") ||
					  inputArticle.contentType.equalsIgnoreCase("twitter") ||
					  inputArticle.contentType.equalsIgnoreCase("google")
			  ){
				  //Special cases for tweets and fb post and googles (display a web page)
				  if(!preCache){
					  //Load regular version
					  continueLoadingWithHTML(html,extraData);
				  }else{
					  // A pre-cache of a social-type article follows the same path as other
					  // pre-cached content.
					  postPreCache(html,extraData);
				  }
			  }else if(html !=null && preCache){
				  //precache calls. no need to continue
				  postPreCache(html,extraData);
			  }else if(inputArticle !=null){
				  //Load failed. need to close the article
				  Toast.makeText(AppDetails.baseViewController.getBaseContext(), R.string.article_fail, Toast.LENGTH_SHORT).show();
				  // Marking the close as user input makes onDestroy hide the web panel.
				  setClosedFromInput();
				  close();
			  }
		  }



		/**
		 * Checks only that the cache file exists in the app's private files; the type is not used.
		 */
		private Boolean cachedHtmlExists(String fileName,String typeIn){
			File file = AppDetails.appContext.getFileStreamPath(fileName);
			return file.exists();
		}
		
		/**
		 * Reads a cached article: the file holds a serialized String of the article's JSON item,
		 * and the fields used depend on the content type; any read or parse error is logged and
		 * the body gathered so far (empty at first) is returned.
		 */
		private String getSavedHtml(String fileName,String typeIn){

			String html="";
			String type=typeIn;
			File file = AppDetails.appContext.getFileStreamPath(fileName);
			if(file.exists()){
				InputStream inputStream = null;
				ObjectInput input = null;
				try {
					
					// Opened through the app context, so the file is looked up in the app's
					// private files directory by name.
					inputStream = AppDetails.appContext.openFileInput(fileName);
					input = new ObjectInputStream(inputStream);
					
					String readIn = (String) input.readObject();
					try{
						JSONObject item = new JSONObject(readIn);		
						// For articles the first img tag is removed from the body and a link to
						// the source URL, showing the readMore image, is appended.
						if(type.equals("articles")){
							
							html=item.get("bodyZ").toString();
							extraData=item.get("url").toString();
							String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+(extraData)+"' class='stealth'><img class='orgArticleAlert' src='" + readMore + "'/></a></div>";
							html=item.get("bodyZ").toString();
							
							// The pattern matches an opening or closing img tag; replace then
							// removes every copy of the first match, so "<p><img
							// src='a.jpg'>Hi</p>" becomes "<p>Hi</p>".
							String patternStr = "[<](/)?img[^>]*[>]";
							Pattern pattern = Pattern.compile(patternStr);
							Matcher matcher = pattern.matcher(html);
							if(matcher.find()){
								String b=matcher.group(0);
								html=html.replace(b,"");
							}
							html+=additional;
						}else if(type.equals("email")){
							html=item.get("bodyZ").toString();
							extraData="";
						}else if(type.equals("google-alerts")){
							extraData=item.get("url").toString();
							String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+(extraData)+"' class='stealth'><img class='orgArticleAlert' src='" + readMore + "'/></a></div>";
							html=item.get("bodyZ").toString();
							// Google alerts remove only the first img tag and append the same
							// source link.
							html = html.replaceFirst("[<](/)?img[^>]*[>]","");
							html= html +additional;
							Log.d("GoogleAlerts HTML:", html);
						}else if(type.equals("youtube")){
							// For video types the body is just the video id and the description
							// goes into extraData; processHtml builds the player markup from them.
							html=item.get("yt_video_id").toString();
							extraData=item.get("description").toString();
						}else if(type.equals("vimeo")){
							html=item.get("video_id").toString();
							extraData=item.get("description").toString();
						}else if(type.equals("slideshare")){
							html=item.get("image").toString();
							extraData=item.get("description").toString();
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}catch (FileNotFoundException e) {
					// Each failure is logged and the stream is still closed in the finally block
					// below.
					Log.e("AppDetails.load","Error loading application data from file. FileNotFound error.");
				} catch (ClassNotFoundException e) {
					Log.e("AppDetails.load","Error loading application data from file. ClassNotFound error.");
				} catch (IOException e) {
					Log.e("AppDetails.load","Error loading application data from file. IO error.");
				} finally {
					try {
						if(inputStream!=null){
							inputStream.close();
						}
						if(input!=null){
							input.close();
						}
					} catch (IOException e) {
						Log.e("AppDetails.load","Error closing application file  after loading data. IO error.");
					}
				}	
			}
			return html;
		}
		
		  
	      /**
	       * Requests the article JSON from the hub API and extracts the body for the article's
	       * content type, returning null on a non-200 status, any exception, or an empty body; a
	       * type without a branch below therefore always gives null.
	       */
	      private String getHtml(String urlString){
			  String html="";
			  URI url;
			  try { url = new URI(urlString);
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet request =new HttpGet(url);
					// The Accept header asks the API for JSON.
					request.setHeader("Accept", "application/json");
		  			HttpResponse response = httpclient.execute(request);
		  			// Any status other than 200 returns null without reading the body.
		  			if(response.getStatusLine().getStatusCode() ==200){
		  				InputStream is = response.getEntity().getContent();
		  				BufferedReader input = new BufferedReader(new InputStreamReader(is));
			    		  String line;
			    		  StringBuilder sb = new StringBuilder();
			    		  while ((line = input.readLine()) != null) {
			    			  sb.append(line+"\n");
			    		  }
			    		  String jsonString=sb.toString();
			    		  // The article fields sit under the top-level "item" object.
			    		  JSONObject jObject  = new JSONObject(jsonString);
			    		  JSONObject item = (JSONObject) jObject.get("item");
			    		  if(inputArticle.contentType.equals("articles")){
				    		  item.get("bodyZ").toString();
				    		  extraData=item.get("url").toString();
				    		  String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+(extraData)+"' class='stealth'><img class='orgArticleAlert' src='" + readMore + "'/></a></div>";
				    		  html=item.get("bodyZ").toString();
				    			String patternStr = "[<](/)?img[^>]*[>]";
				    			Pattern pattern = Pattern.compile(patternStr);
				    			Matcher matcher = pattern.matcher(html);
				    			if(matcher.find()){
				    				String b=matcher.group(0);
				    				String imageURL=article.imageURL;
				    				html=html.replace(b,"");
					    			
				    			}
				    			html+=additional;
			    		  }else if(inputArticle.contentType.equals("email")){
			    			  html=item.get("bodyZ").toString();
			    			  extraData="";
			    		  }else if(inputArticle.contentType.equals("google-alerts")){
			    			  extraData=item.get("url").toString();
			    			  String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+(extraData)+"' class='stealth'><img class='orgArticleAlert' src='" + readMore + "'/></a></div>";
				    		  html=item.get("bodyZ").toString();
				    		  html = html.replaceFirst("[<](/)?img[^>]*[>]","");
				    		  html= html +additional;
				    		  Log.d("GoogleAlerts HTML:", html);
			    		  }else if(inputArticle.contentType.equals("youtube")){
			    			  html=item.get("yt_video_id").toString();
			    			  extraData=item.get("description").toString(); 
			    		  }else if(inputArticle.contentType.equals("vimeo")){
			    			  html=item.get("video_id").toString();
			    			  extraData=item.get("description").toString();
			    		  }else if(inputArticle.contentType.equals("slideshare")){
			    			  html=item.get("image").toString();
			    			  extraData=item.get("description").toString();
			    		  }
		  			}else{
		  				return null;
		  			}
		  	  }catch(Exception ex){
		  		  // Any failure (bad URL, network error, malformed JSON, missing field) is logged
		  		  // and turns into null, which onPostExecute treats as a failed load.
		  		  Log.e("Article Reader", "Could not load the article", ex);
		  		  return null;
		  	  }
		  	  // An empty body counts as a failed load too.
		  	  if((html).equalsIgnoreCase("")){
		  		  return null;
		  	  }
			  return html;
	      }
	  }
	  
	  /**
	   * Wraps the article content in a full HTML page with fonts, stylesheet, header, date and
	   * share bar, and the "Up Next" block, then rewrites link and image URLs for the
	   * WebViewClient. It also sets the loadMoreString field and may clear nextCategory.
	   */
	  @SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	private String processHtml(String html, String add, HubsArticle article, HubsArticle nextArticle){
		  
		  String origDate=article.getDate();
		  String finalDate=origDate;
		  
		  String topImage="";
		  String headerString;
		  String inlineimage;

			  // The block always sits in a div with id 'upnext', empty when there is no next
			  // article, so NextArticleLoader can fill it in later by id.
			  if(nextArticle !=null){
				String imgurl="";
				if(nextArticle.getImageURI() !=null){
					imgurl=nextArticle.getImageURI().toString();
				}
				loadMoreString="";
				// The section style is used once and the flag is cleared, so later pages fall back
				// to the plain card.
				if (!nextCategory) {
					loadMoreString = "<div id='upnext'>" +getloadMoreString(nextArticle.getID(), imgurl, nextArticle.getTitle())+ "</div>";
				}else {
					loadMoreString = "<div id='upnext'>" +getloadNextCatString(nextArticle.getID(), nextCatCol, nextArticle.getTitle())+ "</div>";
					nextCategory=false;
				}
			  }else{
				  	loadMoreString="<div id='upnext'></div>";
			  }
			  
			  // Dates such as "Monday 4th March 2013" lose "th " to "Monday 4 March 2013", parse,
			  // and become "March 4th 2013" on tablets or "Mar 4th 2013" on phones. Other suffixes
			  // such as "1st" do not parse, so the original string is shown.
			  try{
				  origDate=origDate.replace("th ", " ");
				  SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy",Locale.ENGLISH);
				  Date date = sdf.parse(origDate);
				  SimpleDateFormat df;
				  if(AppDetails.isTablet){
					   df = new SimpleDateFormat("MMMM d");
					   origDate = df.format(date);
				  }else{
					   df = new SimpleDateFormat("MMM d");
					   origDate = df.format(date);
				  }
				   
				   // The suffix is always "th" because only dates that used "th" got this far.
				   origDate+="th ";
				   df = new SimpleDateFormat("yyyy");
				   origDate+=df.format(date);
				   finalDate=origDate;  
				  }catch(ParseException e){

			  }
			  // An image URI without "//" counts as no image and gets the text-only header.
			  if(article.getImageURI() == null || !article.getImageURI().toString().contains("//")){
				  //No image
				  headerString="<div class='headContainer2'>" +
								"<div style='padding-bottom:1px;'>" +
								"<div class=\"catname\" style='color:"+category.colorString+" !important; padding-top:55px;'>"+category.getTitle()+"</div>" +
								"<div class=\"arttitle\" <titlecolor> >"+article.title+"</div>" +
								"</div>" +
							  "</div>";
			}else if(AppDetails.isTablet){
				//Tablet version use a big image.				
				headerString="<div class='headContainer2'>" +
								"<div style='padding-bottom:26px;'>" +
								"<div class=\"catname\" style='color:"+category.colorString+" !important; padding-top:55px;'>"+category.getTitle()+"</div>" +
								"<div class=\"arttitle\" <titlecolor> >"+article.title+"</div>" +
								"</div>" +
							  "</div>";
			}else if(
				  article.contentType.equalsIgnoreCase("youtube") ||
				  article.contentType.equalsIgnoreCase("vimeo")   ||
				  article.contentType.equalsIgnoreCase("slideshare")){
				//Video content has no header image
				  headerString="<div class='headContainer2'>" +
				"<div style='padding-bottom:1px;'>" +
				"<div class=\"catname\" style='color:"+category.colorString+" !important; padding-top:55px;'>"+category.getTitle()+"</div>" +
				"<div class=\"arttitle\" <titlecolor> >"+article.title+"</div>" +
				"</div>" +
			  "</div>";
			}else{
				//Mobile version use a small image
				headerString="<div class='headContainer'>" +
							  "<div style='background-color:"+category.colorString+" !important; padding-left:4px;'>" +
							  "<div class='headTextContainer'>" +
							  "<div class=\"arttitle\" <titlecolor> >"+article.title+"</div>" +
							  "</div>" +
							  "</div>" +
							  "</div>";
			}
			  
			  
			  String link;
		        // The share link is the article's option URL, or the hub's own article page built
		        // from baseURL.
		        if(article.optionUrl != null && !article.optionUrl.equalsIgnoreCase("")){
		        	link=article.optionUrl;
		        }else{
		        	link = AppDetails.baseURL+AppDetails.hubsCode+"/section/"+category.getCategoryId()+"/article/"+article.getID();
		        }
			  
			  String imgUrl = "";
				if(article.imageURL != null && !article.imageURL.equalsIgnoreCase("")){
					imgUrl=article.imageURL;
				}

			  // The link, image and summary are joined and then URL-encoded as a whole, to be used
			  // as the url parameter of the Pinterest button.
			  String urlParams = link + "&media="+imgUrl+"&description="+article.summary;
			  try {
				urlParams = URLEncoder.encode(urlParams, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			  
			  String close ="<td class='dateCell' onClick='hideSharePanel()'><img class='Tableicon' src='shareWIcons/sc_close.png'/></td>";
			  String facebook ="<td class='dateCell'><a class='stealth' href='fbshare://"+ article.getID() +"'><img class='Tableicon' src='shareWIcons/sc_facebook.png'/></a></td>";
			  String twitter ="<td class='dateCell'><a class='stealth' href='tweet://"+ article.getID() +"'><img class='Tableicon' src='shareWIcons/sc_twitter.png'/></a></td>";
			  String google ="<td class='dateCell'><a class='stealth'href='https://plus.google.com/share?url="+link+"'><img class='Tableicon' src='shareWIcons/sc_google.png'/></a></td>";
			  String pinterest ="<td class='dateCell'><a class='stealth' href='http://pinterest.com/pin/create/button/?url="+urlParams+"'><img class='Tableicon' src='shareWIcons/sc_pinterest.png'/></td>";
			  String shareBar ="<div class='sharediv' id='sharePanel'>" +
							  "<table class='dateTable' height='100%%'>"+close+facebook+twitter+google+pinterest+"<tr class='dateRow'></tr></table>"+
							  "</div>";
			  
			  String dateString;
			  // An option URL containing "//" adds a third cell linking to the original article.
			  if(article.optionUrl != null && article.optionUrl.contains("//")){
				  dateString="<div id='mainDiv' class='dateContainer'>"+
						  		"<div class='tableHolder' id='tablePanel'>"+
						  		"<table class='dateTable' height='100%'>"+
						  		"<tr class='dateRow'>"+
								 "<td class='dateCell' style='padding-right:17px;'><img class='Tableicon' src='shareWIcons/calendar.png' style='margin-left:0px !important;'/>"+finalDate+"</td>" +
								 "<td class='dateCell' ><a href='sharetime://"+ article.article_id+"' class='stealth'><img class='Tableicon' src='shareWIcons/share_android.png'/></a></td>"+
								 "<td class='dateCell'>"+
								 "<a class='stealth' href='"+article.optionUrl+"'><img class='Tableicon' src='shareWIcons/original_article.png'/></a>"+
								 "</td>"+
								 "</tr>"+
								 "</table>"+
								 "</div>"+
								 shareBar+
								 "</div>";
				  
			  }else{
					dateString="<div id='mainDiv' class='dateContainer'>"+
							    "<div class='tableHolder' id='tablePanel'>"+
							    "<table class='dateTable' height='100%'>"+
								"<tr class='dateRow'>"+
								"<td class='dateCell' style='padding-right:17px;'><img class='Tableicon' src='shareWIcons/calendar.png' style='margin-left:0px !important;'/>"+finalDate+"</td>" +
								"<td class='dateCell'><a href='sharetime://"+ article.article_id+"' class='stealth'><img class='Tableicon' src='shareWIcons/share_android.png'/></a></td>"+
								"</tr>"+
								"</table>"+
								"</div>"+
								shareBar+
								"</div>";
							    
			  }
			
			  // Video and slideshare articles get no top image.
			  if(article.imageURL !=null && !article.imageURL.equalsIgnoreCase("")){

				  if(!article.contentType.equalsIgnoreCase("youtube") 	&&
				     !article.contentType.equalsIgnoreCase("vimeo") 	&&
					 !article.contentType.equalsIgnoreCase("slideshare")){
					  String image = article.imageURL.replaceAll("tdinoscale ", "");
					  topImage ="<div class='topImage' style=\"background-image:url(" + image+ ");\"></div>";
				  }
				  
			  }

			  Boolean ovveride=false;
			 
			  // Video height is 280px on phones and 7-inch tablets in portrait, and 480px on other
			  // tablets.
			  String vidHeight="280px";
			  if(AppDetails.isTablet){
				  if(AppDetails.is7inchTablet  && !AppDetails.landscape){
					  vidHeight="280px";
				  }else{
					  vidHeight="480px"; 
				  }
			  }

			  
			  // Text types keep their HTML body, with the article image placed before it on
			  // tablets.
			  if(article.contentType.equalsIgnoreCase("articles")   ||
				 article.contentType.equalsIgnoreCase("email")  ||
				 article.contentType.equalsIgnoreCase("google-alerts")){
				if(AppDetails.isTablet){
					String image="";
					if(article.imageURL != null ){
						image = article.imageURL.replace("tdinoscale ", "");
					}
					  if(AppDetails.is10inch){
						   inlineimage = "<div class='inlineImagebox' style='max-height: 60% !important;'><div class='inlineImage' style=\"background-image:url(" +image+ 
					         "); max-height: 80% !important;\"></div></div>";
					  }else{
						   inlineimage = "<div class='inlineImagebox'><div class='inlineImage' style=\"background-image:url(" +image+  ");\"></div></div>";
					  }
				 html=inlineimage+html;
				}
				  
			  }else{
				  //Custom handling here
				  if(article.contentType.equalsIgnoreCase("youtube")){
					  // For YouTube the body is the video id, embedded without autoplay, info or
					  // controls and followed by the description.
					  String yt=html;
					  yt="<div class='article__fluid-width-video-wrapper'>"+
							    "<iframe width='100%' height='100%' src='https://www.youtube.com/embed/"+yt+
							    	"?autoplay=0&showinfo=0&controls=0' frameborder='0'" +
							    	"allowfullscreen></iframe></div>";
					  String des=add;
					  html="<div><div align='center'>"+yt+"</div>"+des+"</div>";
				  }else if(article.contentType.equalsIgnoreCase("vimeo")){
					  // For Vimeo the body is the video id, embedded at the video height chosen
					  // above.
					  String yt=html;
					  yt="<iframe src=\"http://player.vimeo.com/video/"+yt+"\" " +
								"width=\"100%\" height='"+vidHeight+"' " +
								"frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>" +
								"</iframe>";
					  String des=add;
					  html="<div><div align='center'>"+yt+"</div>"+des+"</div>";
				  }else if(article.contentType.equalsIgnoreCase("slideshare")){
					  // For slideshare the extra data is the link text, and the image links to the
					  // option URL.
					  String url=add;
					  String yt="<div width='100%' style='height:"+vidHeight+" !important;'>" +
								"<a class='stealth' href='"+article.optionUrl+"'>" +
								"<img style='height:100%; width='100%; !important;' src='"+article.getImageURI().toString()+"'/>" +
								"</a>" +
								"</div>";
					  String des="<br/><a class=\"slide\" href=\""+article.optionUrl+"\" target=\"_blank\">"+url+"</a> from <a class=\"slideuser\" href=\"http://www.slideshare.net/"+article.title+"\">"+article.username+"</a> ";
					  html="<div><div align='center'>"+yt+"</div>"+des+"</div>";
				  }else{
					  // Any other type replaces the body with a card linking to the option URL and
					  // switches the page to the external article stylesheet without header or
					  // date bar.
					  ovveride=true;
					  html="<a href='"+article.optionUrl+"' class='stealth'>" +
							"<div class='placeHolder'>" +
							"<div class='imgDiv' style='background-image:url("+article.imageURL+");'>" +
							"<div class='whiteOut'>" +
							"<div class='catTitle' style='color:#82015E;'>"+category.title+"</div>" +
							"<div class='artTitle'>"+article.title+"</div>" +
							"<div class='sumText'>#FeaturedStory</div>" +
							"<div class='moreButton' style='background-color:#82015E;'>Read More &gt;</div>"+
           
           "        </div>"+
           "    </div>"+
           "</div>"+
          "</a>";
				  }
			  }
			  String push="<div class='push' ></div>";
			  // The content is always wrapped in contentWrapper before it goes into either page
			  // layout.
			  html="<div class='contentWrapper'>"+html+"</div>";
			  String cssName="mobile.css";
			  if(AppDetails.isTablet){
				  cssName="tablet.css";
			  }
			  
			  String fontcss="<style type='text/css'>"+
			  				 "@font-face {"+
			  				 "font-family:'Roboto-Black';"+
			  				 "src: url('fonts/Roboto-Black.ttf');"+
			  				 "}@font-face {"+
			  				 "font-family:'Roboto-Light';"+
			  				 "src: url('fonts/Roboto-Light.ttf');"+
			  				 "}@font-face {"+
			  				 "font-family:'Roboto-Bold';"+
			  				 "src: url('fonts/Roboto-Bold.ttf');  "+
			  				 "font-weight: bold;}"+
			  				 "@font-face {"+
			  				 "font-family:'Arimo';"+
			  				 "src: url('fonts/Arimo-Regular.ttf');"+
			  				 "}"+
			  				 "</style>";
						
			  
			  String webString;
			  // The card layout has only the body and the "Up Next" block; the normal layout adds
			  // top image, header, date bar and the t4 content box.
			  if(ovveride){
				  cssName="external_article.css";
				  webString="<html>"+
				  "<head>"+
				  	"<script src='share.js'></script>"+
				  	fontcss+
						  "<link rel='stylesheet' type='text/css' href='"+cssName+"'>"+
						  	"</head>"+
						  		"<body <bodycolor> >"+
						  			html+
						  				loadMoreString+
						  		"</body>"+
							  	"</html>";
			  }else{
				  webString="<html>"+
						  "<head>"+
						  	"<script src='share.js'></script>"+
						  	fontcss+
						  	"<link rel='stylesheet' type='text/css' href='"+cssName+"'>"+
						  	"</head>"+
						  		"<body <bodycolor> >"+
						  			"<div class='mainContainer'>"+
						  				topImage+headerString+dateString+" <div class=\"t4\">" +html+"</div>"+push+
						  			"</div>"+
						  				loadMoreString+
						  		"</body>"+
							  	"</html>";
			  }
			    //Fix broken urls
			    webString=webString.replace("href=\"http://", "href=\"threedissueinternal://");
			    // Double-quoted http and https hrefs are moved to the internal schemes so
			    // shouldOverrideUrlLoading receives them; protocol-relative src and url() values
			    // become http so they load under the file base URL.
			    webString=webString.replace("href=\"https://", "href=\"threedissueinternals://");
			    webString=webString.replace("src=\"//", "src=\"http://");
			    webString=webString.replace("src='//", "src='http://");
			    webString=webString.replace("url(//", "url(http://");
			    // target="_blank" is removed so such links stay in this web view's routing.
			    webString=webString.replace("target=\"_blank\"","");
			  return webString;
	  }
	  
	  /**
	   * Downloads the images of a prefetched page off the main thread and inlines them as data
	   * URIs, then hands the page to postImageCache; a null result is not stored.
	   */
	  private class ImageCacher extends AsyncTask<String , String, String   >{
		    @Override
		    protected String doInBackground(String... params) {
		    	String html=params[0];
		    	html=cacheImages(html);  
		    	return html;
		    }
		    @Override
		    protected void onPostExecute(String html){
		         if (html != null) {
		        	 postImageCache(html);
		         }
		    }
		    
		    private String cacheImages(String html){
		    	String output=html;
		            // Matches src attributes in single or double quotes, ignoring case.
		            String regex = "src\\s*=\\s*['\"]([^'\"]+)['\"]";
		            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		            ArrayList<String> allMatches = new ArrayList<String>();
		            Matcher m = p.matcher(output);
		            // All matches are collected before any replacement, so the rewrites do not
		            // disturb the matcher.
		            while (m.find()) {
		                allMatches.add(m.group());
		            }
		            for (String imgSrc : allMatches) {
		            	// Only absolute URLs containing "http" are fetched; asset-relative sources
		            	// are left alone.
		            	if(imgSrc.contains("http")){
		            		imgSrc = imgSrc.replace("src=", "");
		            		imgSrc = imgSrc.replace("\"", "");
		            		imgSrc = imgSrc.replace("'", "");
		            		imgSrc = imgSrc.replace(">", "");
		            		imgSrc = imgSrc.replace("<", "");
		            		String newURL = imgSrc;
		            		// A URL containing .png anywhere, for example "a.png?x=1", is encoded
		            		// as PNG; one with only .jpg is encoded as JPEG.
		            		if(newURL.contains(".png") || newURL.contains(".jpg") ){
		            			Log.e("Image Cacher","Found URL"+newURL);
		                	    Bitmap bmp;
				        	    URLConnection conn;
								try {
									conn = new URL(newURL).openConnection();
									InputStream is = conn.getInputStream();
									bmp = BitmapFactory.decodeStream(is);

					    		  if (newURL.contains(".png")){
									String base=AppDetails.encodeTobase64PNG(bmp);
									newURL="data:image/png;base64,"+base;
								  }else{
								    String base=AppDetails.encodeTobase64JPEG(bmp);
									newURL="data:image/jpeg;base64,"+base;
					    		  }
								// Replaces every copy of the URL in the page, not only the matched
								// attribute.
								output=output.replace(imgSrc, newURL);
								} catch (Exception ex) {
									
								}
		            		}
		            	}   
		            }
		            return output;
		    	
		    }
	  }
	  
	  
	  /**
	   * Asks the category to download more articles in the background and passes the mode through:
	   * 0 only refreshes the grid, 1 also recomputes the next article and writes its "Up Next"
	   * block into the page.
	   */
	  private class NextArticleLoader extends AsyncTask<Long, String, Long> {
		  @Override
		  protected Long doInBackground(Long... params) {
			  // Runs on a worker thread; the category's list is then read on the main thread in
			  // onPostExecute.
			  category.getMoreArticles();
			  return params[0];
		  }
		  
		  
		  
		  @Override
		  protected void onProgressUpdate(String... strings) {
		  }
	
			@Override
			protected void onPostExecute(Long p) {
				try{
					if(AppDetails.articleGridAdapter!=null){
						AppDetails.articleGridAdapter.notifyDataSetChanged();
					}		
				    // Mode 1 is used when the page was built with no next article, leaving the
				    // 'upnext' div empty.
				    if(p ==1L){
				    	nextArticle = category.nextArticle(article);
				    	// If there is still no next article or it has no image URI, the exception
				    	// is caught below and the page stays unchanged.
				    	String imgurl = nextArticle.getImageURI().toString();
				    	String loadMoreString="";
				  	    if (!nextCategory) {
				  	    	 loadMoreString +=getloadMoreString(nextArticle.getID(), imgurl, nextArticle.getTitle());
				  	    }else {
				  	    	 loadMoreString +=getloadNextCatString(nextArticle.getID(), nextCatCol, nextArticle.getTitle());
				  	    	 nextCategory=false;
				  	    }
				  	  	// JSONObject.quote makes the HTML a quoted JavaScript string literal,
				  	  	// escaping its quotes and slashes, and the javascript: URL sets it as the
				  	  	// innerHTML of the 'upnext' div.
				  	  	String javascript="javascript:document.getElementById('upnext').innerHTML = " + JSONObject.quote(loadMoreString)+";";		  	  	
				  	  	webView.loadUrl(javascript);
				    }
				 }catch(Exception ex){
					 Log.d("next article","FAIL");
				 }
			}
		}
}
