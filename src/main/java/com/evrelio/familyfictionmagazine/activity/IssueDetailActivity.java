package com.evrelio.familyfictionmagazine.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.fragments.IssueDetailFragment;
import com.evrelio.familyfictionmagazine.tdi.TdiIssue;

/**
 * An activity showing a single issue, hosting an {@link IssueDetailFragment}.
 */
public class IssueDetailActivity extends FragmentActivity {
	
	/**
	 * This is set on a fresh create, and after a restore to the re-added fragment.
	 */
	private IssueDetailFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_detail);
		
		// A missing or wrong "issue" extra leaves the default title, because any exception here is
		// ignored.
		try {
			TdiIssue issue = (TdiIssue) getIntent().getSerializableExtra("issue");
			setTitle(" " + issue.title);
		} catch( Exception e ) {
		}
		
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The helper class is created only on API 11 and later, so getActionBar is never
			// reached on older versions.
			ActionBarHelper helper = new ActionBarHelper();
			helper.setBackButton();
		}

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added

		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putSerializable("issue",
					getIntent().getSerializableExtra("issue"));
			if( fragment == null ) {
				fragment = new IssueDetailFragment();
			}
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.issue_detail_container, fragment).commit();
		} else {
			fragment = (IssueDetailFragment) getSupportFragmentManager().findFragmentById(R.id.issue_detail_container);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While firstLoad is set, Up is consumed and does nothing.
		if( !AppDetails.firstLoad){
			if (item.getItemId() == android.R.id.home) {
				// The Up button closes this screen.
				if (fragment != null) {
					fragment.clearWebView();
				}
				this.finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// While firstLoad is set, back is ignored.
		if( !AppDetails.firstLoad){
			if (fragment != null) {
				fragment.clearWebView();
			}
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Helper for getting the ActionBar on Android 3.0 and later, kept in its
	 * own class so it is only loaded there.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class ActionBarHelper {
		void setBackButton() {
	        getActionBar().setDisplayHomeAsUpEnabled(true);	        
		}
	}
}
