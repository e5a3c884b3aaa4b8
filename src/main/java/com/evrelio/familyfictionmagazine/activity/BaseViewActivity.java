package com.evrelio.familyfictionmagazine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.DesignProfile;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.builder.PreviewManager;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.content.DownloadService;
import com.evrelio.familyfictionmagazine.fragments.PagerFragment;
import com.evrelio.familyfictionmagazine.helper.BaseSidePanelAdapter;
import com.evrelio.familyfictionmagazine.hubs.HubsController;
import com.evrelio.familyfictionmagazine.tdi.TdiController;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * The launcher and main window. The side panel and the article screens sit in a sliding pane,
 * the home screen (PagerFragment) over them, and the splash screen and the preview chooser over
 * all. The rest of the app reaches it through AppDetails.baseViewController.
 */
public class BaseViewActivity extends FragmentActivity {

	/**
	 * The published app's own design profile.
	 */
	private static final String PROD_PROFILE_URL = "http://profiles.magazine-platform.example/profiles/tdiapps1671.json";
	/**
	 * Stored previews and the published app's profile are kept in separate prefs files. The
	 * second is the one whose last_update PagerFragment.loadHub keeps for the offline grace window.
	 */
	private static final String PREVIEW_PREFS = "tdi.previews.prefs";
	private static final String APP_PREFS = "tdi." + "tdiapps1671" + ".prefs";
	private static final String PROFILES_KEY = "profiles";

	/**
	 * One queue for every image (and volley profile) request of the app.
	 */
	private static RequestQueue imgRequestQueue;

	public ListView listView;
	public FrameLayout slidingPanel;
	public SlidingPaneLayout sliding_pane_layout;

	private FrameLayout pagerPanel;
	private SlidingDrawer chooser;
	private ListView chooserList;
	private CustomEventTracker eventTracker = new CustomEventTracker();

	/**
	 * Origin URL of the profile on screen when the stored profiles were last read.
	 */
	private String shownProfile = "";
	private boolean rotatePaused = false;
	private int heldOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppDetails.appContext = getApplicationContext();
		AppDetails.baseViewController = this;
		AppDetails.init(this);
		AppDetails.setDeviceFlags(this);
		if (imgRequestQueue == null) {
			imgRequestQueue = Volley.newRequestQueue(AppDetails.appContext);
		}

		setContentView(R.layout.BaseViewActivity);
		sliding_pane_layout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
		slidingPanel = (FrameLayout) findViewById(R.id.slidingPanel);
		pagerPanel = (FrameLayout) findViewById(R.id.pagerPanel);
		listView = (ListView) findViewById(R.id.left_drawer);
		// Tablets have no expand button (HubsArticleViewFragment hides it), so there the side panel
		// stays beside the articles, which take the width left.
		if (AppDetails.isTablet) {
			SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams) slidingPanel.getLayoutParams();
			params.width = 0;
			params.weight = 1;
		}
		AppDetails.sidePanelAdapter = new BaseSidePanelAdapter(this);
		listView.setAdapter(AppDetails.sidePanelAdapter);

		findViewById(R.id.home_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHomeScreen();
				sliding_pane_layout.closePane();
			}
		});
		findViewById(R.id.imgDrawer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sliding_pane_layout.closePane();
			}
		});
		// The article list is added with addToBackStack("hubs"), so when Back has taken every
		// screen off, the home screen comes back over the empty pane.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					showHomeScreen();
				}
			}
		});

		chooser = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		chooserList = (ListView) chooser.findViewById(R.id.pfListView);
		// The chooser is shown only while open, so its handle does not sit over the screens.
		chooser.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				chooser.setVisibility(View.GONE);
			}
		});
		chooserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooser.close();
				loadFromChooser(position);
			}
		});

		// The home screen loads the libraries when the controller asks for a refresh.
		AppDetails.evrelioController = new TdiController();
		AppDetails.evrelioController.setNeedsRefresh();

		restoreProfiles();
		if (AppDetails.isAppPreview()) {
			if (AppDetails.noDesignProfiles == 0) {
				showAppForm();
			} else {
				startStoredPreview();
			}
		}

		// The profile is applied before the home screen exists, so that its hub is loaded by the
		// home screen's own first load.
		if (savedInstanceState == null) {
			PagerFragment pager = new PagerFragment();
			AppDetails.homeScreenFragment = pager;
			getSupportFragmentManager().beginTransaction().add(R.id.pagerPanel, pager, "pager").commit();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// PagerFragment reloads the hub of a stored profile when the app comes back.
		AppDetails.resumingApp = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean wasLandscape = AppDetails.landscape;
		AppDetails.setDeviceFlags(this);
		if (AppDetails.trackingOn && wasLandscape != AppDetails.landscape) {
			eventTracker.trackEvent("device_rotated", "User UI Action", AppDetails.landscape ? "landscape" : "portrait");
		}
	}

	//-------STORED PROFILES

	/**
	 * Reads back what savePreviews or saveApp stored. In the published app, PagerFragment applies
	 * the profile or asks for it through loadProdProfile.
	 */
	@SuppressWarnings("unchecked")
	private void restoreProfiles() {
		SharedPreferences prefs = getSharedPreferences(AppDetails.isAppPreview() ? PREVIEW_PREFS : APP_PREFS, Context.MODE_PRIVATE);
		String stored = prefs.getString(PROFILES_KEY, null);
		if (stored == null) {
			return;
		}
		try {
			Object[] state = (Object[]) AppDetails.deserialize(Base64.decode(stored, Base64.NO_WRAP));
			AppDetails.designProfiles = (ArrayList<DesignProfile>) state[0];
			AppDetails.profileList = (ArrayList<String>) state[1];
			AppDetails.noDesignProfiles = AppDetails.designProfiles.size();
			shownProfile = (String) state[2];
		} catch (Exception e) {
			Log.e("BaseViewActivity", "Could not read the stored profiles: " + e);
		}
	}

	/**
	 * Shows the preview that was on screen last time, unless its preview time has ended.
	 */
	private void startStoredPreview() {
		int current = 0;
		for (int i = 0; i < AppDetails.designProfiles.size(); i++) {
			if (AppDetails.designProfiles.get(i).origURL.contentEquals(shownProfile)) {
				current = i;
			}
		}
		Bundle check = PreviewManager.canAppLoad(current);
		if (check.getBoolean("canLoad")) {
			PreviewManager.updateToProfile(current);
		} else {
			// The trial check: an ended preview is not shown. It leaves the list, as it does when a
			// reload finds it ended, and the form asks for another code.
			Toast.makeText(this, R.string.app_expired, Toast.LENGTH_LONG).show();
			deleteProfile(current);
			showAppForm();
		}
	}

	public static void savePreviews(Context context) {
		saveProfiles(context, PREVIEW_PREFS);
	}

	public static void saveApp(Context context) {
		saveProfiles(context, APP_PREFS);
	}

	/**
	 * The profiles and their names are stored together so they come back index-aligned, with the
	 * origin URL of the one on screen.
	 */
	private static void saveProfiles(Context context, String prefsName) {
		int current = PreviewApp.getInstance().getCurrentProfile();
		String shown = current < AppDetails.designProfiles.size() ? AppDetails.designProfiles.get(current).origURL : "";
		Object[] state = new Object[] { AppDetails.designProfiles, AppDetails.profileList, shown };
		try {
			String stored = Base64.encodeToString(AppDetails.serialize(state), Base64.NO_WRAP);
			context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(PROFILES_KEY, stored).commit();
		} catch (IOException e) {
			Log.e("BaseViewActivity", "Could not store the profiles: " + e);
		}
	}

	public void loadProdProfile() {
		try {
			PreviewManager.addProfile(PROD_PROFILE_URL);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * PreviewManager's answer to a profile it could not read. Retry loads the same URL again.
	 */
	public static void showRetryDialog(String data, final String url) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppDetails.baseViewController);
		alertDialogBuilder.setTitle(R.string.oops);
		// No data means the profile could not be fetched; data that is there could not be read.
		alertDialogBuilder.setMessage(data == null ? R.string.content_server_error : R.string.invalid_server_response);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					PreviewManager.addProfile(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
		// As with PagerFragment's dialogs: a preview goes back to the form, the published app,
		// which has nothing else to show, closes.
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (AppDetails.isAppPreview()) {
					AppDetails.baseViewController.showAppForm();
				} else {
					AppDetails.baseViewController.closeApp();
				}
			}
		});
		alertDialogBuilder.create().show();
	}

	public void showAppForm() {
		startActivity(new Intent(this, AppForm.class));
	}

	public void closeApp() {
		finish();
	}

	//-------PREVIEW CHOOSER

	/**
	 * The home screen's chooserButton: the list of stored previews.
	 */
	public void openChooser(View view) {
		updateChooser();
		chooser.setVisibility(View.VISIBLE);
		chooser.open();
	}

	/**
	 * The chooser's add button: new codes are entered on the form.
	 */
	public void openAddPreview(View view) {
		chooser.close();
		showAppForm();
	}

	public void closeSlidingPanel(View view) {
		chooser.close();
	}

	public void updateChooser() {
		chooserList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, AppDetails.profileList));
	}

	/**
	 * As a pick from AppForm's list, but a preview whose time has ended is refused.
	 */
	private void loadFromChooser(int i) {
		Bundle check = PreviewManager.canAppLoad(i);
		if (check.getBoolean("canLoad")) {
			AppDetails.lastLoad = false;
			showSplashScreen();
			PreviewManager.updateToProfile(i);
		} else {
			Toast.makeText(this, R.string.app_expired, Toast.LENGTH_LONG).show();
			deleteProfile(i);
		}
	}

	public void deleteProfile(int i) {
		// The same index leaves both lists, which keeps them aligned, as in AppForm.
		AppDetails.profileList.remove(i);
		AppDetails.designProfiles.remove(i);
		if (AppDetails.noDesignProfiles > 0) {
			AppDetails.noDesignProfiles = AppDetails.noDesignProfiles - 1;
		}
		if (AppDetails.noDesignProfiles == 0) {
			AppDetails.activeAppId = "";
		}
		updateChooser();
		savePreviews(AppDetails.appContext);
	}

	//-------SCREENS

	public void showSplashScreen() {
		PreviewApp appInfo = PreviewApp.getInstance();
		View splash = findViewById(R.id.splash_screen_layout);
		TextView tagLine = (TextView) findViewById(R.id.ss_tv1);
		ImageView logo = (ImageView) findViewById(R.id.Logo);
		// A profile without splash colours ("") leaves the colours as they are.
		if (appInfo.getSSBkgdColor() != null && !appInfo.getSSBkgdColor().contentEquals("")) {
			splash.setBackgroundColor(Color.parseColor(appInfo.getSSBkgdColor()));
		}
		if (appInfo.getSSTextColor() != null && !appInfo.getSSTextColor().contentEquals("")) {
			tagLine.setTextColor(Color.parseColor(appInfo.getSSTextColor()));
		}
		tagLine.setText(appInfo.getSSTagLine());
		// The image is shown once its download has reached the cache.
		String image = appInfo.getSSImgLCL();
		if (image != null && !image.contentEquals("") && new File(image).exists()) {
			logo.setImageURI(Uri.parse(image));
		} else {
			logo.setImageDrawable(null);
		}
		splash.setVisibility(View.VISIBLE);
	}

	public void hideSplashScreen() {
		findViewById(R.id.splash_screen_layout).setVisibility(View.GONE);
	}

	public void hideHomeScreen() {
		pagerPanel.setVisibility(View.GONE);
		AppDetails.showPager = false;
	}

	private void showHomeScreen() {
		pagerPanel.setVisibility(View.VISIBLE);
		AppDetails.showPager = true;
	}

	/**
	 * The reader and the external link viewer say when they are on screen.
	 */
	public void showWebPanel() {
		AppDetails.showWebView = true;
	}

	public void hideWebPanel() {
		AppDetails.showWebView = false;
	}

	public void togglePanel() {
		if (sliding_pane_layout.isOpen()) {
			sliding_pane_layout.closePane();
		} else {
			sliding_pane_layout.openPane();
		}
	}

	/**
	 * The profile's side panel: its colour at its opacity (0 to 1) and its icons, once they are in
	 * the cache. The list's divider is the adapter's.
	 */
	public void configureSidePanelItems() {
		PreviewApp appInfo = PreviewApp.getInstance();
		if (appInfo.getSPBkgdColor() != null && !appInfo.getSPBkgdColor().contentEquals("")) {
			int colour = Color.parseColor(appInfo.getSPBkgdColor());
			int alpha = (int) Math.round(appInfo.getSPBkgOpacity() * 255);
			findViewById(R.id.menuPanel).setBackgroundColor(Color.argb(alpha, Color.red(colour), Color.green(colour), Color.blue(colour)));
		}
		setIcon((ImageView) findViewById(R.id.imgDrawer), appInfo.getSPMnImageLCL());
		setIcon((ImageView) findViewById(R.id.imgHome), appInfo.getSPHImageLCL());
		AppDetails.sidePanelAdapter.notifyDataSetChanged();
	}

	private void setIcon(ImageView icon, String path) {
		if (path != null && !path.contentEquals("") && new File(path).exists()) {
			icon.setImageURI(Uri.parse(path));
		}
	}

	/**
	 * The side panel's own texts take AppDetails.sidepanelTextColor; the rows take the profile's
	 * in BaseSidePanelAdapter.
	 */
	public void setPanelTextColor() {
		((TextView) findViewById(R.id.menu_title)).setTextColor(AppDetails.sidepanelTextColor);
		((TextView) findViewById(R.id.homeText)).setTextColor(AppDetails.sidepanelTextColor);
	}

	/**
	 * Holds the orientation while content loads. Nested calls keep the orientation asked for
	 * before the first.
	 */
	public void pauseRotate() {
		if (!rotatePaused) {
			heldOrientation = getRequestedOrientation();
			rotatePaused = true;
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void continueRotate() {
		if (rotatePaused) {
			setRequestedOrientation(heldOrientation);
			rotatePaused = false;
		}
	}

	//-------CONTENT

	/**
	 * Called by HubsController once the categories have loaded: each article to keep offline is
	 * saved by DownloadService, and the categories are kept for offline use.
	 */
	public void startArticlePrefetch() {
		for (HubsController.OfflineArticle article : AppDetails.hubsController.offlineArts) {
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra(DownloadService.FILENAME, article.getName());
			intent.putExtra(DownloadService.URL, article.getReq());
			startService(intent);
		}
		AppDetails.hubsController.saveToFile(AppDetails.appContext);
	}

	public static <T> void addToImgRequestQueue(Request<T> request) {
		imgRequestQueue.add(request);
	}
}
