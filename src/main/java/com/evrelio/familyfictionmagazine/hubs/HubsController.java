/*
 * Downloads a hub's JSON description over HTTP, turns its categories and their items into
 * HubsCategory and HubsArticle objects, applies the menu colors from its layout block, and tracks
 * which category is being viewed. loadCategoriesForPublication drives the flow: it fetches the
 * JSON, hands each category to addCategory (which calls articleFromJson for every row item),
 * caches the list in the cache directory, attaches the loose items and then reads the colors.
 * loadCategoriesForOfflinePub restores that cache instead. getCategoryAtIndex sets currentCat,
 * which getArticleText reads for the category title, so a category must be chosen before an
 * article body is fetched. saveToFile writes the whole controller, lists included, to app-private
 * storage.
 */
package com.evrelio.familyfictionmagazine.hubs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.content.ImageDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages creation of categories from downloaded JSON data, as well as maintaining a record
 * of which category is current.
 *
 */
public class HubsController implements Serializable {


    /**
     * Fixed so that a controller written by saveToFile reads back only into a class declaring this
     * same value.
     */
    private static final long serialVersionUID = -6956573061050881612L;
    /**
     * Filled only by addCategory while AppDetails.articlePrefetch is on, at most five entries per
     * newly added category; nothing in this class removes entries, so each load that adds new
     * categories appends more.
     */
    public ArrayList<OfflineArticle> offlineArts = new ArrayList<OfflineArticle>();
    /**
     * Replaced by a fresh empty list when a successful response starts being parsed, and by
     * whatever loadSavedState returns, which can be null; count() copes with null, but
     * getCategoryWithId and the other loops iterate it directly.
     */
    public ArrayList<HubsCategory> currentCategories = new ArrayList<HubsCategory>();
    /**
     * Set to the id of the latest category whose main article was parsed without error, and never
     * cleared, so it can keep a value from an earlier load.
     */
    public String featureSection;
    /**
     * -1 until getCategoryAtIndex is first called; getArticleText indexes the list with it, so
     * that value makes it throw.
     */
    private int currentCat = -1;
    /**
     * A boxed Boolean, so it can hold null; isWorking reports null as false.
     */
    private Boolean working;
    /**
     * Joined to hubsId and the request paths with no separator added; the default constructor
     * leaves it null, and string concatenation then puts the text null at the start of every URL.
     */
    private String hubsUrl;
    /**
     * hubsId is the ID of the hub as it appears in the URL.
     */
    private String hubsId;
    /**
     * Created on first need in addCategory, only when saving is enabled and an image has to be
     * downloaded.
     */
    private ImageDownloader imgDownloader;


    /**
     * Default constructor
     */
    public HubsController() {
        // hubsUrl stays null here, and no method in this class assigns it later.
        working = false;
    }


    /**
     * @param url Base URL for the categories
     * @param id  Unused; the hub ID is taken from AppDetails.hubsCode
     */
    public HubsController(String url, String id) {
        hubsUrl = url;
        // Read again at the start of each loadCategoriesForPublication, so a later change to
        // AppDetails.hubsCode takes effect on the next load.
        hubsId = AppDetails.hubsCode;
        working = false;
    }

    /**
     * True only while a loadCategoriesForPublication call is between setting the flag and one of
     * its three returns.
     */
    public Boolean isWorking() {
        if (working == null) return false;
        return working;
    }

    /**
     * Get categories for the current Hubs Publication.
     * Only run this from an AsyncTask.
     *
     * @return Result from the update
     */
    public Integer loadCategoriesForPublication() {
        hubsId = AppDetails.hubsCode;
        // Set before any network work; the success return, the non-200 return and the catch each
        // put it back to false.
        working = true;
        String key = "?appkey=" + AppDetails.appkey;
        // Seconds since the epoch, not milliseconds: 1700000000123 ms becomes 1700000000, giving a
        // URL ending in &t=1700000000, so two requests in different seconds never share a URL.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = "&t=" + tsLong.toString();
        // Shape is hubsUrl + hubsId + "?appkey=" + key + "&t=" + seconds.
        String urlString = hubsUrl + hubsId + key + ts;
        try {
            URI url = new URI(urlString);
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "example-hubs-app");
            HttpGet request = new HttpGet(url);
            request.setHeader("User-Agent", "example-hubs-app");
            request.setHeader("Accept", "application/json");
            HttpResponse response = httpclient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            // Only 200 is parsed; every other status, other 2xx codes included, takes the -1
            // branch even when cached categories exist.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();
                // InputStreamReader without a charset decodes with the platform default; lines are
                // rejoined with a newline each, which JSONObject ignores as whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String result = sb.toString();
                // A body that is not a JSON object throws here and lands in the outer catch, which
                // returns 0 or -2 depending on the categories already held.
                JSONObject jObject = new JSONObject(result);
                //Work through and start creating categories
                currentCategories = new ArrayList<HubsCategory>();

                // A missing categories key throws; since currentCategories was emptied just above,
                // the outer catch then sees an empty list and returns -2 even if categories were
                // loaded before.
                JSONArray cArray = jObject.getJSONArray("categories");
                JSONArray itemArray = null;
                // items is optional; without it, or when it is empty, the empty-category pass
                // below is skipped as well.
                if (jObject.has("items")) {
                    itemArray = jObject.getJSONArray("items");
                }
                for (int i = 0; i < cArray.length(); i++) {
                    // Each entry is read back as text and parsed again; addCategory catches its
                    // own errors, so a bad category is logged and the loop goes on to the next.
                    JSONObject category = new JSONObject(cArray.getString(i));
                    addCategory(category);
                }
                // Saved once every category is in the list, so the cached file holds them all.
                saveState(AppDetails.appContext, currentCategories);
                // Runs after the categories are built and cached but before the loose items are
                // attached, so at this point categories hold only their row items.
                if (AppDetails.articlePrefetch) {
                    AppDetails.baseViewController.startArticlePrefetch();
                }
                // Items attached here come after saveState has written its snapshot, so the cached
                // file holds the categories without them.
                if ((itemArray != null) && (itemArray.length() > 0)) {
                    Log.i("HubsController", "Adding " + itemArray.length() + " articles from items array");
                    for (int a = 0; a < itemArray.length(); a++) {
                        JSONObject onArticle = new JSONObject(itemArray.getString(a));
                        if (onArticle.has("category_id")) {
                            String category_id = onArticle.getString("category_id");
                            // The item goes to the category added above whose id matches, compared
                            // without regard to case; an item of no such category is left out.
                            HubsCategory add_to = getCategoryWithId(category_id);
                            if (add_to != null) add_to.addArticle(onArticle);
                        } else {
                            // Items without category_id are logged and skipped; the others need a
                            // category added above with a matching id.
                            Log.e("HubController", "Article to add did not have a category id");
                        }
                    }
                    //Just loaded aditional articles so a section may still be empty

                    for (HubsCategory category : currentCategories) {
                        // A try per category keeps one failing getMoreArticles from stopping the
                        // rest of the pass.
                        try {
                            if (category == null) {
                                Log.e("Hubs Controller", "Category is null");
                            } else {

                                // Only categories still empty after both the rows and the loose
                                // items ask for more; the returned string is only logged.
                                if (category.CountArticles() == 0) {
                                    Log.i("HubsController", "category: " + category.title + " Had no articles");
                                    String a = category.getMoreArticles();
                                    Log.d("Hub Controller", "Result for get more articles: " + a);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Hubs Controller", "Problem occured while attempting to load additional articles for sections: " + e.toString());
                        }
                    }
                }
                // Required: a missing layout object throws into the outer catch after categories
                // are already built and saved, so the call returns 0 (or -2 if none were added)
                // and no colors are applied.
                JSONObject layout = jObject.getJSONObject("layout");

                // box bakgrund color
                try {
                    // Only values containing rgb( or rgba( are used; any other form, such as a hex
                    // string, is skipped silently and leaves the background as it was.
                    if (layout.has("menu_background_color")) {
                        String bar_color = layout.get("menu_background_color").toString();
                        if (bar_color != null && !bar_color.equalsIgnoreCase("")) {
                            String hex;
                            //Replace rgb tag//
                            if (bar_color.contains("rgb(")) {
                                // Worked example: "rgb(255, 128, 0)" loses the prefix, the bracket
                                // and the spaces to become "255,128,0", then r=255, g=128, b=0
                                // give "ff8000" and finally "#FF8000".
                                bar_color = bar_color.replace("rgb(", "");
                                bar_color = bar_color.replace(")", "");
                                bar_color = bar_color.replace(" ", "");
                                String[] colors = bar_color.split(",");
                                int r, g, b;
                                r = Integer.parseInt(colors[0]);
                                g = Integer.parseInt(colors[1]);
                                b = Integer.parseInt(colors[2]);
                                // Components are not clamped: 256 formats as 100, making the hex
                                // longer than six digits, and a negative value formats as eight
                                // f-heavy digits.
                                hex = String.format("%02x%02x%02x", r, g, b);
                                hex = "#" + hex;
                                hex = hex.toUpperCase(Locale.getDefault());
                                Log.i("Backgound color", hex);
                                AppDetails.setBackgroundColor(hex);
                                //Replace rgba tag//
                            } else if (bar_color.contains("rgba(")) {
                                bar_color = bar_color.replace("rgba(", "");
                                bar_color = bar_color.replace(")", "");
                                bar_color = bar_color.replace(" ", "");

                                // The fourth component is ignored: "rgba(0,0,0,0.5)" becomes
                                // "#000000" with no alpha.
                                String[] colors = bar_color.split(",");
                                int r, g, b;
                                r = Integer.parseInt(colors[0]);
                                g = Integer.parseInt(colors[1]);
                                b = Integer.parseInt(colors[2]);
                                hex = String.format("%02x%02x%02x", r, g, b);
                                hex = "#" + hex;
                                hex = hex.toUpperCase(Locale.getDefault());
                                Log.i("Backgound color", hex);
                                AppDetails.setBackgroundColor(hex);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Fewer than three components or a non-integer part (such as a decimal) throws
                    // here, leaving the background unchanged.
                    Log.e("Setting background color failed", "" + e.toString());
                }
                // Parses menu_text_color the same way as the background, but hands an int to
                // updateTextColors, and falls back to white when the key is absent or parsing
                // fails; a present value in neither rgb nor rgba form sets nothing.
                try {
                    if (layout.has("menu_text_color")) {
                        String bar_color = layout.get("menu_text_color").toString();
                        if (bar_color != null && !bar_color.equalsIgnoreCase("")) {
                            String hex;
                            //Replace rgb tag//
                            if (bar_color.contains("rgb(")) {
                                bar_color = bar_color.replace("rgb(", "");
                                bar_color = bar_color.replace(")", "");
                                bar_color = bar_color.replace(" ", "");
                                String[] colors = bar_color.split(",");
                                int r, g, b;
                                r = Integer.parseInt(colors[0]);
                                g = Integer.parseInt(colors[1]);
                                b = Integer.parseInt(colors[2]);
                                hex = String.format("%02x%02x%02x", r, g, b);
                                hex = "#" + hex;
                                hex = hex.toUpperCase(Locale.getDefault());
                                Log.i("Backgound color", hex);
                                // Color.parseColor throws on hex lengths it does not accept, such
                                // as the seven digits an out-of-range component produces, and the
                                // catch below then sets white.
                                AppDetails.updateTextColors(Color.parseColor(hex));
                                //Replace rgba tag//
                            } else if (bar_color.contains("rgba(")) {
                                bar_color = bar_color.replace("rgba(", "");
                                bar_color = bar_color.replace(")", "");
                                bar_color = bar_color.replace(" ", "");

                                String[] colors = bar_color.split(",");
                                int r, g, b;
                                r = Integer.parseInt(colors[0]);
                                g = Integer.parseInt(colors[1]);
                                b = Integer.parseInt(colors[2]);
                                hex = String.format("%02x%02x%02x", r, g, b);
                                hex = "#" + hex;
                                hex = hex.toUpperCase(Locale.getDefault());
                                Log.i("Backgound color", hex);
                                AppDetails.updateTextColors(Color.parseColor(hex));
                            }
                        }
                    } else {
                        // No text color in the layout means white.
                        AppDetails.sidepanelTextColor = Color.WHITE;

                    }
                } catch (Exception e) {
                    Log.e("Sidepanel font color", "failed to get sidepanel font color");
                    AppDetails.sidepanelTextColor = Color.WHITE;
                    e.printStackTrace();
                }
                working = false;
                // 1 is the only success code; the others are -1 for a non-200 status, 0 for a
                // failure with categories still held, and -2 for a failure with none.
                return 1;

            } else {
                //Failure
                Log.d("Hubs Category Loader", "Failed to load categories: " + statusLine.getReasonPhrase());
                working = false;
                // Returned on any non-200 status, whether or not categories are already held.
                return -1;
            }
        } catch (Exception e) {
            // working is cleared here as well as on the other paths.
            working = false;
            // Reached by a bad URI, a network error, or a JSON error outside the inner try blocks;
            // the result depends on currentCategories at this moment, which may be the list this
            // call was rebuilding.
            e.printStackTrace();
            //Sort out according to whether we have data saved from previous launches etc.
            if (currentCategories != null && currentCategories.size() > 0) {
                //There are categories so the app can keep going with them
                return 0;
            } else {
                //No categories so app cant work at all. send back a fatal error
                return -2;
            }
        }
    }

    public int count() {
        // Safe on null, unlike the other accessors.
        return (currentCategories == null) ? 0 : currentCategories.size();
    }

    public ArrayList<HubsCategory> getCategories() {
        // The live list, not a copy; sortCategories and the load methods replace the field, so a
        // list obtained earlier does not see those changes.
        return currentCategories;
    }

    /**
     * Linear search returning the first category whose id matches ignoring case, e.g. "News"
     * matches "news", so two ids differing only in case collapse into one category in addCategory;
     * null when none matches.
     */
    public HubsCategory getCategoryWithId(String id) {
        HubsCategory category_to_return = null;
        for (HubsCategory category : currentCategories) {
            // Throws NullPointerException if the list is null or a stored category has a null id.
            if (category.getCategoryId().equalsIgnoreCase(id)) {
                category_to_return = category;
                break;
            }
        }
        return category_to_return;
    }

    public HubsCategory getCategoryAtIndex(int index) {
        // Example: with 4 categories, index 4 throws with the message "0 to 3"; with none, any
        // non-negative index throws. A negative index is not checked here and fails in
        // ArrayList.get instead.
        if (index > (count() - 1)) {
            throw new NullPointerException("You requested a category at index: " + index + ". But the Valid Indexes in this Publication are: 0 to " + (count() - 1));
        }
        // The previously chosen category is reset before switching only when its index is 1 or
        // more and still inside the list.
        if (currentCat > 0 && currentCat < (count())) {
            currentCategories.get(currentCat).reset();
        }
        currentCat = index;
        return currentCategories.get(index);
    }

    /**
     * -1 until a category has been requested.
     */
    public int getIndexOfCurrentCategory() {
        return currentCat;
    }

    /**
     * Add a category to the array.
     * If a category with this id has been loaded previously it updates the category instead.
     *
     * @param category Category JSONObject from the Hub Json input.
     */
    private void addCategory(JSONObject category) {
        // Any missing required key (id, title, capitalized_letter, type, color, article_count)
        // throws to the catch at the end, and the category is left out entirely.
        try {
            Boolean featured = false;
            HubsArticle featuredArticle = null;
            try {
                // A missing or non-boolean featured key leaves featured false.
                featured = category.getBoolean("featured");
            } catch (Exception e) {
                Log.e("Hub Controller", "Could not find feature: " + e.toString());
            }

            // get(...).toString() turns numeric JSON into text, so an id of 12 becomes "12".
            String cat_id = category.get("id").toString();
            String title = category.get("title").toString();
            // One particular title has its whole JSON logged; nothing else about that category
            // differs.
            if (title.equalsIgnoreCase("The Verge")) {
                Log.e("VERGE", category.toString());
            }
            String cap_letter = category.get("capitalized_letter").toString();
            String type = category.get("type").toString();
            String color = category.get("color").toString();
            String numArts = category.get("article_count").toString();
            // Icon defaults, used only when the category has no icon key.
            String icon = "";
            String iconType = "svg";
            String iconBGColor = "";
            String iconShape = "sqaure";
            String iconBorder = "0";
            String iconOuterSize = "100";
            String iconInnerSize = "100";
            // Once icon is present, all six other icon keys are required; one missing throws to
            // the outer catch and the category is dropped.
            if (category.has("icon")) {
                icon = category.get("icon").toString();
                iconType = category.get("icon_type").toString();
                iconBGColor = category.getString("icon_bg_color").toString();
                iconShape = category.getString("icon_shape").toString();
                iconBorder = category.getString("icon_border").toString();
                iconOuterSize = category.getString("icon_outer_size").toString();
                iconInnerSize = category.getString("icon_inner_size").toString();
            }

            // Collects the row items; if the rows loop fails part way, the category is still added
            // with whatever was collected before the failure.
            ArrayList<HubsArticle> arts = new ArrayList<HubsArticle>();
            // If articleFromJson returns null, setting contentType throws, so featuredArticle
            // stays null and featureSection is not updated.
            if (featured) {
                try {
                    JSONObject onArticle = new JSONObject(category.getString("main_article"));
                    featuredArticle = articleFromJson(onArticle, type, color, true);
                    featuredArticle.contentType = type;
                    featuredArticle.categoryId = cat_id;
                    // With several featured categories the last one parsed wins.
                    featureSection = cat_id;
                } catch (Exception e) {
                    Log.e("Hub Controller", "There should be a featured article but we got an error: " + e.toString());
                }
            }
            try {
                // A missing rows key or a row without items is caught below, printed, and
                // processing goes on with the category.
                JSONArray rows = category.getJSONArray("rows");
                for (int a = 0; a < rows.length(); a++) {
                    JSONObject onRow = new JSONObject(rows.getString(a));

                    JSONArray items = onRow.getJSONArray("items");
                    for (int x = 0; x < items.length(); x++) {
                        JSONObject onArticle = new JSONObject(items.getString(x));
                        // Null results, from an unknown item type or a parse failure, are skipped.
                        HubsArticle articleToAdd = articleFromJson(onArticle, type, color, false);
                        if (articleToAdd != null) {
                            articleToAdd.categoryId = cat_id;
                            arts.add(articleToAdd);
                            // Images are handled only while saving is enabled and the article has
                            // a non-empty image URL.
                            if (AppDetails.saveEnabled) {
                                String imgName = articleToAdd.imageURL;
                                if (imgName != null && !imgName.contentEquals("")) {
                                    if (imgDownloader == null) {
                                        imgDownloader = new ImageDownloader();
                                    }
                                    // Marked results skip the download: substring(14) drops
                                    // exactly the length of the articleStored: marker, which
                                    // assumes it sits at the start. Other results start a download
                                    // and keep the returned location.
                                    String newImageLoc = AppDetails.localiseImage(imgName.toString(), true);
                                    if (!newImageLoc.contains("articleStored:")) {
                                        imgDownloader.downloadImages(imgName, AppDetails.appContext, true);
                                        articleToAdd.cacheImg = newImageLoc;
                                    } else {
                                        articleToAdd.cacheImg = newImageLoc.substring(14);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
            //Make sure we don't have the same ID for categories because that would make updating awkward.
            if (getCategoryWithId(cat_id) != null) {
                HubsCategory cat = getCategoryWithId(cat_id);
                //OK so we already exist just update this category
                cat.update(title, cap_letter, cat_id, color, numArts, arts, hubsUrl, hubsId, type, featuredArticle);
            } else {
                //OK that's a new id lets add it.
                currentCategories.add(new HubsCategory(title, cap_letter, cat_id, color, numArts, iconType, icon, iconBGColor, iconShape, iconBorder, iconOuterSize, iconInnerSize, arts, hubsUrl, hubsId, type, featuredArticle));
                // Only the category just added: up to its first five articles are
                // kept for offline reading. Its own list is read, as getArticles() pages on and
                // gives null when fewer than six are left.
                if (AppDetails.articlePrefetch) {
                    // toArray fills the given five-slot array when the list fits, e.g. 3 articles
                    // give [a, b, c, null, null]; with 8 it returns a new array of 8 and the loop
                    // reads only the first five.
                    HubsArticle[] articlesToSave = arts.toArray(new HubsArticle[5]);
                    for (int i = 0; i < 5; i++) {
                        if (articlesToSave[i] != null) {
                            // Example: category 7 and article 42 give hubsUrl + hubsId +
                            // "/category/7/article/42?appkey=..." under the name "7_42".
                            String req = hubsUrl + hubsId + "/category/" + cat_id + "/article/"
                                    + articlesToSave[i].article_id + "?appkey=" + AppDetails.appkey;
                            OfflineArticle offline = new OfflineArticle(cat_id + "_" + articlesToSave[i].article_id, req);
                            offlineArts.add(offline);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs and drops the category; the caller's loop goes on with the next one.
            Log.e("Problem adding category to array", "" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list with the first category that has a featured article at the front, followed
     * by every category without one; any later featured categories are not carried over. Example:
     * [A, Bf, C, Df] becomes [Bf, A, C].
     */
    public void sortCategories() {
        ArrayList<HubsCategory> temp = new ArrayList<HubsCategory>();
        for (HubsCategory cat : currentCategories) {
            if (cat.getFeaturedArticle() != null) {
                temp.add(cat);
                break;
            }
        }
        for (HubsCategory cat : currentCategories) {
            if (cat.getFeaturedArticle() == null) {
                temp.add(cat);
            }
        }
        // currentCat is not adjusted, so after reordering it can refer to a different category.
        currentCategories = temp;
    }

    /**
     * Function to convert a JSONObject to an HubsArticle.
     *
     * @param onArticle JSONObject to be converted
     * @param type      Type of section the article is in
     * @param color     Color of section the article is in
     * @param featured  Whether this should be a featured article for a section
     * @return The new HubsArticle, or null if it could not be created
     */
    public HubsArticle articleFromJson(JSONObject onArticle, String type, String color, boolean featured) {
        // Only the first of image_w500, image and image_url that is present is read: image_w500 ""
        // with image "x.jpg" still gives null, because the later keys are not tried.
        String imageURL = null;
        try {
            if (onArticle.has("image_w500")) {
                imageURL = onArticle.getString("image_w500").toString();
                // Empty and the text null both count as no image.
                if (imageURL.contentEquals("null") || imageURL.contentEquals("")) {
                    imageURL = null;
                }
            } else if (onArticle.has("image")) {
                imageURL = onArticle.getString("image");
                if (imageURL.contentEquals("null") || imageURL.contentEquals("")) {
                    imageURL = null;
                }
            } else if (onArticle.has("image_url")) {
                imageURL = onArticle.getString("image_url").toString();
                if (imageURL.contentEquals("null") || imageURL.contentEquals("")) {
                    imageURL = null;
                }
            }
        } catch (Exception oops) {
            // Any error reading the image leaves no image rather than failing the article.
            imageURL = null;
        }

        HubsArticle articleToAdd = null;
        String articleType = null;
        try {
            //There will be a type included in the type string. For mixed lists it wont be there so get it here.
            articleType = type;
            // The category's own type is used unless it is null or mixed; then each item must
            // carry item_type, and a missing one throws and yields null.
            if (type == null || type.equalsIgnoreCase("mixed")) {
                articleType = onArticle.get("item_type").toString();
            }
            //Use the summary text, falling back to the title
            String desc;
            // Summary is summaryText, else the title, else empty; a summaryText of the text null
            // becomes empty.
            if (!onArticle.has("summaryText")) {
                if (onArticle.has("title")) {
                    desc = onArticle.get("title").toString();
                } else {
                    desc = "";
                }
            } else {
                desc = onArticle.get("summaryText").toString();
                if (desc.contentEquals("null")) {
                    desc = "";
                }
            }

            // Every branch below runs Color.parseColor on the category color, so a color it cannot
            // parse makes every item of that category come back null.
            if (featured) {
                // Featured items need title and article_id and get an empty date and type.
                articleToAdd = new HubsArticle(onArticle.get("title").toString(), "", imageURL, "" + onArticle.get("article_id").toString(), Color.parseColor(color), desc, "");
            } else if (articleType.equalsIgnoreCase("articles")) {
                // Each field has a fallback key: title then display_title, item_date then
                // friendly_ts, item_id then article_id; a field with neither key throws.
                articleToAdd = new HubsArticle(onArticle.has("title") ? onArticle.get("title").toString() : onArticle.get("display_title").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("article_id").toString()), Color.parseColor(color), desc, "");
            } else if (articleType.equalsIgnoreCase("twitter")) {
                // The title is empty; the tweet text goes into the summary, and the type comes
                // from item_type or type.
                articleToAdd = new HubsArticle("", (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString()), Color.parseColor(color), onArticle.has("text") ? onArticle.get("text").toString() : desc, (onArticle.has("item_type") ? onArticle.get("item_type").toString() : onArticle.get("type").toString()));
            } else if (articleType.equalsIgnoreCase("facebook")) {
                String facebookId;
                // The id key comes before item_id here, the reverse of the other branches.
                if (onArticle.has("id")) {
                    facebookId = onArticle.get("id").toString();
                } else {
                    facebookId = onArticle.get("item_id").toString();
                }
                //item_date should be here but if not we can use friendly date instead.
                articleToAdd = new HubsArticle(onArticle.has("text") ? onArticle.get("text").toString() : desc, (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, facebookId, Color.parseColor(color), onArticle.has("fb_description") ? onArticle.get("fb_description").toString() : desc, "");
            } else if (articleType.equalsIgnoreCase("vimeo")) {
                //All the ids are different here so try using one then the others.
                articleToAdd = new HubsArticle(onArticle.get("title").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString()), Color.parseColor(color), onArticle.has("description") ? onArticle.get("description").toString() : desc, "");
            } else if (articleType.equalsIgnoreCase("flickr")) {
                //flickr uses the caption when there is no title.
                articleToAdd = new HubsArticle(onArticle.has("title") ? onArticle.get("title").toString() : onArticle.get("caption").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString()), Color.parseColor(color), "", (onArticle.has("item_type") ? onArticle.get("item_type").toString() : onArticle.get("type").toString()));
            } else if (articleType.equalsIgnoreCase("tumblr")) {
                //Sometimes there's no title so use the text body instead
                articleToAdd = new HubsArticle(onArticle.has("title") ? onArticle.get("title").toString() : onArticle.get("tlr_text_body").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString()), Color.parseColor(color), "", (onArticle.has("item_type") ? onArticle.get("item_type").toString() : onArticle.get("tlr_type").toString()));
            } else if (articleType.equalsIgnoreCase("youtube")) {
                // Title is required; the id falls back from item_id to id, the summary from
                // description to desc.
                articleToAdd = new HubsArticle(onArticle.get("title").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString()), Color.parseColor(color), onArticle.has("description") ? onArticle.get("description").toString() : desc, (onArticle.has("item_type") ? onArticle.getString("item_type") : onArticle.get("type").toString()));
            } else if (articleType.equalsIgnoreCase("slideshare")) {
                // The id falls back to slide_id.
                articleToAdd = new HubsArticle(onArticle.get("title").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("slide_id").toString()), Color.parseColor(color), onArticle.has("description") ? onArticle.get("description").toString() : desc, (onArticle.has("item_type") ? onArticle.getString("item_type") : onArticle.get("type").toString()));
            } else if (articleType.equalsIgnoreCase("google")) {
                // Uses g_id for the id, obj_content for the summary and g_kind for the type when
                // the common keys are absent.
                articleToAdd = new HubsArticle(onArticle.get("title").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("g_id").toString()), Color.parseColor(color), onArticle.has("obj_content") ? onArticle.get("obj_content").toString() : desc, (onArticle.has("item_type") ? onArticle.get("item_type").toString() : onArticle.get("g_kind").toString()));
            } else if (articleType.equalsIgnoreCase("instagram")) {
                // A caption stands in for a missing title, and the summary is always empty.
                articleToAdd = new HubsArticle(onArticle.has("title") ? onArticle.getString("title") : onArticle.get("caption").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString()), Color.parseColor(color), "", (onArticle.has("item_type") ? onArticle.get("item_type").toString() : onArticle.get("type").toString()));
            } else if (articleType.equalsIgnoreCase("flipbook")) {
                // The image is read here from image_url or flipbook_img_url, not from the imageURL
                // worked out above, and image_type is required.
                articleToAdd = new HubsArticle(onArticle.has("title") ? onArticle.get("title").toString() : onArticle.get("flipbook_pub_name").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("flipbook_pub_date").toString()), (onArticle.has("image_url") ? onArticle.get("image_url").toString() : onArticle.get("flipbook_img_url").toString()), (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString()), Color.parseColor(color), "", onArticle.get("image_type").toString());
            } else if (articleType.equalsIgnoreCase("email")) {
                //Email uses the same format as articles.
                articleToAdd = new HubsArticle(onArticle.has("title") ? onArticle.get("title").toString() : onArticle.get("display_title").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("article_id").toString()), Color.parseColor(color), desc, "");
            } else if (articleType.equalsIgnoreCase("google-alerts")) {
                //Google alerts use the same format as articles.
                articleToAdd = new HubsArticle(onArticle.has("title") ? onArticle.get("title").toString() : onArticle.get("display_title").toString(), (onArticle.has("item_date") ? onArticle.get("item_date").toString() : onArticle.get("friendly_ts").toString()), imageURL, (onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("article_id").toString()), Color.parseColor(color), desc, "");
            }

            //These guys will need an extra field
            if (featured) {
                // Featured items are registered here by the raw article_id, in addition to the
                // registration after the try by the object's article_id.
                AppDetails.addLoadedArticle(onArticle.get("article_id").toString());
            } else if (articleType.equalsIgnoreCase("facebook")) {
                // Photo posts fall back to fb_link_url for their link, other posts to fb_url.
                if (onArticle.has("fb_status_type") && onArticle.get("fb_status_type").toString().equalsIgnoreCase("added_photos")) {
                    articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("fb_link_url").toString();
                } else {
                    articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("fb_url").toString();
                }
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                // Replaces the type with item_type, or else fb_status_type.
                articleToAdd.type = onArticle.has("item_type") ? onArticle.get("item_type").toString() : onArticle.get("fb_status_type").toString();
            } else if (articleType.equalsIgnoreCase("instagram")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("link").toString();
            } else if (articleType.equalsIgnoreCase("slideshare")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                // url is required here; if it is missing the exception leaves an already built
                // article without optionUrl and contentType, and that article is still returned.
                articleToAdd.optionUrl = onArticle.get("url").toString();
            } else if (articleType.equalsIgnoreCase("google")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                // Same requirement on url as the branch above.
                articleToAdd.optionUrl = onArticle.get("url").toString();
            } else if (articleType.equalsIgnoreCase("tumblr")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("tlr_name").toString();
                // Falls back to the tlr_-prefixed keys.
                articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("tlr_post_url").toString();
            } else if (articleType.equalsIgnoreCase("flickr")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("link").toString();
            } else if (articleType.equalsIgnoreCase("vimeo")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("video_url").toString();
                // videoId prefers item_id over video_id.
                articleToAdd.videoId = onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("video_id").toString();
            } else if (articleType.equalsIgnoreCase("youtube")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                // Only username and videoId are set; no optionUrl for this type.
                articleToAdd.videoId = onArticle.has("item_id") ? onArticle.get("item_id").toString() : onArticle.get("id").toString();
            } else if (articleType.equalsIgnoreCase("twitter")) {
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("username").toString();
                articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("tweet_url").toString();
            } else if (articleType.equalsIgnoreCase("flipbook")) {
                // Both link and author fall back to flipbook keys, the author to flipbook_url.
                articleToAdd.optionUrl = onArticle.has("url") ? onArticle.get("url").toString() : onArticle.get("flipbook_pub_url").toString();
                articleToAdd.username = onArticle.has("author") ? onArticle.get("author").toString() : onArticle.get("flipbook_url").toString();
            } else if (articleType.equalsIgnoreCase("google-alerts")) {
                // url is required, as in the branches above that read it with no fallback.
                articleToAdd.optionUrl = onArticle.get("url").toString();
            }
            // Skipped when any extra-field line above throws, so a returned article may lack
            // contentType.
            articleToAdd.contentType = articleType != null ? articleType : type;
        } catch (Exception oops) {
            // An article already constructed before the failure is not discarded; it is registered
            // and returned with whatever fields were set.
            Log.e("Problem parsing json item", "" + oops.toString());
        }
        if (articleToAdd != null) {
            // Every non-null result is registered, including partly filled ones.
            AppDetails.addLoadedArticle(articleToAdd.article_id);
        }
        return articleToAdd;
    }

    public Integer loadCategoriesForOfflinePub() {
        // Null when no cache file exists, an empty list when it could not be read.
        ArrayList<HubsCategory> reloadedCats = loadSavedState(AppDetails.appContext);
        currentCategories = new ArrayList<HubsCategory>();
        currentCategories = reloadedCats;
        // Returns 0 with restored categories, -2 otherwise; a null result also leaves
        // currentCategories null, which count() tolerates but getCategoryWithId does not.
        // currentCat is left as it was.
        if (currentCategories != null && currentCategories.size() > 0) {
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * Download the body of an article.
     *
     * @param article Article to load
     * @return Category title, article title and article html, or null if loading failed
     */
    public String[] getArticleText(HubsArticle article) {
        // Slots: 0 the category title, 1 the article title, 2 the wrapped HTML body.
        String[] artie = new String[3];
        // Outside the try: with currentCat at -1 or past the list end this throws to the caller
        // rather than returning null.
        artie[0] = currentCategories.get(currentCat).getTitle();
        artie[1] = article.getTitle();
        // hubsUrl + hubsId + "/article/" + id + "?appkey=" + key; unlike the category request
        // there is no timestamp and no User-Agent is set.
        String urlString = hubsUrl + hubsId + "/article/" + article.getID() + "?appkey=" + AppDetails.appkey;
        try {
            URI url = new URI(urlString);
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            request.setHeader("Accept", "application/json");
            HttpResponse response = httpclient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String result = sb.toString();
                JSONObject jObject = new JSONObject(result);
                // Only the first element of the article array is used; an empty array or a missing
                // key throws and gives null.
                JSONArray articleArray = jObject.getJSONArray("article");
                JSONObject onArticle = new JSONObject(articleArray.getString(0));
                // The body is read from the bodyz key, which must be present; the style block
                // scales images down to the view width.
                artie[2] = "<html><head><style type='text/css'>img { max-width: 100%; width: auto; height: auto; }</style></head><font face='EuphemiaUCAS' size='3'><body>"
                        + onArticle.get("bodyz") + "</body></font></html>";
                return artie;
            } else {
                //Failure
                Log.d("HubArticleLoader", "Failed to load article: " + statusLine.getReasonPhrase());
                // Any non-200 status gives null, the same as a parse failure.
                return null;
            }
        } catch (Exception e) {
            Log.d("Problem", "JOSN DID NOT LOAD: " + e.toString());
            return null;
        }
    }

    /**
     * Serializes the whole controller, both lists included, to AppDetails.savedfileName in private
     * storage.
     */
    public void saveToFile(Context context) {
        try {
            FileOutputStream fileOutputStream = context.openFileOutput(AppDetails.savedfileName, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            // A field holding a non-Serializable object makes writeObject throw
            // NotSerializableException, an IOException, which is only printed.
            objectOutputStream.writeObject(this);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write the categories to the cache directory so they can be restored offline.
     */
    private void saveState(Context context, ArrayList<HubsCategory> catIn) {
        // Writes only the category list, to a fixed file in the cache directory that
        // loadSavedState reads back.
        File cache_dir = context.getCacheDir();
        File suspend_f = new File(cache_dir.getAbsoluteFile() + File.separator + "hcArt.3dc");
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        boolean keep = true;
        try {
            fos = new FileOutputStream(suspend_f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(catIn);
        } catch (Exception e) {
            // Marks the write as failed so the finally block removes the partial file.
            keep = false;
            Log.e("MyAppName", "failed to suspend", e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (!keep) {
                    // Deleting a failed write means loadSavedState later finds no file and returns
                    // null instead of reading a truncated stream.
                    suspend_f.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Read the categories saved by saveState.
     *
     * @return The saved categories, or null if nothing was saved
     */
    @SuppressWarnings("unchecked")
    private ArrayList<HubsCategory> loadSavedState(Context context) {
        // Three outcomes: null when no file exists, the saved list when it reads back, and an
        // empty list when reading fails, since the list is preset to empty below.
        File cache_dir = context.getCacheDir();
        String address = cache_dir.getAbsoluteFile() + File.separator + "hcArt.3dc";
        File file = new File(address);
        ArrayList<HubsCategory> list;
        if (!file.exists()) {
            Log.e("hubController", "Cloud restore content as hub not saved in file: " + address);
            list = null;
        } else {
            list = new ArrayList<HubsCategory>();
            try {
                ObjectInputStream o = new ObjectInputStream(new FileInputStream(address));
                // The cast only checks for ArrayList; a file holding some other object throws
                // ClassCastException, caught below, leaving the empty list.
                list = (ArrayList<HubsCategory>) o.readObject();
                o.close();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Holds a name of the form categoryId_articleId and the full request URL for one article
     * queued for offline reading; as a non-static inner class each instance also refers to its
     * HubsController.
     */
    public class OfflineArticle implements Serializable {
        private static final long serialVersionUID = -1592203533936355612L;
        private String name;
        private String req;

        public OfflineArticle(String name, String req) {
            this.name = name;
            this.req = req;
        }

        public String getName() {
            return name;
        }

        public String getReq() {
            return req;
        }
    }

}
