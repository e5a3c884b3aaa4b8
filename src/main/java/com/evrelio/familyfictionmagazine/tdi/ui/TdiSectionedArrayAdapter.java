package com.evrelio.familyfictionmagazine.tdi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.activity.IssueDetailActivity;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.HubsCategoryInterface;
import com.evrelio.familyfictionmagazine.tdi.TdiIssue;
import com.evrelio.familyfictionmagazine.tdi.TdiPublication;

import java.util.ArrayList;

/**
 * The flipbook-mode list: one row for each publication of AppDetails.evrelioController, its title
 * over a grid with a cell for each issue. The rows are the hub list's rows, so both modes of
 * HubsArticleViewFragment look alike; the hub row's type header, "more" button and featured cell
 * stay hidden. The publications are read again in notifyDataSetChanged.
 */
public class TdiSectionedArrayAdapter extends ArrayAdapter<TdiPublication> {
	private Context context;
	private ArrayList<TdiPublication> objects;
	public ProgressBar articlesLoadingSpinner;
	private int numPerRow = 3;

	public TdiSectionedArrayAdapter(Context context) {
		super(context, R.id.hubs_article_grid);
		this.context = context;
		this.objects = AppDetails.evrelioController.getPublications();
	}

	@Override
	public int getCount() {
		return this.objects.size();
	}

	/**
	 * A downloaded issue opens, a downloading one pauses, any other starts downloading.
	 */
	private AdapterView.OnItemClickListener issueTapListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TdiIssue issue = (TdiIssue) parent.getItemAtPosition(position);
			// The tapped cell is the one on screen: getView also binds cells that the grid only
			// measures, so the download reports to this one.
			issue.updateViews(view, (ProgressBar) view.findViewById(R.id.tdi_progressbar), (TextView) view.findViewById(R.id.tdi_article_url));
			switch (issue.downloadState) {
			case DOWNLOADED:
				Intent intent = new Intent(context, IssueDetailActivity.class);
				intent.putExtra("issue", issue);
				context.startActivity(intent);
				break;
			case DOWNLOADING:
				issue.pauseDownloading();
				break;
			default:
				issue.startDownloading(context);
				break;
			}
		}
	};

	/**
	 * A long tap on a downloaded issue offers to delete its files.
	 */
	private AdapterView.OnItemLongClickListener issueLongTapListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final TdiIssue issue = (TdiIssue) parent.getItemAtPosition(position);
			if (issue.downloadState != TdiIssue.DOWNLOAD_STATE.DOWNLOADED) {
				return false;
			}
			new AlertDialog.Builder(context)
				.setTitle(R.string.delete_files)
				.setMessage(R.string.confirm_delete)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						issue.deleteStoredFiles();
						notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			return true;
		}
	};

	public View getView(int position, View view, ViewGroup parent) {
		TdiPublication publication = this.objects.get(position);
		AppDetails.sidePanelAdapter.highlightCell(publication);

		PublicationRowHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (!AppDetails.isTablet) {
				view = inflater.inflate(R.layout.hubs_article_list_row, parent, false);
			}
			else {
				if (AppDetails.is7inchTablet && !AppDetails.landscape)
					view = inflater.inflate(R.layout.hubs_article_list_row_tab_seven, parent, false);
				else
					view = inflater.inflate(R.layout.hubs_article_list_row_tab, parent, false);
			}

			view.findViewById(R.id.hub_more_loader).setVisibility(View.GONE);
			view.findViewById(R.id.btnMore).setVisibility(View.GONE);
			view.findViewById(R.id.typeHeader).setVisibility(View.GONE);
			view.findViewById(R.id.featuredcell).setVisibility(View.GONE);

			holder = new PublicationRowHolder();
			holder.issueGridView = (GridView) view.findViewById(R.id.articleGrid);
			holder.noIssues = (TextView) view.findViewById(R.id.noArticlesText);
			holder.header = (TextView) view.findViewById(R.id.categoryLabel);
			holder.issueGridView.setOnItemClickListener(issueTapListener);
			holder.issueGridView.setOnItemLongClickListener(issueLongTapListener);
			view.setTag(holder);
		}
		else {
			holder = (PublicationRowHolder) view.getTag();
		}

		holder.header.setVisibility(View.VISIBLE);
		holder.header.setText(publication.getTitle());
		holder.header.setTextColor(publication.getColor());

		if (publication.issues.size() > 0) {
			holder.issueGridView.setNumColumns(numPerRow);
			holder.issueGridView.setAdapter(new IssueCellAdapter(publication.issues));
			holder.issueGridView.setVisibility(View.VISIBLE);
			holder.noIssues.setVisibility(View.GONE);
		}
		else {
			holder.issueGridView.setVisibility(View.GONE);
			holder.noIssues.setVisibility(View.VISIBLE);
		}

		if (AppDetails.isTablet && AppDetails.landscape && !AppDetails.is7inchTablet) {
			float pixels = AppDetails.dipToPixels(this.getContext(), 100f);
			view.setPadding((int) pixels, 0, (int) pixels, 0);
		}
		return view;
	}

	private class PublicationRowHolder {
		public GridView issueGridView;
		public TextView noIssues;
		public TextView header;
	}

	/**
	 * The cells of one publication's grid: cover, title, and the date or, while downloading, the
	 * progress.
	 */
	private class IssueCellAdapter extends ArrayAdapter<TdiIssue> {

		public IssueCellAdapter(ArrayList<TdiIssue> issues) {
			super(context, R.layout.dissuecell_general, issues);
		}

		public View getView(int position, View view, ViewGroup parent) {
			TdiIssue issue = getItem(position);
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.dissuecell_general, parent, false);
			}
			TdiWebImageView cover = (TdiWebImageView) view.findViewById(R.id.tdi_article_image);
			TextView title = (TextView) view.findViewById(R.id.tdi_article_title);
			TextView date = (TextView) view.findViewById(R.id.tdi_article_url);
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.tdi_progressbar);

			title.setText(issue.title);
			// "Paused" is what TdiIssue.pauseDownloading writes in the cell.
			date.setText(issue.downloadState == TdiIssue.DOWNLOAD_STATE.PAUSED ? "Paused" : issue.getDate());
			if (issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING) {
				progress.setProgress(issue.progress);
				progress.setVisibility(View.VISIBLE);
				date.setVisibility(View.INVISIBLE);
			}
			else {
				progress.setVisibility(View.GONE);
				date.setVisibility(View.VISIBLE);
			}

			// A running download reports to the views of the cell that shows its issue now.
			issue.updateViews(view, progress, date);
			cover.setImageUrl(issue.getImageUrl(), issue.localImagePath);
			return view;
		}
	}

	public void notifyDataSetChanged() {
		AppDetails.hubsArticleFragment.updateUi();
		this.objects = AppDetails.evrelioController.getPublications();
		// Two columns on phones and on portrait 7-inch tablets, three otherwise.
		this.numPerRow = 3;
		if (AppDetails.is7inchTablet && !AppDetails.landscape)
			this.numPerRow = 2;
		else if (!AppDetails.isTablet)
			this.numPerRow = 2;

		ArrayList<HubsCategoryInterface> categories = new ArrayList<HubsCategoryInterface>();
		for (TdiPublication publication : objects) {
			categories.add(publication);
		}
		AppDetails.sidePanelAdapter.reload(categories);
		super.notifyDataSetChanged();
	}

	/**
	 * One row per publication, so its index is its row. -1 when it is not listed.
	 */
	public int firstIndexForCategory(HubsCategoryInterface cat) {
		return this.objects.indexOf(cat);
	}
}
