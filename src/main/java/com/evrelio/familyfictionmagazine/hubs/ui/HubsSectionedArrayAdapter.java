/*
 * Shows the hub categories as one scrolling list in which each list row holds one slice of a
 * single category's articles, laid out as a grid of two or three columns. notifyDataSetChanged
 * drives the class: it re-reads the categories from the shared hubs controller, splits each into
 * rows of article indexes and builds the row map that getCount and getView read, so rows exist
 * only after it has run. The "more" button and the two background loaders feed back into it,
 * either by raising how many articles a category shows or by loading the categories themselves.
 * Each refresh also reloads the side panel with the current categories.
 */
package com.evrelio.familyfictionmagazine.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.builder.PreviewApp;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.CustomEventTracker;
import com.evrelio.familyfictionmagazine.content.ImageDownloader;
import com.evrelio.familyfictionmagazine.hubs.HubsArticle;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;
import com.evrelio.familyfictionmagazine.hubs.HubsCategoryInterface;

import java.util.ArrayList;

public class HubsSectionedArrayAdapter extends ArrayAdapter<HubsCategory>{
	private Context context;
	/**
	 * Category list read by index through the row map; replaced with the controller's current list
	 * on every refresh.
	 */
	private ArrayList<HubsCategory> objects;
	/**
	 * Spinner set from outside; shown while categories load and hidden when either loader
	 * succeeds. May be null, so every use checks it.
	 */
	public ProgressBar articlesLoadingSpinner;
	/**
	 * Articles per grid row; recomputed on each refresh from device type and orientation.
	 */
	private int numPerRow=3;
	/**
	 * One entry per list row: {index of the category in objects, row number within that category}.
	 * Example: with categories of 2 rows and 1 row, the map is {0,0},{0,1},{1,0}.
	 */
	private ArrayList<int[]> rowMap;
	private ArrayList<Integer> selectedIndexes;
	public ImageDownloader imgDownloader;
	/**
	 * Uses the controller's current categories and registers itself as the shared hubs adapter;
	 * the row map starts empty, so getCount is zero until the first refresh.
	 */
	public HubsSectionedArrayAdapter(Context context){
		super(context,R.id.hubs_article_grid);
		this.objects=AppDetails.hubsController.currentCategories;
		this.context=context;
		this.selectedIndexes = new ArrayList<Integer>();
		this.rowMap = new ArrayList<int[]>();
		AppDetails.hubsFragmentAdapter=this;
	}
	public HubsSectionedArrayAdapter(Context context,int resource,int textViewResourceId,ArrayList<HubsCategory> objects){
		super(context,resource,textViewResourceId,objects);
		this.objects=objects;
		this.selectedIndexes = new ArrayList<Integer>();
		this.rowMap = new ArrayList<int[]>();
	}

    public Boolean hasCategory(HubsCategoryInterface hubsCategoryInterface) {
		return objects.contains(hubsCategoryInterface);
	}

    @Override
    public int getCount(){
        return this.rowMap.size();
    }

    /**
     * Featured-article button handler; the button's tag is the article to open in the article
     * fragment.
     */
    private View.OnClickListener readMore = new View.OnClickListener(){
        public void onClick(View v){
            HubsArticle h = (HubsArticle) v.getTag();
            AppDetails.hubsArticleFragment.loadArticle(h);
        }
    };

    /**
     * True only for the last row of a category, and only while that category shows fewer articles
     * than it has. Example: a category with 3 rows, numToLoad 6 and numArticles 10 gives true for
     * its row 2 and false for rows 0 and 1.
     */
    public Boolean canLoadArticlesForRow(int position){
    	int index = rowMap.get(position)[0];
        HubsCategory section = objects.get(index);
        return rowMap.get(position)[1] ==  section.indexesPerCell.size()-1 && section.numToLoad()<section.numArticles;
	}

	/**
	 * Handler for the "more" button, whose tag carries the category index rather than the list
	 * row. When the category needs a download, the row's spinner replaces the button and
	 * ArticleLoader runs; otherwise the category shows more of the articles it already holds and
	 * the rows are rebuilt at once.
	 */
	View.OnClickListener tileListener = new View.OnClickListener(){
		public void onClick(View v){
			HubMoreButtonHolder p = (HubMoreButtonHolder)v.getTag();
			int pos = p.position;

			HubsCategory section = objects.get(pos);
			if(AppDetails.trackingOn){
				CustomEventTracker eventTracker = new CustomEventTracker();
				eventTracker.trackEvent("section_load_more", "User UI Action", "Section id: "+section.cat_id+ ",Section name: "+ section.getTitle());
			}

			if(section.needsToDownloadMoreArticles()){

				p.loader.setVisibility(View.VISIBLE);
				p.btnMore.setVisibility(View.INVISIBLE);
                ArticleLoader loader = new ArticleLoader();
				loader.execute(pos);
			}
			else{
				section.incrementNumToShow();
				HubsSectionedArrayAdapter.this.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Builds one list row: the category and the row's article indexes come from the row map, and
	 * the row's views are reused through the holder kept in its tag. Each call also highlights the
	 * row's category in the side panel.
	 */
	@SuppressLint("DefaultLocale")
	public View getView(int position, View view, ViewGroup parent){
		PreviewApp appInfo = PreviewApp.getInstance();

		ArrayList<HubsArticle> t = new ArrayList<HubsArticle>();
		HubsCategory temp = this.objects.get(rowMap.get(position)[0]);
		AppDetails.sidePanelAdapter.highlightCell(temp);
		ArrayList<Integer> indexes = temp.indexesPerCell.get(rowMap.get(position)[1]);

		HubRowHolder holder;
		// A reused view may still show a spinner from an earlier load, so both branches hide it.
		if(view==null){
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Phones, 7-inch tablets in portrait and all other tablets each get their own row
			// layout.
			if(!AppDetails.isTablet){
				view = inflater.inflate(R.layout.hubs_article_list_row,parent,false);
			}
			else{
				if(AppDetails.is7inchTablet && !AppDetails.landscape)
					view = inflater.inflate(R.layout.hubs_article_list_row_tab_seven, parent, false);
				else
					view = inflater.inflate(R.layout.hubs_article_list_row_tab, parent, false);
			}

			holder=new HubRowHolder();
			holder.loader = (ProgressBar) view.findViewById(R.id.hub_more_loader);
			holder.loader.setVisibility(View.GONE);
			holder.articleGridView= (GridView) view.findViewById(R.id.articleGrid);
			holder.noArticles = (TextView) view.findViewById(R.id.noArticlesText);
			holder.header= (TextView) view.findViewById(R.id.categoryLabel);
			holder.btnMore = (Button) view.findViewById(R.id.btnMore);
			holder.typeHeader = (TextView) view.findViewById(R.id.typeHeader);
		}
		else{
			holder=(HubRowHolder) view.getTag();
			holder.loader.setVisibility(View.GONE);
		}
		holder.btnMore.setBackgroundColor(temp.getColor());

		// Indexes from the last row can run past the category's articles; only those for which
		// getArticle gives an article go into the grid.
		for (Integer i : indexes) {
			HubsArticle art = temp.getArticle(i);
			if(art!=null){
				String imgName = art.imageURL;
                this.imgDownloader = new ImageDownloader();
				// In an offline app with saving on, an image not already under the cache directory
				// gets a local path. A result without the "articleStored:" marker is downloaded to
				// that path; a marked one is already stored, and cutting the first 14 characters,
				// the marker's length, leaves its path.
				if(imgName != null && AppDetails.loadOfflineApp && !imgName.contains(this.context.getCacheDir().toString()) && AppDetails.saveEnabled){
					String newImageLoc = AppDetails.localiseImage(imgName.toString(),true);
					if(!newImageLoc.contains("articleStored:")){
                        this.imgDownloader.downloadImages(imgName, AppDetails.appContext, true);
						art.cacheImg = newImageLoc;
					}
					else{
						art.cacheImg = newImageLoc.substring(14);
					}
				}
                t.add(art);
			}
		}
		if(t.size()>0){
			holder.articleGridView.setNumColumns(numPerRow);
			// A reused row keeps its grid adapter, which is updated in place rather than replaced.
			if(holder.articleGridView.getAdapter() != null){
				HubsArticlesAdapter adapter = (HubsArticlesAdapter)holder.articleGridView.getAdapter();
				adapter.update(this.context, t, holder.articleGridView,numPerRow,temp);
			}
			else{
				holder.articleGridView.setAdapter(new HubsArticlesAdapter(this.context,t,holder.articleGridView,temp));
			}
			holder.articleGridView.setVisibility(View.VISIBLE);
			holder.noArticles.setVisibility(View.GONE);
		}
		else{
			holder.articleGridView.setVisibility(View.GONE);
			holder.noArticles.setVisibility(View.VISIBLE);
		}

		// The first row of a category carries the title and type headers.
		if(this.rowMap.get(position)[1] == 0){
			holder.header.setVisibility(View.VISIBLE);
			holder.header.setText(temp.getTitle());
			holder.header.setTextColor(temp.getColor());
			holder.typeHeader.setVisibility(View.VISIBLE);

			// Type "articles", in any case, shows no type label; any other type shows capitalised,
			// so "video" becomes "Video".
			String go  = temp.type;
			if(go.equalsIgnoreCase("articles")){
				holder.typeHeader.setText("");
			}
			else{
				go = go.substring(0,1).toUpperCase()+go.substring(1);
				holder.typeHeader.setText(go);
			}
			holder.typeHeader.setTextColor(temp.getColor());
		}
		else{
			holder.header.setVisibility(View.GONE);
			holder.typeHeader.setVisibility(View.GONE);
		}
		// The "more" button appears only on the last row of a category, the first one too when it
		// is the only one, and only when that row has at least one article.
		if(canLoadArticlesForRow(position) && t.size()>0){
			holder.btnMore.setVisibility(View.VISIBLE);
            String moreString = AppDetails.appContext.getResources().getString(R.string.more_in);
            String tempTitle = temp.title.toUpperCase();
			holder.btnMore.setText(moreString + " "+ tempTitle);
			holder.btnMore.setTextColor(appInfo.getMVBkgdCol());
			holder.btnMore.setOnClickListener(tileListener);
			// The tag stores the category index, which tileListener uses to find the category.
			holder.btnMore.setTag(new HubMoreButtonHolder(holder.btnMore,holder.loader,this.rowMap.get(position)[0]));

		}
		else{

			holder.btnMore.setVisibility(View.GONE);
		}
		holder.feature = view.findViewById(R.id.featuredcell);
		// The feature cell appears only on the very first list row, not on the first row of each
		// category, and only when that row's category has a featured article.
		if(temp.getFeaturedArticle()!= null && position == 0){
			HubsArticle f = temp.getFeaturedArticle();
			holder.feature.setVisibility(View.VISIBLE);
			TextView title = (TextView) holder.feature.findViewById(R.id.featured_title);

			if(AppDetails.isTablet && AppDetails.landscape){
				try{
					TextView cat = (TextView) holder.feature.findViewById(R.id.featured_cat_title);
					cat.setText(temp.getTitle());
					cat.setTextColor(temp.getColor());
				}catch(Exception e){
					//do nothing
				}
			}

			TextView text = (TextView) holder.feature.findViewById(R.id.featured_text);
			View v = holder.feature.findViewById(R.id.catColorlayout);
			if(v  != null)
				v.setBackgroundColor(temp.getColor());
			HubsWebImageView image = (HubsWebImageView) holder.feature.findViewById(R.id.featured_image);
			title.setText(f.getTitle());
			text.setText(f.getSummary());
			image.setImageUrl(f.getImageURI().toString(), false, f.getTitle());
			holder.noArticles.setVisibility(View.INVISIBLE);

			// With nothing else to show for the category, the featured article stands alone,
			// without the headers or the more button.
			if(temp.numToLoad() == 0){
				holder.btnMore.setVisibility(View.GONE);
				holder.header.setVisibility(View.GONE);
				holder.typeHeader.setVisibility(View.GONE);
			}

			Button button = (Button) holder.feature.findViewById(R.id.featured_button);
			button.setBackgroundColor(temp.getColor());
			button.setOnClickListener(readMore);
			button.setTag(f);
		}
		else{
			holder.feature.setVisibility(View.GONE);
		}

		// Large tablets in landscape get 100 dp of side padding, converted to pixels for
		// setPadding.
		if(AppDetails.isTablet && AppDetails.landscape && !AppDetails.is7inchTablet){
			float pixels = AppDetails.dipToPixels(this.getContext(), 100f);
			view.setPadding((int) pixels,  0, (int) pixels, 0);
		}
		view.setTag(holder);
		return view;
	}
	/**
	 * Keeps a row's child views so a reused row skips the lookups.
	 */
	private class HubRowHolder{
		public View feature;
		public GridView articleGridView;
		public TextView noArticles;
		public TextView header;
		public Button btnMore;
		public TextView typeHeader;
		public ProgressBar loader;
	}
	
	/**
	 * Fetches more articles for one category off the main thread; the parameter is the category
	 * index.
	 */
	private class ArticleLoader extends AsyncTask<Integer,String,Boolean>{
		HubsCategory category;
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Returns true only when getMoreArticles increased the downloaded count.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			int pos = params[0];
			this.category = objects.get(pos);
			int size = this.category.currentDownloadedArticles();
			this.category.getMoreArticles();
			// Example: 12 downloaded before and 18 after gives true; 12 and 12 gives false.
			Boolean resAvailable = size < this.category.currentDownloadedArticles();
			return resAvailable;
		}

		@Override
		protected void onProgressUpdate(String... v){

		}
		@Override
		protected void onPostExecute(Boolean p){
			// Showing one more step of the category and rebuilding the row map adds rows for the
			// new articles.
			if(p == true){
				category.incrementNumToShow();
				notifyDataSetChanged();
                if(articlesLoadingSpinner !=null){
                    articlesLoadingSpinner.setVisibility(View.GONE);
                }
			}
			else{
				// Nothing came: the rows are drawn again, so the row's spinner goes and its button
				// comes back for another try.
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Tag for the more button, tying it to its row's spinner and its category index.
	 */
	private class HubMoreButtonHolder{
		public Button btnMore;
		public ProgressBar loader;
		public int position;
		public HubMoreButtonHolder(Button btn,ProgressBar bar, int pos){
			this.btnMore= btn;
			this.loader = bar;
			this.position =pos;
		}
	}
	/**
	 * Shows the shared spinner, then loads the category list in the background.
	 */
	public void loadArticles(){
		if(this.articlesLoadingSpinner != null){
			this.articlesLoadingSpinner.setVisibility(View.VISIBLE);
		}
		CategoryLoader loader = new CategoryLoader();
		loader.execute();
		
	}
	/**
	 * Loads categories from the publication, or from the offline copy in an offline app; a
	 * negative result leaves the list and the spinner as they are.
	 */
	private class CategoryLoader extends AsyncTask<String,String,Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			int p = 0;
			if(!AppDetails.loadOfflineApp){
				p = AppDetails.hubsController.loadCategoriesForPublication();
			}
			else{
				p = AppDetails.hubsController.loadCategoriesForOfflinePub();
			}
			return p;
		}

		@Override
		protected void onProgressUpdate(String... v){

		}
		@Override
		protected void onPostExecute(Integer p){
			if(p>=0){
				HubsSectionedArrayAdapter.this.notifyDataSetChanged();
				if(HubsSectionedArrayAdapter.this.articlesLoadingSpinner != null){
					HubsSectionedArrayAdapter.this.articlesLoadingSpinner.setVisibility(View.GONE);
				}
                // Passes the categories, typed as the interface, to the side panel in a new list.
                ArrayList<HubsCategoryInterface> categories = new ArrayList<HubsCategoryInterface>();
                for(HubsCategory c: HubsSectionedArrayAdapter.this.objects){
                    categories.add(c);
                }
                AppDetails.sidePanelAdapter.reload(categories);
			}

		}
	}
	
	/**
	 * Splits the category's shown articles into rows of numPerRow consecutive indexes, rounding up
	 * and keeping at least one row. Example: numToLoad 7 with 3 per row gives 7/3 = 2 rows plus
	 * one for the remainder, so [0,1,2],[3,4,5],[6,7,8]; numToLoad 0 still gives one row [0,1,2].
	 * The last row is always full, so it may hold indexes past the end.
	 */
	private void loadIndexesPerCell(HubsCategory current){
		if(current.indexesPerCell == null){
			current.indexesPerCell=new ArrayList<ArrayList<Integer>>();
		}
		else{
			current.indexesPerCell.clear();
		}
		int lastIndex = 0;
		int numPerRow=this.numPerRow;
		long numRows = current.numToLoad()/numPerRow;
		if(current.numToLoad()%numPerRow>0 || numRows==0){
			numRows++;
		}
		
		for (int i = 0; i < numRows; i++) {
			ArrayList<Integer> temp = new ArrayList<Integer>();
			int indexStart = lastIndex+numPerRow;
			for (int j = lastIndex; j < indexStart; j++) {
				temp.add(j);
				lastIndex++;
			}
			current.indexesPerCell.add(temp);
		}
	}

	/**
	 * Rebuilds all row data before the base class tells the list to redraw, so getCount and
	 * getView see the new row map. Phones and 7-inch tablets in portrait use two columns; all
	 * other cases use three.
	 */
	public void notifyDataSetChanged(){
        AppDetails.hubsArticleFragment.updateUi();
		this.objects=AppDetails.hubsController.currentCategories;
		this.numPerRow=3;
		if(AppDetails.is7inchTablet && !AppDetails.landscape)
			this.numPerRow = 2;
		else if(!AppDetails.isTablet)
			this.numPerRow=2;
		else if(AppDetails.isTablet && AppDetails.landscape){
			if(AppDetails.is7inchTablet)
				this.numPerRow = 3;
			else
				this.numPerRow=3;
		}

		// The row map follows category order, so each category's rows sit together.
		this.rowMap.clear();
		for(HubsCategory c:this.objects){
			this.loadIndexesPerCell(c);
			int index = this.objects.indexOf(c);
			for (int i = 0; i < c.indexesPerCell.size(); i++) {
				int temp[] = {index,i};
				this.rowMap.add(temp);
			}
		}
		ArrayList<HubsCategoryInterface> categories = new ArrayList<HubsCategoryInterface>();
		for(HubsCategory cat : objects){
			categories.add(cat);
		}
		AppDetails.sidePanelAdapter.reload(categories);
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the list row holding the category's first row, or -1 when the category is not in the
	 * list, since no row map entry holds -1.
	 */
	public int firstIndexForCategory(HubsCategoryInterface cat){
		int p = this.objects.indexOf(cat);
		for(int i = 0; i < this.rowMap.size(); i++){
			if(this.rowMap.get(i)[0] == p){
				return i;
			}
		}
		return -1;
	}
}
