/*
 * Binds a list of hub articles to a grid and builds one cell per article, with the cell layout
 * picked from the article's content type. getView drives each item: it fills in a missing content
 * type, hands off to one layoutFor method that inflates a new cell or reuses a recycled one and
 * fills its text and date, then applies theme colours from PreviewApp and starts the image load or
 * sets a placeholder. Every cell keeps a ViewHolder as its tag, recording its content type and its
 * views, and a recycled cell is reused only when that record matches the new article. Taps on the
 * grid read the tapped cell's holder to open the article through AppDetails and, when tracking is
 * on, to log an event. Switching category goes through update, which swaps the list this adapter
 * counts and binds and moves the tap listener to the given grid.
 */
package com.evrelio.familyfictionmagazine.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.hubs.HubsArticle;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Array adapter for hub article cells. getCount and getView read the articles field instead of the
 * list held by ArrayAdapter, which lets update swap the data without building a new adapter.
 */
@SuppressLint("SimpleDateFormat")
public class HubsArticlesAdapter extends ArrayAdapter<HubsArticle> {

	/**
	 * The list that getCount and getView read. update replaces this reference, but ArrayAdapter
	 * keeps the list passed to the constructor, so inherited members such as getItem still see
	 * that first list.
	 */
	private ArrayList<HubsArticle> articles;
	/**
	 * Static, so every adapter instance logs through the same tracker.
	 */
	public static CustomEventTracker eventTracker = new CustomEventTracker();
	/**
	 * Built once in the constructor and attached again to each grid passed to update, so a new
	 * grid responds to taps the same way.
	 */
	private final AdapterView.OnItemClickListener clickListener;
	/**
	 * The grid parameter is cast to NonScrollableGridView, so passing a plain GridView of another
	 * type throws ClassCastException in the constructor or in update.
	 */
	private NonScrollableGridView containerGrid;
	/**
	 * Read at tap time by the click listener, so after update the tracked event names the new
	 * category. It also supplies the fallback content type in getView and the header text of the
	 * general and alert cells.
	 */
	private HubsCategory category;
	private LayoutInflater inflater;
	/**
	 * Assigned only in update, from the category title, and read only by the flipbook layout.
	 */
	private String thisCat;

	/**
	 * The grid must already exist, since the tap listener is attached to it here. The article list
	 * is kept both in this class and in ArrayAdapter.
	 */
	public HubsArticlesAdapter(Context mContext, ArrayList<HubsArticle> articles, GridView gridView, HubsCategory cat) {
		// The resource id given to ArrayAdapter is not used to inflate cells, because getView is
		// overridden and every cell comes from the inflater field.
		super(mContext, R.id.hubs_article_grid, articles);
		this.articles = articles;
		this.category = cat;
		
		// the click listener lets us know that a cell was tapped,
		clickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is logged only. The article comes from the cell's tag, not from the
				// list, so it matches what the cell shows even after update swapped the list.
				Log.d("cell", "tap on item with pos: " + position);
				// The tag is the ViewHolder that getView filled, and getView always sets
				// holder.article before returning a cell, so the article is known on tap.
				ViewHolder holder = (ViewHolder) view.getTag();
				// instruct the app to show the article corresponding to the
				// cell tapped
				AppDetails.hubsArticleFragment.loadArticle(holder.article);
				// The article is opened first, so tracking, when on, cannot stop the article from
				// loading.
				if (AppDetails.trackingOn) {
					// Builds one comma-separated label. Article id 12 titled Spring in section 3
					// named News gives "Article id: 12,Article name: Spring,Section Id: 3,Section
					// Name: News".
					eventTracker.trackEvent("article_item_pressed", "User UI Action", "Article id: " + holder.article.article_id + ",Article name: " + holder.article.getTitle() + ",Section Id: " + category.cat_id + ",Section Name: " + category.title);
				}
			}
		};
		// The listener is attached here and again in update, so a grid never receives taps without
		// it.
		containerGrid = (NonScrollableGridView) gridView;
		containerGrid.setOnItemClickListener(clickListener);
		// Taken from the adapter's context. Every layoutFor method inflates through this inflater
		// with attachToRoot false, so the grid itself adds the returned cell.
		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	// points the adapter at a new category and its articles
	public void update(Context mContext, ArrayList<HubsArticle> articles,
			GridView gridView, int numColumns, HubsCategory cat) {
		// category must be set before thisCat, because thisCat is read from the new category.
		this.category = cat;
		thisCat=category.getTitle().toString();
		// Only the field is replaced. The notify call below makes the grid ask getCount and
		// getView again, and those read this new list.
		this.articles = articles;
		containerGrid = (NonScrollableGridView) gridView;
		// The same listener instance is attached to whatever grid is passed, so a caller that
		// moves the adapter to a new grid keeps tap handling.
		containerGrid.setOnItemClickListener(clickListener);
		notifyDataSetChanged();
	}

	/**
	 * Counts the field list, so after update the count follows the newest list and not the one
	 * held by ArrayAdapter.
	 */
	public int getCount() {
		return this.articles.size();
	}

	/**
	 * Only delegates to ArrayAdapter, which makes the attached grid redraw through getView.
	 */
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Builds the cell for one position in four steps: settle the content type, dispatch to a
	 * layout method, apply theme colours, then load the image or fill the summary. Each layout
	 * method returns a cell whose tag is a ViewHolder, and the later steps rely on that tag.
	 */
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the article for this position, this
		// determines what will go on this cell.
		View view = null; // this is the view we want to return to the
							// adapter, everything else builds up to this
		HubsArticle articleForCell = this.articles.get(position);
		// Decoded on every call from the loading drawable. It is used only as the placeholder when
		// an image view exists but the article has no usable image URI.
		Bitmap icon = BitmapFactory.decodeResource(AppDetails.appContext.getResources(),R.drawable.loading);
		// A recycled cell may still belong to an earlier article, so cancel is called on its image
		// view before any layout method rebinds the cell.
		if (convertView != null) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder != null) {
				if (holder.image != null) {
					holder.image.cancel();
				}
			}
		}
		// An article with no content type is given one here, and that value then drives the
		// dispatch below.
		if (articleForCell == null || articleForCell.contentType == null) {
			Log.e("Hubs Articles Adapter", "Problem with article");
			if (articleForCell.contentType == null) {
				// A category of a single type lends that type, for example a category typed
				// youtube makes an untyped article use the YouTube cell. A category that is mixed
				// or has no type falls back to articles.
				if (category.type != null
						&& !category.type.equalsIgnoreCase("mixed")) {
					articleForCell.contentType = category.type;
				} else {
					articleForCell.contentType = "articles";
				}
			}
		}

		// Matching ignores case, so "YouTube" and "youtube" choose the same layout. Each layout
		// stores the article's own content type in its holder, which is why an email article does
		// not reuse a cell last built for an articles item, even though both use the general
		// layout.
		if (articleForCell.contentType.equalsIgnoreCase("articles")) {
			view = layoutForArticles(articleForCell, convertView, parent);
		} else if (articleForCell.contentType.equalsIgnoreCase("trending")) {
			view = layoutForTrendingArticle(articleForCell, convertView, parent);
		} else if (articleForCell.contentType.equalsIgnoreCase("twitter")) {
			view = layoutForTwitter(articleForCell, convertView, parent);
		} else if (articleForCell.contentType.equalsIgnoreCase("facebook")) {
			view = layoutForFacebook(articleForCell, convertView, parent);
		} else if (articleForCell.contentType.equalsIgnoreCase("vimeo")) {
			view = layoutForVimeo(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("flickr")) {
			view = layoutForFlickr(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("instagram")) {
			view = layoutForInstagram(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("tumblr")) {
			view = layoutForTumblr(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("youtube")) {
			view = layoutForYoutube(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("slideshare")) {
			view = layoutForSlideShare(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("google")) {
			view = layoutForGooglePlus(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("flipbook")) {
			// flipbook is the only content type that uses layoutForArticlesF.
			view = layoutForArticlesF(articleForCell, convertView, parent);

		} else if (articleForCell.contentType.equalsIgnoreCase("email")) {
			view = layoutForArticles(articleForCell, convertView, parent);

		} else if (articleForCell.contentType
				.equalsIgnoreCase("google-alerts")) {
			view = layoutForAlerts(articleForCell, convertView, parent);
		} else {
			// An unrecognised content type is drawn with the articles cell.
			view = layoutForArticles(articleForCell, convertView, parent);
		}
		// Each layout method sets the cell tag before returning, so holder is present here.
		// Setting article here also covers the Twitter layout, which does not set it itself.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.article = articleForCell;

		// Theme colours come from the shared PreviewApp instance and are applied on every bind, so
		// a recycled cell takes the current colours.
		PreviewApp appInfo = PreviewApp.getInstance();
		
		// Cell border
		if (view != null) {
			// The cell background is expected to be a GradientDrawable. This cast sits outside the
			// try, so any other drawable type throws here.
			GradientDrawable borderDrawable = (GradientDrawable) view
					.getBackground();
			if (borderDrawable != null) {
				try {
					// Draws a border one pixel wide in the theme's border colour. A colour string
					// that Color.parseColor rejects is ignored, and the cell keeps the stroke from
					// its layout.
					borderDrawable.setStroke(1,
							Color.parseColor(appInfo.getMVBrdrCol()));
				} catch (Exception e) {
				}
			}
			// Only layouts with a dateBar view get this second border. A dateBar whose background
			// is not a GradientDrawable throws at the cast.
			View bar = view.findViewById(R.id.dateBar);
			if (bar != null) {
				GradientDrawable flipborder = (GradientDrawable) bar
						.getBackground();
				try {
					flipborder.setStroke(1,
							Color.parseColor(appInfo.getMVBrdrCol()));
				} catch (Exception e) {
				}
			}
		}
		// A colour of 0 counts as unset and leaves the layout's own colour. Summary and title both
		// take the title colour.
		if (holder.articleSummary != null && appInfo.getMVTitleCol() != 0)
			holder.articleSummary.setTextColor(appInfo.getMVTitleCol());
		if (holder.articleTitle != null && appInfo.getMVTitleCol() != 0)
			holder.articleTitle.setTextColor(appInfo.getMVTitleCol());
		if (holder.header != null && appInfo.getMVHdrCol() != 0)
			holder.header.setTextColor(appInfo.getMVHdrCol());
		// articleUrl holds the date text in every layout, so it takes the date colour.
		if (holder.articleUrl != null && appInfo.getMVDateCol() != 0)
			holder.articleUrl.setTextColor(appInfo.getMVDateCol());

		// Any exception while loading the image or filling the summary is printed and dropped, and
		// the cell is returned as already built.
		try {
			// The image URL text "null" is treated like an empty URL, so such an article goes to
			// the else branch even when its layout has an image view.
			if (holder.image != null && holder.article != null
					&& !holder.article.imageURL.equalsIgnoreCase("null")
					&& !holder.article.imageURL.equalsIgnoreCase("")) {
				holder.image.setVisibility(View.VISIBLE);
				// The loading drawable is shown only while the view has no image, so a recycled
				// view that already shows a picture keeps it until the new one arrives.
				if (!holder.image.imageSet()) {
					holder.image.setImageResource(R.drawable.loading);
				}
				// The URI is checked on its own because imageURL and getImageURI are separate
				// values. An image view whose URI is missing or empty gets the placeholder instead
				// of a load.
				if (holder.article.getImageURI() != null && !holder.article.getImageURI().toString().contentEquals("")){
					
				holder.image.setImageUrl(holder.article.getImageURI()
						.toString(), false, holder.article.getTitle());
				}
				else if (holder.image != null) {
					holder.image.cancel();
					holder.image.setPlaceholderImage(icon);
				}
			} else {
				// Reached for layouts without an image view and for articles whose image URL is
				// empty or "null". For the no-image layouts this replaces the plain summary set by
				// the layout method with its HTML-rendered form.
				if (holder != null && holder.article != null) {
					if (holder.articleSummary != null
							&& holder.article.getSummary() != null	&& !holder.article.getSummary().equalsIgnoreCase("")) {
						holder.articleSummary.setText(Html.fromHtml(holder.article.getSummary()));
					} else if (holder.articleSummary != null) {
						// With no summary the title is rendered in the summary view instead, so
						// the view is never left showing a recycled article's text.
						holder.articleSummary.setText(Html.fromHtml(holder.article.getTitle()));
					}
					// A usable URI with no image view needs nothing here. Only an image view
					// without a usable URI gets the placeholder.
					if (holder.article.getImageURI() != null	&& !holder.article.getImageURI().toString().contentEquals("")) {
					} else if (holder.image != null) {
						holder.image.cancel();
						holder.image.setPlaceholderImage(icon);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view; // return the generated view back to the adapter so it can
						// be drawn on screen
	}

	/**
	 * Builds the general cell used for articles, email and any unrecognised type. The article
	 * picks the variant: a non-null image URI selects the layout with an image, a null one selects
	 * the layout with header and summary.
	 */
	@SuppressLint("SimpleDateFormat")
	private View layoutForArticles(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;
		if (article.getImageURI() != null) {
			if (cell == null) {
				// A fresh cell records its content type so a later reuse can compare against it.
				cell = inflater.inflate(R.layout.hubscell_general, parent,false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.general_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.general_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.general_article_image);
							} else {
				holder = (ViewHolder) cell.getTag();
				// A recycled cell is reused only if it has the same content type and an image
				// view. A no-image general cell of the same type fails this test and a new image
				// cell is inflated.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null ) {
					cell = inflater.inflate(R.layout.hubscell_general,parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_image_line);
					holder.articleTitle = (TextView) cell.findViewById(R.id.general_article_title);
					holder.articleUrl = (TextView) cell.findViewById(R.id.general_article_url);
					holder.image = (HubsWebImageView) cell.findViewById(R.id.general_article_image);
					holder.contentType = article.contentType;
				}
			}
		} else {
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_general_noimage,parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_noimage_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.general_noimage_article_title);
				holder.articleSummary = (TextView) cell.findViewById(R.id.general_noimage_summary);
				holder.articleUrl = (TextView) cell.findViewById(R.id.general_noimage_article_url);
				holder.header = (TextView) cell.findViewById(R.id.general_noimage_header);
			} else {
				holder = (ViewHolder) cell.getTag();
				// The mirror rule: a recycled cell that has an image view is replaced, so a
				// no-image article never lands in the image variant.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
					cell = inflater.inflate(R.layout.hubscell_general_noimage, parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_noimage_image_line);
					holder.articleTitle = (TextView) cell.findViewById(R.id.general_noimage_article_title);
					holder.articleSummary = (TextView) cell.findViewById(R.id.general_noimage_summary);
					holder.articleUrl = (TextView) cell.findViewById(R.id.general_noimage_article_url);
					holder.header = (TextView) cell.findViewById(R.id.general_noimage_header);
					holder.contentType = article.contentType;
				}
			}
		}

		// The coloured line takes the article's colour in both variants.
		holder.articleLine.setBackgroundColor(article.getColor());

		holder.articleTitle.setText(article.getTitle());

		// Only the no-image variant has a header, and it shows the category title in the article's
		// colour.
		if (holder.header != null) {
			holder.header.setText(this.category.getTitle());
			holder.header.setTextColor(article.getColor());
		}
		if (holder.articleSummary != null)
			holder.articleSummary.setText(article.getSummary());

		// Dates of the form yyyy-MM-dd... are reformatted for display,
		// anything else is shown as it is
		String d = article.getDate();
		if (d.charAt(4) == '-') {
			// Only month and day reach the display. With month 3 and day 7 the result is "Mar 7"
			// on phones and "March 7" on tablets, with month names in the default locale.
			// A date that does not parse, here and in the other cells, is shown as received.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			// A null date means the parse failed, and then the raw string is shown.
			Date date = null;
			try {
				date = inputFormat.parse(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat displayFormat;
			String dateFinal;
			if (date == null) {
				dateFinal = d;
			} else if (AppDetails.isTablet) {
				displayFormat = new SimpleDateFormat("MMMM d");
				dateFinal = displayFormat.format(date);
			} else {
				displayFormat = new SimpleDateFormat("MMM d");
				dateFinal = displayFormat.format(date);
			}
			// Empty text is not set, so the view keeps whatever it showed before.
			if (!dateFinal.contentEquals(""))
				holder.articleUrl.setText(dateFinal);
		} else {
			holder.articleUrl.setText(d);
		}
		holder.article = article;
		cell.setTag(holder);
		return cell;
	}
	
	
	/**
	 * Builds the flipbook cell, which always uses the layout with an image. Its date handling
	 * differs from the general cell: dashed dates are parsed without a time, and other dates are
	 * tried as a spelled-out English date.
	 */
	@SuppressLint("SimpleDateFormat")
	private View layoutForArticlesF(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_flipbook, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.flipbook_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.flipbook_article_title);
			holder.articleUrl = (TextView) cell.findViewById(R.id.flipbook_article_url);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.flipbook_article_image);
						} else {
			holder = (ViewHolder) cell.getTag();
			// Reuse needs the same content type and an image view, otherwise a new flipbook cell
			// is inflated.
			if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
				cell = inflater.inflate(R.layout.hubscell_flipbook,parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.flipbook_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.flipbook_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.flipbook_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.flipbook_article_image);
				holder.contentType = article.contentType;
			}
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());

		holder.articleTitle.setText(article.getTitle());

		if (holder.header != null) {
			holder.header.setText(this.thisCat);
			holder.header.setTextColor(article.getColor());
		}
		if (holder.articleSummary != null)
			holder.articleSummary.setText(article.getSummary());

		// Dates of the form yyyy-MM-dd are reformatted for display, other
		// dates are tried as "Weekday dd Month yyyy"
		String d = article.getDate();
		// Only the date part is in the pattern, and SimpleDateFormat.parse(String) stops at the
		// end of the pattern, so a time after the date does not stop the parse.
		if (d.charAt(4) == '-') {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			try {
				date = inputFormat.parse(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat displayFormat;
			String dateFinal;
			if (date == null) {
				dateFinal = d;
			} else if (AppDetails.isTablet) {
				displayFormat = new SimpleDateFormat("MMMM d");
				dateFinal = displayFormat.format(date);
			} else {
				displayFormat = new SimpleDateFormat("MMM d");
				dateFinal = displayFormat.format(date);
			}
			if (!dateFinal.contentEquals(""))
				holder.articleUrl.setText(dateFinal);
		} else {

			// Expects text in the form of weekday, day, month name and year, with an optional "th"
			// after the day.
			try {
				String f = article.getDate();
				// Removing "th " turns "7th March" into "7 March" so the pattern can match. A day
				// written with another suffix, such as "st", keeps it, the parse fails, and the
				// catch shows the raw text.
				f = f.replace("th ", " ");
				// Locale.ENGLISH is fixed for parsing so English weekday and month names parse
				// whatever the device locale. The output formats below use the default locale.
				DateFormat source = new SimpleDateFormat("EEEE dd MMMM yyyy",
						Locale.ENGLISH);
				Date date = source.parse(f);
				SimpleDateFormat df;
				if (AppDetails.isTablet) {
					df = new SimpleDateFormat("MMMM d");
					d = df.format(date);
				} else {
					df = new SimpleDateFormat("MMM d");
					d = df.format(date);
				}
				// "th " is added to every day. With month 3 and day 7 a phone shows "Mar 7th "
				// followed by the four-digit year.
				d += "th ";
				df = new SimpleDateFormat("yyyy");
				d += df.format(date);
				holder.articleUrl.setText(d);

			} catch (ParseException e) {
				// A text that does not parse is shown as received.
				holder.articleUrl.setText(article.getDate());
			}

		}
		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds the trending cell, which always uses the trending layout. A recycled cell is reused
	 * whenever its content type matches, without checking for an image view, since the layout has
	 * only one variant.
	 */
	private View layoutForTrendingArticle(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_trending, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell
					.findViewById(R.id.trend_image_line);
			holder.articleTitle = (TextView) cell
					.findViewById(R.id.trend_article_title);
			holder.articleUrl = (TextView) cell
					.findViewById(R.id.trend_article_url);
			holder.image = (HubsWebImageView) cell
					.findViewById(R.id.trend_article_image);
			

		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_trending, parent,
						false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.trend_image_line);
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.trend_article_title);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.trend_article_url);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.trend_article_image);
				holder.contentType = article.contentType;
			}
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());

		holder.articleTitle.setText(article.getTitle());

		// The date is set only when the layout has the date view.
		if (holder.articleUrl != null) {
			String d = article.getDate();
			if (d.charAt(4) == '-') {

				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				if (!dateFinal.contentEquals(""))
					holder.articleUrl.setText(dateFinal);

			} else {
				holder.articleUrl.setText(d);
			}
		}
		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds a Twitter cell. An image URI containing "http" selects the layout with an image. Any
	 * other URI, including null, selects the text layout with a header showing the username.
	 */
	private View layoutForTwitter(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;
		if (article.getImageURI() != null
				&& article.getImageURI().toString().contains("http")) {
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_twitter_with_image,
						parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.twitter_image_line);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.twitter_article_date);
				holder.articleSummary = (TextView) cell
						.findViewById(R.id.twitter_summary);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.twitter_with_image_imageview);

			} else {
				holder = (ViewHolder) cell.getTag();
				// holder is read before the null test in this condition, so the contentType check
				// runs first. A recycled cell without an image view is replaced by a new image
				// cell.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder==null || holder.image==null) {
					cell = inflater.inflate(
							R.layout.hubscell_twitter_with_image, parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell
							.findViewById(R.id.twitter_image_line);
					holder.articleUrl = (TextView) cell
							.findViewById(R.id.twitter_article_date);
					holder.articleSummary = (TextView) cell
							.findViewById(R.id.twitter_summary);

					holder.image = (HubsWebImageView) cell
							.findViewById(R.id.twitter_with_image_imageview);
					holder.contentType = article.contentType;
				}

			}

		} else {
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_twitter, parent,
						false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.twitter_image_line);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.twitter_article_date);
				holder.articleSummary = (TextView) cell
						.findViewById(R.id.twitter_summary);
				holder.header = (TextView) cell
						.findViewById(R.id.twitter_header);
			} else {
				holder = (ViewHolder) cell.getTag();
				// A recycled cell that holds an image view is replaced, so text-only tweets never
				// reuse the image layout.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder==null || holder.image!=null) {
					cell = inflater.inflate(R.layout.hubscell_twitter, parent,
							false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell
							.findViewById(R.id.twitter_image_line);
					holder.articleUrl = (TextView) cell
							.findViewById(R.id.twitter_article_date);
					holder.articleSummary = (TextView) cell
							.findViewById(R.id.twitter_summary);
					holder.header = (TextView) cell
							.findViewById(R.id.twitter_header);
					holder.contentType = article.contentType;
				}

			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			// The header shows the username with a leading @.
			holder.header.setText("@" + article.username);
		}
		// The summary is wrapped in a div and rendered as HTML. toString keeps only the plain
		// text, so markup such as links and bold is dropped from the cell.
		String html = "<div>" + article.getSummary() + "</div>";
		holder.articleSummary.setText(Html.fromHtml(html).toString());
		if (holder.articleUrl != null) {
			String d = article.getDate();
			// As in the flipbook cell, dashed dates are parsed by date only, and other text is
			// tried as a spelled-out English date.
			if (d.charAt(4) == '-') {

				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				if (!dateFinal.contentEquals(""))
					holder.articleUrl.setText(dateFinal);

			} else {
				try {
					String dt = article.getDate();
					// Only the text before the first " at", if any, is parsed, which drops the time
					// part. The cut uses d, which holds the same string as dt here.
					if (d.indexOf(" at") >= 0)
						dt = dt.substring(0, d.indexOf(" at"));
					dt = dt.replace("th ", " ");
					DateFormat source = new SimpleDateFormat(
							"EEEE dd MMMM yyyy", Locale.ENGLISH);
					Date date = source.parse(dt);
					SimpleDateFormat df;
					if (AppDetails.isTablet) {
						df = new SimpleDateFormat("MMMM d");
						dt = df.format(date);
					} else {
						df = new SimpleDateFormat("MMM d");
						dt = df.format(date);
					}
					// Output follows the flipbook rule, for example month 3, day 7 on a tablet
					// gives "March 7th " followed by the year.
					dt += "th ";
					df = new SimpleDateFormat("yyyy");
					dt += df.format(date);
				
					holder.articleUrl.setText(dt);

				} catch (ParseException e) {
					// Text that fails the English pattern is shown as received.
					holder.articleUrl.setText(article.getDate());
				}

			}

		}

		// holder.article is not set here. getView sets it right after this method returns.
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds a Facebook cell. An image URI containing "http" selects the image layout, where the
	 * summary goes into the title view. Otherwise the text layout is used, with an action line, a
	 * header, a summary and a date.
	 */
	private View layoutForFacebook(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;

		if (article.getImageURI() != null
				&& article.getImageURI().toString().contains("http")) {
			if (cell == null) {
				cell = inflater.inflate(
						R.layout.hubscell_facebook_with_image, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.facebook_with_image_image_line);
				holder.articleSummary = (TextView) cell
						.findViewById(R.id.facebook_with_image_article_title);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.facebook_with_image_article_image);
				// cal is looked up in both variants, because the code below may hide it in either.
				holder.cal=(ImageView) cell.findViewById(R.id.cal);
				
			} else {
				holder = (ViewHolder) cell.getTag();
				// A missing holder, a different content type or a missing image view makes this
				// inflate a fresh image cell.
				if (holder == null || !holder.contentType.equalsIgnoreCase(article.contentType) || holder.image==null) {
					cell = inflater.inflate(
							R.layout.hubscell_facebook_with_image, parent,
							false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell
							.findViewById(R.id.facebook_with_image_image_line);
					holder.articleSummary = (TextView) cell
							.findViewById(R.id.facebook_with_image_article_title);

					holder.image = (HubsWebImageView) cell
							.findViewById(R.id.facebook_with_image_article_image);
					holder.contentType = article.contentType;
					holder.cal=(ImageView) cell.findViewById(R.id.cal);
					
				}

			}

		} else {
			if (cell == null) {
				cell = inflater
						.inflate(R.layout.hubscell_facebook, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.facebook_noimage_article_title);
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.facebook_noimage_image_line);
				holder.articleSummary = (TextView) cell
						.findViewById(R.id.facebook_noimage_summary);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.facebook_noimage_article_url);
				holder.header = (TextView) cell
						.findViewById(R.id.facebook_noimage_header);
				holder.cal=(ImageView) cell.findViewById(R.id.cal);
				
			} else {
				holder = (ViewHolder) cell.getTag();
				// A recycled cell with an image view is dropped so that the text variant always
				// gets its own views.
				if (holder == null || !holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
					cell = inflater.inflate(R.layout.hubscell_facebook, parent,
							false);
					holder = new ViewHolder();
					holder.contentType = article.contentType;
					holder.articleTitle = (TextView) cell
							.findViewById(R.id.facebook_noimage_article_title);
					holder.articleLine = (LinearLayout) cell
							.findViewById(R.id.facebook_noimage_image_line);
					holder.articleSummary = (TextView) cell
							.findViewById(R.id.facebook_noimage_summary);
					holder.articleUrl = (TextView) cell
							.findViewById(R.id.facebook_noimage_article_url);
					holder.header = (TextView) cell
							.findViewById(R.id.facebook_noimage_header);
					holder.cal=(ImageView) cell.findViewById(R.id.cal);
				}

			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		// Only the text variant has this view. The action line comes from article.type: a type
		// containing status_update is tested first, then shared_story, and any other type shows
		// Posted.
		if (holder.articleTitle != null) {
			if (article.type.contains("status_update"))
				holder.articleTitle.setText("Updated their Status");
			else if (article.type.contains("shared_story"))
				holder.articleTitle.setText("Shared a story");
			else
				holder.articleTitle.setText("Posted");
			
		}
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			holder.header.setText(article.username);
		}
		// A non-empty summary is rendered from HTML to plain text. Otherwise the trimmed title
		// fills the summary view, so the cell is never left with a recycled summary.
		if (article.getSummary() != null
				&& !article.getSummary().equalsIgnoreCase("")) {
			String html = "<html><div>" + article.getSummary() + "</div></html>";
			holder.articleSummary.setText(Html.fromHtml(html).toString());
		} else {
			holder.articleSummary.setText(article.getTitle().trim());
		}
		if (holder.articleUrl != null) {
			String d = article.getDate();
			if (d.charAt(4) == '-') {

				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				// An empty formatted date leaves the date text unchanged and hides the cal view.
				if (!dateFinal.contentEquals(""))
					holder.articleUrl.setText(dateFinal);
					else
						holder.cal.setVisibility(View.GONE);

			} else {
				holder.articleUrl.setText(d);
				
			}

		}
		else
		holder.cal.setVisibility(View.GONE);
		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds the Vimeo cell with one layout. A recycled cell is reused when its content type
	 * matches. Only the line colour and title are set here, and the image is handled by getView.
	 */
	private View layoutForVimeo(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_vimeo, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell
					.findViewById(R.id.vimeo_image_line);
			holder.articleTitle = (TextView) cell
					.findViewById(R.id.vimeo_article_title);
			holder.image = (HubsWebImageView) cell
					.findViewById(R.id.vimeo_article_image);
		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_vimeo, parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.vimeo_image_line);
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.vimeo_article_title);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.vimeo_article_image);
				holder.contentType = article.contentType;
			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		if (holder.articleUrl != null) {
			String d = article.getDate();
			if (d.charAt(4) == '-') {

				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				if (!dateFinal.contentEquals(""))
					holder.articleUrl.setText(dateFinal);

			} else {
				holder.articleUrl.setText(d);
			}
		}

		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds the Flickr cell with one layout, reused when the content type matches. It sets only
	 * the line colour and title, and getView loads the image.
	 */
	private View layoutForFlickr(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_flickr, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell
					.findViewById(R.id.flickr_image_line);
			holder.articleTitle = (TextView) cell
					.findViewById(R.id.flickr_article_title);
			holder.image = (HubsWebImageView) cell
					.findViewById(R.id.flickr_article_image);
		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_flickr, parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.flickr_image_line);
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.flickr_article_title);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.flickr_article_image);
				holder.contentType = article.contentType;
			}
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());

		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds the Instagram cell with one layout, reused when the content type matches. The layout
	 * has no title view, so the date view and the image carry the content.
	 */
	private View layoutForInstagram(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_instagram, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell
					.findViewById(R.id.instagram_image_line);
			holder.articleUrl = (TextView) cell
					.findViewById(R.id.instagram_article_url);
			holder.image = (HubsWebImageView) cell
					.findViewById(R.id.instagram_article_image);
		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_instagram, parent,
						false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.instagram_image_line);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.instagram_article_url);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.instagram_article_image);
				holder.contentType = article.contentType;
			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		// articleTitle is never assigned in this method, so the title is set only if such a view
		// is added to the holder.
		if (holder.articleTitle != null)
			holder.articleTitle.setText(article.getTitle());

		if (holder.articleUrl != null) {
			String d = article.getDate();
			if (d.charAt(4) == '-') {

				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				if (!dateFinal.contentEquals(""))
					holder.articleUrl.setText(dateFinal);

			} else {
				holder.articleUrl.setText(d);
			}
		}

		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds the Tumblr cell with one layout. The date view shows the lowercased username joined
	 * to the formatted date. The lint suppression covers toLowerCase without a locale.
	 */
	@SuppressLint("DefaultLocale")
	private View layoutForTumblr(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell
					.findViewById(R.id.tumblr_image_line);
			holder.articleUrl = (TextView) cell
					.findViewById(R.id.tumblr_article_url);
			holder.image = (HubsWebImageView) cell
					.findViewById(R.id.tumblr_article_image);
		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.tumblr_image_line);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.tumblr_article_url);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.tumblr_article_image);
				holder.contentType = article.contentType;
			}
		}

		holder.articleLine.setBackgroundColor(article.getColor());

		if (holder.articleUrl != null) {
			String d = article.getDate();
			if (d.charAt(4) == '-') {

				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				// With username Editor, month 3 and day 7 on a phone this gives "editor. Mar 7".
				// An empty formatted date still leaves "editor. ".
				if (!dateFinal.contentEquals(""))
					holder.articleUrl.setText(article.username.toLowerCase()
							+ ". " + dateFinal);
				else
					holder.articleUrl.setText(article.username.toLowerCase()
							+ ". ");

			} else {
				// A date without a dash at the fifth character is shown as received, without the
				// username.
				holder.articleUrl.setText(d);
			}
		}
		holder.article = article;

		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds the YouTube cell with one layout, reused when the content type matches. Line colour
	 * and title are set here, and getView loads the video image.
	 */
	private View layoutForYoutube(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_youtube, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell
					.findViewById(R.id.youtube_image_line);
			holder.articleTitle = (TextView) cell
					.findViewById(R.id.youtube_article_title);
			holder.image = (HubsWebImageView) cell
					.findViewById(R.id.youtube_article_image);
		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_youtube, parent,
						false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.youtube_image_line);
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.youtube_article_title);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.youtube_article_image);
				holder.contentType = article.contentType;
			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		if (holder.articleUrl != null) {
			String d = article.getDate();

			if (d.charAt(4) == '-') {
				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				if (!dateFinal.contentEquals(""))
					holder.articleUrl.setText(dateFinal);

			} else {
				holder.articleUrl.setText(d);
			}
		}

		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds the SlideShare cell with one layout, reused when the content type matches. Line
	 * colour and title are set here.
	 */
	private View layoutForSlideShare(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_slideshare, parent,
					false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell
					.findViewById(R.id.slideshare_image_line);
			holder.articleTitle = (TextView) cell
					.findViewById(R.id.slideshare_article_title);
			holder.image = (HubsWebImageView) cell
					.findViewById(R.id.slideshare_article_image);
		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_slideshare, parent,
						false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.slideshare_image_line);
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.slideshare_article_title);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.slideshare_article_image);
				holder.contentType = article.contentType;
			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		if (holder.articleUrl != null) {
			String d = article.getDate();
			if (d.charAt(4) == '-') {
				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}
				// Unlike the other cells, the formatted date is set even when empty.
				holder.articleUrl.setText(dateFinal);

			} else {
				holder.articleUrl.setText(d);
			}
		}
		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds a Google cell. An image URI containing "http" selects the image layout, otherwise the
	 * layout with a header is used. In both variants the summary goes into articleTitle, whose
	 * view id names the summary.
	 */
	private View layoutForGooglePlus(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;
		if (article.getImageURI() != null
				&& article.getImageURI().toString().contains("http")) {
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_googleplus, parent,
						false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.google_without_image_summary);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.google_without_image_article_date);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.google_article_image);
			} else {
				holder = (ViewHolder) cell.getTag();
				// Both Google layouts share a content type, so whether holder.image is set tells
				// which variant a recycled cell holds.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
					cell = inflater.inflate(R.layout.hubscell_googleplus,
							parent, false);
					holder = new ViewHolder();
					holder.articleTitle = (TextView) cell
							.findViewById(R.id.google_without_image_summary);
					holder.articleUrl = (TextView) cell
							.findViewById(R.id.google_without_image_article_date);
					holder.image = (HubsWebImageView) cell
							.findViewById(R.id.google_article_image);
					holder.contentType = article.contentType;
				}

			}

		} else {
			if (cell == null) {
				cell = inflater.inflate(
						R.layout.hubscell_googleplus_without_image, parent,
						false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.google_without_image_summary);
				holder.header = (TextView) cell
						.findViewById(R.id.google_without_image_header);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.google_without_image_article_date);
			} else {
				holder = (ViewHolder) cell.getTag();
				// A recycled cell that holds an image view is replaced, so the no-image variant
				// always has its header.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
					cell = inflater.inflate(
							R.layout.hubscell_googleplus_without_image, parent,
							false);
					holder = new ViewHolder();
					holder.articleTitle = (TextView) cell
							.findViewById(R.id.google_without_image_summary);
					holder.header = (TextView) cell
							.findViewById(R.id.google_without_image_header);
					holder.articleUrl = (TextView) cell
							.findViewById(R.id.google_without_image_article_date);
					holder.contentType = article.contentType;
				}

			}
		}
		
		// The summary is rendered from HTML to plain text, as in the Twitter cell.
		String html = "<div>" + article.getSummary() + "</div>";
		holder.articleTitle.setText(Html.fromHtml(html).toString());
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			holder.header.setText(article.username);
		}
		if (holder.articleUrl != null) {
			String d = article.getDate();
			// Dashed dates are parsed by date only, like the Twitter and flipbook cells.
			if (d.charAt(4) == '-') {

				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = null;
				try {
					date = inputFormat.parse(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat displayFormat;
				String dateFinal;
				if (date == null) {
					dateFinal = d;
				} else if (AppDetails.isTablet) {
					displayFormat = new SimpleDateFormat("MMMM d");
					dateFinal = displayFormat.format(date);
				} else {
					displayFormat = new SimpleDateFormat("MMM d");
					dateFinal = displayFormat.format(date);
				}

				// The formatted date is set even when empty.
				holder.articleUrl.setText(dateFinal);

			} else {
				// The raw text is shown first and replaced only if the English pattern below
				// parses. On failure the catch sets the same raw text again.
				holder.articleUrl.setText(d);
				try {
					String dt = article.getDate();
					// As for twitter, only the text before the first " at", if any, is parsed.
					// Output has the form "Mar 7th " followed by the year.
					if (dt.indexOf(" at") >= 0)
						dt = dt.substring(0, dt.indexOf(" at"));
					dt = dt.replace("th ", " ");
					DateFormat source = new SimpleDateFormat(
							"EEEE dd MMMM yyyy", Locale.ENGLISH);
					Date date = source.parse(dt);
					SimpleDateFormat df;
					if (AppDetails.isTablet) {
						df = new SimpleDateFormat("MMMM d");
						dt = df.format(date);
					} else {
						df = new SimpleDateFormat("MMM d");
						dt = df.format(date);
					}
					dt += "th ";
					df = new SimpleDateFormat("yyyy");
					dt += df.format(date);
					holder.articleUrl.setText(dt);

				} catch (ParseException e) {
					holder.articleUrl.setText(article.getDate());
				}

			}

		}

		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Builds a Google Alerts cell. It follows the general cell: a non-null image URI selects the
	 * image layout, otherwise a layout with header and summary showing the category title.
	 */
	private View layoutForAlerts(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;
		if (article.getImageURI() != null) {
			if (cell == null) {
				cell = inflater
						.inflate(R.layout.hubscell_alerts, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.alert_image_line);
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.alert_article_title);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.alert_article_url);
				holder.image = (HubsWebImageView) cell
						.findViewById(R.id.alert_article_image);
				
			} else {
				holder = (ViewHolder) cell.getTag();
				// Reuse needs a matching content type and an image view, otherwise a fresh alert
				// image cell is inflated.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image ==null) {
					cell = inflater.inflate(R.layout.hubscell_alerts, parent,
							false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell
							.findViewById(R.id.alert_image_line);
					holder.articleTitle = (TextView) cell
							.findViewById(R.id.alert_article_title);
					holder.articleUrl = (TextView) cell
							.findViewById(R.id.alert_article_url);
					holder.image = (HubsWebImageView) cell
							.findViewById(R.id.alert_article_image);
					holder.contentType = article.contentType;
				}

			}
		} else {

			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_alerts_noimage,
						parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell
						.findViewById(R.id.alert_noimage_image_line);
				holder.articleTitle = (TextView) cell
						.findViewById(R.id.alert_noimage_article_title);
				holder.articleUrl = (TextView) cell
						.findViewById(R.id.alert_noimage_article_url);
				holder.articleSummary = (TextView) cell
						.findViewById(R.id.alert_noimage_summary);
				holder.header = (TextView) cell
						.findViewById(R.id.alert_noimage_header);
				
			} else {
				holder = (ViewHolder) cell.getTag();
				// A recycled cell holding an image view is replaced by the no-image alert layout.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image!=null) {
					cell = inflater.inflate(R.layout.hubscell_alerts_noimage,
							parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell
							.findViewById(R.id.alert_noimage_image_line);
					holder.articleTitle = (TextView) cell
							.findViewById(R.id.alert_noimage_article_title);
					holder.articleUrl = (TextView) cell
							.findViewById(R.id.alert_noimage_article_url);
					holder.articleSummary = (TextView) cell
							.findViewById(R.id.alert_noimage_summary);
					holder.header = (TextView) cell
							.findViewById(R.id.alert_noimage_header);
					holder.contentType = article.contentType;
				}

			}
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			holder.header.setText(this.category.getTitle());
		}
		if (holder.articleSummary != null)
			holder.articleSummary.setText(article.summary);
		String d = article.getDate();

		// The dashed form is parsed with date and time, and only month and day are shown.
		if (d.charAt(4) == '-') {

			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			Date date = null;
			try {
				date = inputFormat.parse(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat displayFormat;
			String dateFinal;
			if (date == null) {
				dateFinal = d;
			} else if (AppDetails.isTablet) {
				displayFormat = new SimpleDateFormat("MMMM d");
				dateFinal = displayFormat.format(date);
			} else {
				displayFormat = new SimpleDateFormat("MMM d");
				dateFinal = displayFormat.format(date);
			}

			// The formatted date is set even when empty.
			holder.articleUrl.setText(dateFinal);
		} else {
			holder.articleUrl.setText(d);
		}

		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	/**
	 * Stored as each cell's tag. It records the views a layout has, the article last bound, and
	 * the content type used to decide reuse. Fields stay null when a layout lacks that view, and
	 * the code tests for null before using the optional ones.
	 */
	private static class ViewHolder {
		public LinearLayout articleLine;
		public TextView articleTitle;
		public TextView articleUrl;
		/**
		 * Null in no-image variants. Within one content type, whether it is null tells which
		 * variant a recycled cell holds.
		 */
		public HubsWebImageView image;
		public WebView cellWebView;
		/**
		 * Set on every bind. The tap listener reads it to decide which article to open.
		 */
		public HubsArticle article;
		public TextView articleSummary;
		public TextView header;
		/**
		 * Copied from the article when the cell is built and compared on reuse, ignoring case.
		 */
		public String contentType;
		public ImageView playButtonImage;
		/**
		 * Assigned only by the Facebook cell, which hides it when there is no date to show.
		 */
		public ImageView cal;
	}

}
