package com.evrelio.familyfictionmagazine.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.evrelio.familyfictionmagazine.builder.DesignProfile;
import com.evrelio.familyfictionmagazine.builder.PreviewManager;
import com.evrelio.familyfictionmagazine.fragments.PagerFragment;
import com.evrelio.familyfictionmagazine.fragments.ViewPagerAdapter;
import com.evrelio.familyfictionmagazine.helper.BaseSidePanelAdapter;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;
import com.evrelio.familyfictionmagazine.hubs.HubsController;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsArticleViewFragment;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsSectionedArrayAdapter;
import com.evrelio.familyfictionmagazine.hubs.ui.HubsWebImageView;
import com.evrelio.familyfictionmagazine.tdi.TdiController;
import com.evrelio.familyfictionmagazine.tdi.ui.TdiSectionedArrayAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The app's shared state and helpers. Everything is static: the screens, controllers and adapters
 * reach each other through these fields.
 */
public class AppDetails {

	//-------APP MODE

	/**
	 * True for the preview app, where the user loads designs by preview code; false for the
	 * published app, which loads its own profile.
	 */
	public static boolean appPreview = true;

	public static boolean isAppPreview() {
		return appPreview;
	}

	//-------SHARED OBJECTS

	public static Context appContext;
	public static BaseViewActivity baseViewController;
	public static PagerFragment homeScreenFragment;
	public static ViewPagerAdapter pagerAdatper;
	public static HubsArticleViewFragment hubsArticleFragment;
	public static HubsSectionedArrayAdapter articleGridAdapter;
	public static HubsSectionedArrayAdapter hubsFragmentAdapter;
	public static TdiSectionedArrayAdapter evrelioGridAdapter;
	public static BaseSidePanelAdapter sidePanelAdapter;
	public static HubsController hubsController;
	public static TdiController evrelioController;
	public static HubsCategory firstCat;
	public static HubsWebImageView backgroundImage;

	//-------DEVICE

	public static boolean isTablet = false;
	public static boolean is7inchTablet = false;
	public static boolean is10inch = false;
	public static boolean isKindle = false;
	public static boolean landscape = false;
	/**
	 * In pixels, for the current orientation.
	 */
	public static int screenWidth;
	public static boolean externalStorageWriteable = false;

	//-------HOME SCREEN AND ARTICLE GRID

	// Start as the phone default "3 x 3"; PagerFragment.fitItemsPerPage sets them from the width.
	public static int ITEMS_PER_PAGE = 9;
	public static int ITEMS_PER_ROW = 3;
	public static int NUM_COLUMNS = 3;
	public static int NUM_ROWS = 3;
	public static int gridColumnCount;
	public static int gridLayoutTileHeight;
	/**
	 * HubsCategory fetches more articles once a cell is within this many (plus one) of the end.
	 */
	public static int numberOfColumsinArticleFragment = 2;
	public static boolean showPager = true;
	public static boolean showWebView = false;

	//-------HUB

	public static String hubsCode = "";
	public static String appkey = "";
	/**
	 * Web address of the hub's articles, used for share links: baseURL + hubsCode + "/section/..".
	 */
	public static String baseURL = "http://hubs.publisher.example/";
	public static String savedfileName = "hubsController.3dc";
	public static boolean loadOfflineApp = false;
	public static boolean saveEnabled = false;
	public static boolean articlePrefetch = true;
	public static boolean reloadFromWeb = false;

	private static HashSet<String> loadedArticles = new HashSet<String>();

	public static void setHub(String appKey, String hubId) {
		appkey = appKey;
		hubsCode = hubId;
	}

	/**
	 * Remembers an article id, so HubsCategory leaves out an article already in a list.
	 */
	public static void addLoadedArticle(String id) {
		loadedArticles.add(id);
	}

	public static boolean isArticleLoaded(String id) {
		return loadedArticles.contains(id);
	}

	//-------PROFILES

	/**
	 * The stored design profiles and their names. The two lists are index-aligned, and
	 * noDesignProfiles counts them.
	 */
	public static ArrayList<DesignProfile> designProfiles = new ArrayList<DesignProfile>();
	public static ArrayList<String> profileList = new ArrayList<String>();
	public static int noDesignProfiles = 0;
	public static String activeAppId = "";
	public static String pinID = "";
	public static boolean lastLoad = false;
	public static boolean shouldAppLoad = true;
	public static boolean appLoading = false;
	public static boolean loadedProdApp = false;
	public static boolean resumingApp = false;
	public static boolean startupSplash = true;
	public static boolean firstLoad = false;
	/**
	 * When set, PreviewManager reads the profile through loadDesignFromVol.
	 */
	public static boolean useVolley = false;

	private static final String previewServiceURL = "http://profiles.magazine-platform.example/preview/";

	public static void addProfileName(String name) {
		profileList.add(name);
	}

	/**
	 * Asks the preview service for the profile JSON URL of a preview code. Returns "void" for an
	 * unknown code, which is also the service's answer then, and when the service can't be reached.
	 */
	public static String requestProfile(final String pin) {
		// AppForm asks from a click handler, on the UI thread, where Android refuses network
		// access, so the request runs on a thread of its own and the answer is waited for.
		FutureTask<String> lookup = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(new HttpGet(previewServiceURL + Uri.encode(pin)));
				if (response.getStatusLine().getStatusCode() != 200) {
					return "void";
				}
				return EntityUtils.toString(response.getEntity()).trim();
			}
		});
		new Thread(lookup).start();
		try {
			return lookup.get();
		} catch (Exception e) {
			Log.e("AppDetails", "Preview code lookup failed: " + e);
			return "void";
		}
	}

	/**
	 * PreviewManager's volley path. The request is queued and its answer handed to PreviewManager
	 * in retreivedData, as HttpGetter does; what is returned is the data at hand now.
	 */
	public static String loadDesignFromVol(String url) {
		// The answer only comes later on the UI thread, which is running this call, so it cannot be
		// waited for here. Nor does it start createDesignProfileFromJSON: with useVolley on, that
		// calls back here and would fetch the profile again and again.
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				PreviewManager.retreivedData = response;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("AppDetails", "" + error);
			}
		});
		BaseViewActivity.addToImgRequestQueue(request);
		return PreviewManager.retreivedData;
	}

	//-------COLOURS

	public static int sidepanelTextColor = Color.WHITE;
	public static String hsTitleColor;
	public static int BKGcolor;
	public static String landscapeBKG;
	public static String localLandscapeBKG;
	public static String portraitBKG;
	public static String localPortraitBKG;

	/**
	 * The side panel's background, from the hub's menu_background_color.
	 */
	public static void setBackgroundColor(final String hex) {
		// HubsController calls this from its loading task, off the UI thread.
		baseViewController.runOnUiThread(new Runnable() {
			public void run() {
				View menu = baseViewController.findViewById(R.id.menuPanel);
				if (menu != null) {
					menu.setBackgroundColor(Color.parseColor(hex));
				}
			}
		});
	}

	/**
	 * Sets the side panel text colour and has the panel take it.
	 */
	public static void updateTextColors(int colour) {
		sidepanelTextColor = colour;
		// Also called from HubsController's loading task, off the UI thread.
		baseViewController.runOnUiThread(new Runnable() {
			public void run() {
				baseViewController.setPanelTextColor();
			}
		});
	}

	public static void setSPTextColour(String colour) {
		// PreviewApp calls this when the profile gives no side panel text colour (""). That means
		// the default white, as HubsController uses when the hub gives none.
		if (colour.contentEquals("")) {
			updateTextColors(Color.WHITE);
		} else {
			updateTextColors(Color.parseColor(colour));
		}
	}

	/**
	 * Colours the side panel's dividers. The list divider is BaseSidePanelAdapter's own.
	 */
	public static void setDividerColor(String colour) {
		// As in PreviewApp.setCurrentProfile, an empty colour leaves what is there.
		if (colour.contentEquals("")) {
			return;
		}
		int c = Color.parseColor(colour);
		View menuDivider = baseViewController.findViewById(R.id.menu_title_divider);
		if (menuDivider != null) {
			menuDivider.setBackgroundColor(c);
		}
		View homeDivider = baseViewController.findViewById(R.id.home_frame_divider);
		if (homeDivider != null) {
			homeDivider.setBackgroundColor(c);
		}
	}

	/**
	 * Takes the image off the home screen background and shows the colour instead, for profiles
	 * without home screen images.
	 */
	public static void clearBackgroundToColor(int colour) {
		ImageView background = (ImageView) baseViewController.findViewById(R.id.homescreen_background);
		if (background != null) {
			background.setImageDrawable(null);
			background.setBackgroundColor(colour);
		}
	}

	//-------IMAGES

	public static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	public static SimpleDiskCache diskCache;
	public static LruCache<String, Bitmap> hubExtraImages;

	/**
	 * The local path that ImageDownloader.downloadImages(url, appContext, post) saves the image
	 * to, prefixed with "articleStored:" when the file is already there.
	 */
	public static String localiseImage(String urlIn, boolean post) {
		String name = urlIn == null ? "" : ImageDownloader.imageName(urlIn, post);
		return localPath(new File(appContext.getCacheDir(), name.replace(":", "") + ".png"));
	}

	/**
	 * The local path that ImageDownloader.downloadAppImages(url, id, appContext, post) saves the
	 * image to: like there, only the id names the file.
	 */
	public static String localiseAppImage(String urlIn, String idIn, boolean post) {
		return localPath(new File(appContext.getCacheDir(), idIn + ".png"));
	}

	private static String localPath(File file) {
		if (file.exists()) {
			return "articleStored:" + file.getPath();
		}
		return file.getPath();
	}

	public static String encodeTobase64PNG(Bitmap image) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		// No line breaks: the text goes into a data: URL.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static String encodeTobase64JPEG(Bitmap image) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	//-------TRACKING

	public static boolean trackingOn = true;
	/**
	 * Sends events to evreLioTrackerURL instead of Google Analytics. Off, because
	 * CustomEventTracker posts on the caller's thread, the UI thread for most events, where
	 * Android refuses network access.
	 */
	public static boolean evrelioTracking = false;
	public static String evreLioTrackerURL = "http://tracker.magazine-platform.example/events";
	public static int maxStatsToSend = 5;
	public static ArrayList<CustomEventTracker.TrackedEvent> trackedEventsList = new ArrayList<CustomEventTracker.TrackedEvent>();
	public static int noTrackedEvents = 0;
	/**
	 * One per installation, see init.
	 */
	public static String uuid = "";
	public static String googleScreen = "";

	//-------ADS

	/**
	 * Off while content.AdQueue has no ads to show.
	 */
	public static boolean isAdEnabled = false;

	//-------START

	/**
	 * Called once by the main activity at start: the installation's uuid, the disk cache of
	 * images and where issues can be stored.
	 */
	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("tdi." + "tdiapps1671" + ".prefs", Context.MODE_PRIVATE);
		uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		if (diskCache == null) {
			try {
				diskCache = SimpleDiskCache.open(new File(context.getCacheDir(), "images"), 1, 10 * 1024 * 1024);
			} catch (IOException e) {
				Log.e("AppDetails", "Could not open the image disk cache: " + e);
			}
		}
		externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Called by the main activity at start and on rotation: works the device flags out from the
	 * screen. A smallest width of 600dp or more is a tablet, under 720dp a 7-inch one.
	 */
	public static void setDeviceFlags(Context context) {
		Configuration config = context.getResources().getConfiguration();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		isTablet = config.smallestScreenWidthDp >= 600;
		is7inchTablet = isTablet && config.smallestScreenWidthDp < 720;
		is10inch = config.smallestScreenWidthDp >= 720;
		isKindle = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
		landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		screenWidth = metrics.widthPixels;
	}

	//-------HELPERS

	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(appContext);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * Converts with the system display density, so no context is needed.
	 */
	public static int quickDpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static void writeToast(String text) {
		Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
	}
}
