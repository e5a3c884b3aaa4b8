/*
 * Keeps one hub category's metadata, builds two HTML icon documents for it, and manages a growing
 * list of HubsArticle objects fetched page by page from a JSON web service. The constructor runs
 * generateIcons before anything else, and for a remote image icon that call downloads the picture
 * into the cache dir on the calling thread. New articles are appended only by addArticle, which
 * getMoreArticles calls once for each item of a downloaded page. getMoreArticles runs either
 * synchronously from getArticles or in the background CatLoader started by getArticle(int,
 * WeakReference). The state these paths share is the articles list, the currentArticle cursor, the
 * numArticlesToShow counter and the working flag, and saveState writes only the list to a cache
 * file.
 */
package com.evrelio.familyfictionmagazine.hubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable with a fixed serialVersionUID. The transient fields numArticlesToShow and viewQueue
 * are not written, so after the object is read back they hold Java defaults: 0 and null. Their
 * field initializers do not run during deserialization.
 */
public class HubsCategory implements HubsCategoryInterface, Serializable{
    private String TAG = "HubsCategory";
    public String title;
    /**
     * Complete HTML document for the large icon, built by generateIcons; null when the icon is a
     * letter.
     */
    private String largeIcon;
    /**
     * Complete HTML document for the small icon, built alongside largeIcon; the two are always set
     * or cleared together at the end of generateIcons.
     */
    private String smallIcon;
    public String cat_id;
    /**
     * Letter returned by getCapitalLetter; set by both the constructor and update.
     */
    private String cap_latter;
    /**
     * ARGB int from Color.parseColor; every HubsArticle built in this class receives it as its
     * colour.
     */
    public int color;
    /**
     * Total article count the server reports, parsed from numArts. canLoadMore and getArticle(int,
     * WeakReference) compare against it, while articles.size() counts only what has been
     * downloaded so far.
     */
    public int numArticles;
    private String pub_id;
    /**
     * Downloaded articles in the order they were added. update replaces the list wholesale,
     * addArticle appends to it, and the id of its last element is the paging cursor in the
     * getMoreArticles request.
     */
    private ArrayList<HubsArticle> articles;
    private static final long serialVersionUID = 137051112912395802L;
    /**
     * Number of articles currently exposed for display. It stays -1 until numToLoad first sets it,
     * then grows in incrementNumber steps through incrementNumToShow, clamped to articles.size().
     */
    private transient long numArticlesToShow = -1;
    /**
     * Index of the last article handed out by getArticles. -1 means none has been handed out, so
     * the next batch starts at index 0; reset and update set it back to -1.
     */
    private int currentArticle;
    /**
     * Batch size: the number of slots getArticles fills and the page size sent in the
     * getMoreArticles request URL.
     */
    private static final int NUM_TO_LOAD = 6;
    /**
     * Start of every request URL. hubId is appended with nothing in between, so any separator must
     * already end this string.
     */
    public String hubsUrl;
    public String hubId;
    /**
     * Featured article set by the constructor. update replaces it only for the controller's
     * feature section, and removeFeaturedArticle clears it.
     */
    private HubsArticle featuredArticle;
    /**
     * Set by generateIcons; read through iconType(), which reports null as LETTER.
     */
    private HubsCategoryInterface.IconType iconType;
    /**
     * Category content type. "mixed" means each item names its own type in item_type; any other
     * value selects the parsing branch in getMoreArticles and is the fallback type in addArticle.
     */
    public String type;
    /**
     * Raw colour string, assigned only by update; the constructor leaves it null.
     */
    public String colorString;
    public ArrayList<ArrayList<Integer>> indexesPerCell;

    /**
     * Remote URL of an http(s) icon, remembered so the cached copy can be downloaded again if it
     * disappears.
     */
    private String orgIconUrl;
    /**
     * Cache-dir path of the downloaded icon. It is set together with orgIconUrl, and once both are
     * set later generateIcons calls reuse them.
     */
    private String localIconUrl;

    /**
     * Views whose article was not ready when getArticle(int, WeakReference) asked for it. They are
     * held through WeakReference, so the queue does not keep a view from being garbage-collected.
     */
    private transient ArrayList<WeakReference<View>> viewQueue = new ArrayList<WeakReference<View>>();

    /**
     * True while a CatLoader started by getArticle is running. It is set before execute and
     * cleared in onPostExecute, so that path starts at most one background fetch at a time.
     */
    private Boolean working = false;

    /**
     * Icon outline chosen in generateIcons. ROUNDED adds a 10% border-radius and CIRCLE adds 50%;
     * any other shape string falls back to SQAURE, which adds none.
     */
    public enum IconShape{
        SQAURE, ROUNDED, CIRCLE
    }

    /**
     * Order matters here: generateIcons runs first and may block on a network download when the
     * icon is an http(s) URL. numArts must be a plain integer, or Integer.parseInt throws
     * NumberFormatException. color must be a form Color.parseColor accepts, or it throws
     * IllegalArgumentException, and that happens after the icon work is already done.
     */
    public HubsCategory(String title, String cap_letter, String cat_id, String color, String numArts, String iconType, String icon, String iconBgColor, String iconShape, String iconBorder, String iconOuterSize, String iconInnerSize, ArrayList<HubsArticle> arts, String hubsUrl, String hubId, String type, HubsArticle featured) {
        this.title = title;
        this.cap_latter = cap_letter;
        this.cat_id = cat_id;
        this.numArticles = Integer.parseInt(numArts);
        this.articles = arts;
        // Needs AppDetails.appContext to be set whenever the icon is a remote image, because the
        // cache path is taken from its cache dir.
        this.generateIcons(icon,iconType, iconBorder, iconShape, iconOuterSize, iconInnerSize, iconBgColor);
        this.color = Color.parseColor(color);
        this.hubsUrl = hubsUrl;
        this.hubId = hubId;
        this.type = type;
        // Puts the cursor before the first article, so the first getArticles batch starts at index
        // 0.
        currentArticle = -1;
        this.featuredArticle = featured;
    }

    @Override
    public IconType iconType(){
        // Any stored value other than IMAGE, SVG or LETTER, including null, is reported as LETTER.
        // Callers therefore always get one of the three types.
        if(iconType == null || !(iconType == HubsCategoryInterface.IconType.IMAGE || iconType == HubsCategoryInterface.IconType.SVG || iconType == IconType.LETTER)){
            return IconType.LETTER;
        }
        return iconType;
    }

    /**
     * Null unless the icon source was an http(s) URL.
     */
    public String getOrgIconUrl() { return orgIconUrl; }

    /**
     * The returned path is set under the same condition as getOrgIconUrl. The file may be absent
     * if the download failed, because downloadIcon reports nothing.
     */
    public String getLocalIconpath(){
        return localIconUrl;
    }

    /**
     * Turns the icon settings into smallIcon and largeIcon, two complete HTML pages. source is SVG
     * markup, an image URL or an empty string for a letter icon. Sizes are percentages; the small
     * page uses outerSize for the outer box and the large page always uses 100. The steps run in
     * this order: pick the type, pick the shape, build the border, resolve the image source, then
     * write the HTML. The last step turns the first ":0%" of each page into ":0px".
     */
    public void generateIcons(String source, String type, String border, String shape, String outerSizeS, String innerSizeS, String backgroundColor){
        // Defaults of 100 percent are used when a size string is null, empty or contains "null".
        // Any other non-numeric text, such as "80%", makes Long.parseLong throw
        // NumberFormatException out of the constructor.
        long outerSize = 100l;
        long innerSize = 100l;
        // The library tile (ViewPagerAdapter) passes empty sizes, which keep the defaults too.
        if (outerSizeS != null && !outerSizeS.contains("null") && !outerSizeS.isEmpty()) outerSize = Long.parseLong(outerSizeS);
        if (innerSizeS != null && !innerSizeS.contains("null") && !innerSizeS.isEmpty()) innerSize = Long.parseLong(innerSizeS);
        // A null colour becomes "" so that the length check below turns it into transparent.
        if (backgroundColor == null) backgroundColor = "";

        // "svg" in any case selects SVG, and every other type string starts as IMAGE. An empty
        // source changes either one to LETTER a few steps later.
        if(type.equalsIgnoreCase("svg")){
            iconType = HubsCategoryInterface.IconType.SVG;

        }else{
            iconType = HubsCategoryInterface.IconType.IMAGE;
        }

        IconShape iconShape;

        // Shape strings are compared ignoring case, so "Circle" and "CIRCLE" both select CIRCLE.
        if(shape.equalsIgnoreCase("rounded")){
            iconShape = IconShape.ROUNDED;
        }else if(shape.equalsIgnoreCase("circle")){
            iconShape = IconShape.CIRCLE;
        }else{
            iconShape = IconShape.SQAURE;
        }

        // An empty source means a letter icon whatever the type said. LETTER matches neither case
        // of the HTML switch, so no page is built for it.
        if(source.equalsIgnoreCase("")){
            iconType = HubsCategoryInterface.IconType.LETTER;
        }

        // The radius is appended to the caller's border text before the "border: " prefix is
        // added. For example, "1px solid #ccc" with shape "circle" becomes "border: 1px solid
        // #ccc; border-radius: 50%;".
        switch (iconShape){
            case ROUNDED:
                border += "; border-radius: 10%;";
                break;
            case CIRCLE:
                border +="; border-radius: 50%;";
                break;
            default:
                break;
        }
        border = "border: "+border;


        // Colours shorter than four characters become transparent. For example, "#fff" is kept,
        // while "" and "red" are replaced.
        if(backgroundColor.length() < 4) backgroundColor = "transparent";

        if(iconType == HubsCategoryInterface.IconType.IMAGE && source.substring(1,2).equalsIgnoreCase("/")){
            source = "http:"+source;
        }

        if(iconType == HubsCategoryInterface.IconType.IMAGE && !source.contains("http://") && !source.contains("https://")){
            source = source.replaceAll(" ", "%20");
            source = "<div class='image' style='background-image:url("+source+");'></div>";
        }else if(iconType == HubsCategoryInterface.IconType.IMAGE){

            if(orgIconUrl != null && localIconUrl != null){ //already defined just check if the image is still there.
                source = localIconUrl;
                File icon = new File(localIconUrl);
                // The cached file can vanish, for example when the cache dir is cleared. It is
                // then fetched again from the stored remote URL into the same path.
                if(!icon.exists()){
                    //redownload
                    downloadIcon(orgIconUrl, localIconUrl);
                }
            }else{
                // On the first remote icon, the URL is remembered, a cache path is derived from
                // it, and the picture is downloaded synchronously. source becomes the local path
                // whether or not the download succeeded.
                orgIconUrl = source;
                localIconUrl = generateLocalIconPath(orgIconUrl);
                downloadIcon(orgIconUrl, localIconUrl);
                source = localIconUrl;
            }

            // Spaces are escaped because the path goes into an unquoted CSS url(), where a raw
            // space would end the value.
            source = source.replaceAll(" ", "%20");
            source = "<div class='image' style='background-image:url(file://"+source+");'></div>";

        }

        // IMAGE and SVG each build a small and a large page. LETTER matches only default, so both
        // fields keep their earlier values, which are null on the first call from the constructor.
        switch (iconType){
            case SVG:
                // The SVG markup in source is inserted raw into div.inner and the svg element is
                // scaled to innerSize percent. div.outer is outerSize percent wide, and its
                // :before padding-top of 100% makes the box as tall as it is wide, because CSS
                // resolves percentage padding against width.
                smallIcon = "<html><style>"
                        +"body{display:block; padding:0; margin:0;align:center; padding-top:0 !important; padding-bottom:0 !important; padding-left:0 !important; padding-right:0 !important;margin-top:0 !important; margin-bottom:0 !important; margin-left:0 !important; margin-right:0 !important;}"
                        +".image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"
                        +".image:after{content:'';} "
                        +".placer { display: table; position: absolute; height: 100%; width: 100%; } "
                        + " div{max-height:100% !important; max-width:100% !important;}"
                        +" div.wrapper{display: table-row; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;}"
                        +" div.outer{display: table-cell;overflow:hidden;float: middle;position: relative; "
                        +border+" !important; width:"+outerSize+"%; margin-left:auto; margin-right:auto; max-width:99% !important;}"
                        + "div.outer:before{ content: ''; display: block; padding-top: 100%;}"
                        +" div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; text-align:center;}"
                        +"svg{width:"+innerSize+"%; height:100%} "
                        +"</style> <body> <div class='placer'><div class='wrapper'> "
                        +"<div class='outer'> <div class='inner'>"
                        +source+"</div></div></div></div></body></html>";

                // Same page as the small SVG icon, except that div.outer is fixed at 100 percent,
                // so outerSize has no effect on the large icon.
                largeIcon = "<html><style>"
                        +"body{display:block; padding:0; margin:0;align:center; padding-top:0 !important; padding-bottom:0 !important; padding-left:0 !important; padding-right:0 !important;margin-top:0 !important; margin-bottom:0 !important; margin-left:0 !important; margin-right:0 !important;}"
                        +".image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"
                        +".image:after{content:'';} "
                        +".placer { display: table; position: absolute; height: 100%; width: 100%; } "
                        + " div{max-height:100% !important; max-width:100% !important;}"
                        +" div.wrapper{display: table-row; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;}"
                        +" div.outer{display: table-cell;overflow:hidden;float: middle;position: relative; "
                        +border+" !important; width:"+100+"%; margin-left:auto; margin-right:auto; max-width:99% !important;}"
                        + "div.outer:before{ content: ''; display: block; padding-top: 100%;}"
                        +" div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; text-align:center;}"
                        +"svg{width:"+innerSize+"%; height:100%} "
                        +"</style> <body> <div class='placer'><div class='wrapper'> "
                        +"<div class='outer'> <div class='inner'>"
                        + source+"</div></div></div></div></body></html>";
                break;
            case IMAGE:
                // Top margin that centres the inner box vertically. For example, innerSize 80
                // gives (100-80)/2 = 10. Integer division drops the fraction, so innerSize 75
                // gives 12, and sizes above 100 go negative, so 120 gives -10.
                long innerMargin = (100l-innerSize)/2;



                // Width in pt subtracted from the placer width on newer API levels. It starts at
                // 4, and any exception while parsing the border is swallowed by the empty catch,
                // which leaves the 4.
                long borderWidth = 4l;
                try{
                    int index = border.indexOf(" ");
                    if(index > 0){
                        String borderSize = border.substring(0,index);
                        borderWidth = Long.parseLong(border.replace("border:",""));
                    }else{
                        borderWidth = 4l;
                    }
                }catch(Exception e){}

                    String imageWidth;
                // Below API 19 (KITKAT) the placer is full width. From API 19 on it is calc(100% -
                // Npt); with the default width that is calc(100% - 4pt).
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    imageWidth = "100%";
                }else{
                    imageWidth = "calc(100% - " + borderWidth + "pt)";
                }
                // Here source is the div.image built above, which shows the picture as a
                // contained, centred background. div.inner is innerSize percent wide and high and
                // is pushed down by innerMargin percent; div.outer is outerSize percent wide and
                // kept square by its :before padding.
                smallIcon = "<html> <style>"
                        +"body{margin-top:0; margin-bottom:0; margin-left:0; margin-right:0; align:center;} "
                        +".image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"
                        + ".image:after{content:'';} .placer { display: table; position: absolute; height: 100%; width:" + imageWidth + "; } "
                        + "div{max-height:100% !important; max-width:100% !important;} "
                        + "div.wrapper{display: table-cell; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;}"
                        +" div.outer{overflow:hidden;float: middle;position: relative; "
                        +border+" !important; width:"+outerSize+"%; margin-left:auto; margin-right:auto; max-width:100% !important;}"
                        + "div.outer:before{ content: ''; display: block; padding-top: 100%;} "
                        + "div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; "
                        + "background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; width:"+innerSize+"%; height:"+innerSize+"%; margin-top:"+innerMargin+"%;} "
                        + "</style> <body> <div class='placer'><div style='display:table-row;'>"
                        + "<div class='wrapper'> <div class='outer'> <div class='inner'>"
                        + source+"</div></div></div></div></div></body></html>";

                // Same as the small image page, except that div.outer is fixed at 100 percent
                // wide.
                largeIcon = "<html> <style>body{margin-top:0; margin-bottom:0; margin-left:0; margin-right:0; align:center;} .image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"
                        + ".image:after{content:'';} .placer { display: table; position: absolute; height: 100%; width:" + imageWidth + "; } "
                        + "div{max-height:100% !important; max-width:100% !important;} "
                        + "div.wrapper{display: table-cell; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;}"
                        +" div.outer{overflow:hidden;float: middle;position: relative; "
                        +border+" !important; width:"+100+"%; margin-left:auto; margin-right:auto; max-width:100% !important;}"
                        + "div.outer:before{ content: ''; display: block; padding-top: 100%;} "
                        + "div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; "
                        + "background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; width:"+innerSize+"%; height:"+innerSize+"%; margin-top:"+innerMargin+"%;} "
                        + "</style> <body> <div class='placer'><div style='display:table-row;'>"
                        + "<div class='wrapper'> <div class='outer'> <div class='inner'>"
                        + source+"</div></div></div></div></div></body></html>";

                break;
            default:
                break;
        }
        // A null page means no case built one, which is the LETTER case on a first call. Both
        // fields are then cleared and the type is pinned to LETTER, so the two stay consistent.
        if(smallIcon == null || largeIcon == null){
            iconType = HubsCategoryInterface.IconType.LETTER;
            smallIcon = null;
            largeIcon = null;
        }else {
            // replaceFirst takes a regex, but ":0%" contains no metacharacters. Only the first
            // match changes. For example, innerSize 100 gives innerMargin 0, so "margin-top:0%"
            // becomes "margin-top:0px". That holds only when no earlier width is 0%, as it would
            // be with outerSize or innerSize 0.
            smallIcon = smallIcon.replaceFirst(":0%",":0px");
            largeIcon = largeIcon.replaceFirst(":0%",":0px");
        }
    }

    /**
     * The path is the cache dir, then "/", then String.hashCode of the URL, which may be negative,
     * as in ".../-1234567". The same URL always maps to the same file, and distinct URLs with
     * equal hash codes map to one shared file.
     */
    private String generateLocalIconPath(String remoteUrl){
        File cDir = AppDetails.appContext.getCacheDir();
        String localpath = cDir.getAbsolutePath() + "/" + remoteUrl.hashCode();
        return localpath;
    }

    /**
     * Runs the network request on the calling thread. An IOException is swallowed and leaves bm
     * null, and BitmapFactory.decodeStream also returns null when the data cannot be decoded. In
     * either case no file is written, and the caller is not told.
     */
    private void downloadIcon(String url, String path){
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {

        }

        // Writes only a successfully decoded bitmap. It is re-encoded as PNG whatever the source
        // format, and the quality argument of 100 has no effect on PNG output.
        if(bm != null){
            FileOutputStream out = null;
            try {
                // FileOutputStream replaces any existing file at this path, so a redownload
                // overwrites the old copy.
                out = new FileOutputStream(path);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing happens in finally, so the file handle is released even when compress
                // throws.
                if(out != null){
                    try{
                        out.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public String getLargeIcon() {
        return largeIcon;
    }

    @Override
    public String getSmallIcon() {
        return smallIcon;
    }

    /**
     * May be null: the constructor accepts null, and removeFeaturedArticle clears the field.
     */
    public HubsArticle getFeaturedArticle(){
        return this.featuredArticle;
    }

    /**
     * A later update can set the featured article again, but only if this category is the
     * controller's feature section.
     */
    public void removeFeaturedArticle(){
        featuredArticle = null;
    }

    /**
     * Counts downloaded articles, the same as currentDownloadedArticles. It does not return the
     * server total held in numArticles.
     */
    public long CountArticles() {
        return this.articles.size();
    }

    /**
     * Linear scan with a case-insensitive id match; it returns the first match, or null when none
     * matches. addArticle relies on the null result to skip articles already in the list.
     */
    public HubsArticle getArticleWithId(String id){
        HubsArticle article = null;
        for(HubsArticle candidate: articles){
            if(candidate.article_id.equalsIgnoreCase(id)){
                article = candidate;
                break;
            }
        }
        return article;
    }

    /**
     * Refreshes metadata and replaces the article list without rebuilding the icons. Unlike the
     * constructor, it stores colorString. It resets the getArticles cursor but leaves
     * numArticlesToShow as it was, and numArts and color fail the same way they do in the
     * constructor.
     */
    public void update(String title, String cap_letter, String cat_id, String color,String numArts, ArrayList<HubsArticle> arts, String hubsUrl, String hubId, String type, HubsArticle featured) {
        this.title = title;
        this.cap_latter = cap_letter;
        this.cat_id = cat_id;
        this.numArticles = Integer.parseInt(numArts);
        this.articles = arts;
        this.colorString = color;
        this.color = Color.parseColor(color);
        this.hubsUrl = hubsUrl;
        this.hubId = hubId;
        this.type = type;
        currentArticle = -1;
        // When this category is not the controller's feature section, the existing featuredArticle
        // is kept and the featured argument is ignored.
        if(AppDetails.hubsController.featureSection != null && AppDetails.hubsController.featureSection.equals(cat_id)){
            this.featuredArticle = featured;
        }
    }

    /**
     * numToLoad also sets numArticlesToShow on its first call. For example, numArticles 20 with 4
     * shown gives true, and numArticles 3 with 3 downloaded and shown gives false.
     */
    public Boolean canLoadMore(){
        return this.numToLoad() < this.numArticles;
    }

    public String getCategoryId(){
        return this.cat_id;
    }

    /**
     * indexOf compares with equals. An article not in the list gives -1, so element 0 comes back
     * whenever the list is non-empty. For the last article, say index 4 of 5, 5 > 5 is false and
     * the result is null.
     */
    public HubsArticle nextArticle(HubsArticle article){
        int index = articles.indexOf(article);
        return (articles.size() > index+1) ? articles.get(index+1) : null;
    }

    /**
     * Becomes true once every downloaded article is exposed. With 10 articles on a phone, the
     * count goes 4, 8, 10, and at 10 this returns true.
     */
    public Boolean needsToDownloadMoreArticles(){
        return numArticlesToShow >= articles.size();
    }

    /**
     * Steps are 4, or 6 on a landscape tablet, clamped to the list size. For example, 10 articles
     * on a phone go 4, 8, 12→10. If numToLoad has never run, the count starts from -1, so the
     * first step gives 3.
     */
    public void incrementNumToShow(){
        long incNum = incrementNumber();
        numArticlesToShow += incNum;
        if(numArticlesToShow > articles.size()) numArticlesToShow = articles.size();
    }

    @Override
    public long numToLoad() {
        // Returns 0 when the list is null.
        long num = 0;
        if(articles == null){
            Log.i("HubCategory","Articles null, no articles to show");
        }else{
            // Sets the count to min(step, size) on its first real use. For example, 3 articles on
            // a phone give min(4, 3) = 3. An empty list leaves the count at 0, so it is recomputed
            // on every call.
            if(numArticlesToShow <= 0) {
                //first set up: -1 when made, 0 when read back from the cache, which does not keep it
                numArticlesToShow = incrementNumber();
                numArticlesToShow = (articles.size() > numArticlesToShow) ? numArticlesToShow : articles.size();
            }
            num = numArticlesToShow;
        }
        return num;
    }

    /**
     * Gives 2×2 = 4 by default and 3×2 = 6 on a landscape tablet. The flags are read from
     * AppDetails on each call, so a rotation changes later steps.
     */
    private long incrementNumber(){
        long n = 2l;
        if(AppDetails.isTablet && AppDetails.landscape) n = 3l;
        return n*2;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCapitalLetter() {
        return cap_latter;
    }

    @Override
    public String getCategoryID() {
        return cat_id;
    }

    public String getPublicationID(){
        return pub_id;
    }

    @Override
    public int getColor() {return color;}


    /**
     * Rewinds only the getArticles cursor; the list and numArticlesToShow are untouched.
     */
    public void reset(){
        currentArticle = -1;
    }

    /**
     * Same count as CountArticles, returned as an int.
     */
    public int currentDownloadedArticles(){
        return articles.size();
    }

    /**
     * Returns the next NUM_TO_LOAD articles after the cursor. The fetch check is false only when
     * the cursor is -1 (-1+6 = 5), so the first call uses what is already downloaded. Every later
     * call first runs getMoreArticles, a blocking network request, on the calling thread. If fewer
     * than six articles remain, get throws, the whole batch becomes null, and the cursor stays
     * past the articles already read. For example, with 8 articles the second call reads 6 and 7,
     * fails at 8, returns null and leaves the cursor at 7.
     */
    public HubsArticle[] getArticles(){
        HubsArticle[] articles;
        try
        {
            articles = new HubsArticle[NUM_TO_LOAD];
            if(currentArticle + NUM_TO_LOAD > 5){
                //You are reaching the end of this list of articles, download more now
                getMoreArticles();
                Log.i(TAG, title + " trying to get more articles from web");
            }
            for(int i = 0; i < NUM_TO_LOAD; i++){
                articles[i] = this.articles.get(currentArticle+1);
                currentArticle++;
            }
        }catch(Exception e){
            Log.e("Hubs Category","Problem loading articles for category "+e.toString());
            articles = null;
        }
        return articles;
    }

    /**
     * Moves the cursor to position first, so the batch starts at position+1: position 3 returns
     * indexes 4 to 9. Any position of 0 or more triggers getMoreArticles before reading. Failure
     * works the same way as in getArticles(), but the log uses a different tag.
     */
    public HubsArticle[] getArticles(int position){
        currentArticle = position;
        HubsArticle[] articles;
        try
        {
            articles = new HubsArticle[NUM_TO_LOAD];
            if(currentArticle + NUM_TO_LOAD > 5){
                //You are reaching the end of this list of articles, download more now
                getMoreArticles();
            }
            for(int i = 0; i < NUM_TO_LOAD; i++){
                articles[i] = this.articles.get(currentArticle+1);
                currentArticle++;
            }
        }catch(Exception e){
            Log.e("Pressjack Category","Problem loading articles for category "+e.toString());
            articles = null;
        }
        return articles;
    }

    /**
     * Uses equals and returns -1 when the article is not in the list.
     */
    public int positionOfArticle(HubsArticle article){
        return articles.indexOf(article);
    }

    /**
     * Bounds-checked, so any out-of-range position or a null list gives null rather than an
     * exception.
     */
    public HubsArticle getArticle(int position){
        return ((position >= 0) && (articles != null) && (position < articles.size())) ? articles.get(position) : null;
    }

    /**
     * Returns the article at position, or null when the caller must wait. Near the end of the list
     * it starts one background fetch and queues the view instead of returning the article.
     */
    public HubsArticle getArticle(int position, WeakReference<View> view){
        HubsArticle article = null;

        // For example, with 12 articles and numberOfColumsinArticleFragment 2, positions 9 and up
        // start a load when fewer than numArticles are downloaded and no CatLoader is running. The
        // view is queued and null is returned even though positions 9 to 11 exist.
        if(position >= articles.size() - (AppDetails.numberOfColumsinArticleFragment+1) && !working && articles.size() < numArticles){
            viewQueue.add(view);
            working = true;
            new CatLoader().execute();
        }else if(position < articles.size()) {
            article = articles.get(position);
        }else{
            // Beyond the downloaded list while a load is running or the server total has been
            // reached, so the view is queued and null is returned.
            viewQueue.add(view);
        }
        return article;
    }

    private void deQueue(){
    }

    /**
     * An AsyncTask, so doInBackground runs off the UI thread and onPostExecute runs on it. The
     * text returned by getMoreArticles is discarded, and working is cleared whether the fetch
     * succeeded or not.
     */
    private class CatLoader extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            getMoreArticles();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean p){
            working = false;
            deQueue();
        }

    }

    /**
     * Requests the next page after the last downloaded article and feeds each returned item to
     * addArticle. It returns "" after a 200 answer, even when nothing was added; the reason phrase
     * for any other status; or the exception text when any step throws. It blocks the calling
     * thread for the whole request.
     */
    public String getMoreArticles(){
        // The page cursor is the last article's id, or "00" for an empty list. For example, with
        // last id "123" the URL ends ".../category/<cat_id>/articles/123/6?appkey=<key>".
        String requestString = (this.hubsUrl+this.hubId+"/category/"+this.cat_id+"/articles/"+(articles.size() > 0 ? articles.get(articles.size()-1).getID() : "00")+"/"+NUM_TO_LOAD+"?appkey="+ AppDetails.appkey);

        Log.d("Hub Category", "Loading more articles with Request to: "+requestString);

        String jsonString = "";

        try{
            URI url = new URI(requestString);
            // A new client per call, so no connection or cookie state carries over between pages.
            HttpClient httpclient = new DefaultHttpClient();
            // Set the user agent in the request headers
            httpclient.getParams().setParameter("http.useragent", "3dissue-hubs-app");
            HttpGet request = new HttpGet(url);

            // Set the user agent in the request headers
            request.setHeader("User-Agent", "3dissue-hubs-app");
            // Asks for JSON and bypasses caches, so each page comes fresh from the server.
            request.setHeader("Accept", "application/json");
            request.setHeader("Cache-Control", "no-cache");

            // Blocks until the server answers. Network failures throw and land in the outer catch,
            // which returns the exception text.
            HttpResponse response = httpclient.execute(request);
            StatusLine status = response.getStatusLine();
            // Only a 200 answer is parsed. Any other status is logged and its reason phrase is
            // returned.
            if(status.getStatusCode() == HttpStatus.SC_OK){

                switch (status.getStatusCode()){
                    case 403:
                        Toast.makeText(AppDetails.appContext, R.string.content_server_error, Toast.LENGTH_LONG).show();
                        Log.e("Server Response", "403");
                        break;
                    case 504:
                        Toast.makeText(AppDetails.appContext, R.string.server_maintenance, Toast.LENGTH_LONG).show();
                        Log.e("Server Response", "504");
                        break;
                    default:
                }

                // Reads the body line by line and rejoins the lines with "\n" before parsing.
                InputStream is = response.getEntity().getContent();
                BufferedReader input = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = input.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // Load the requested page converted to a string into a JSONObject.
                jsonString = sb.toString();
                JSONObject jObject = null;

                // Throws JSONException when the body is not a JSON object or has no "rows" array.
                // The outer catch turns that into the returned exception text.
                jObject  = new JSONObject(jsonString);
                //get jsonarrary from json object
                JSONArray bob = jObject.getJSONArray("rows");
                // Expected shape: {"rows":[{"items":[{...}, ...]}, ...]}. Every item of every row
                // is processed in order.
                if(bob.length() > 0){
                    // looping through all rows
                    for (int i = 0; i < bob.length(); i++) {

                        // Each row is read back as a string and parsed again into its own object.
                        JSONObject pj = new JSONObject(bob.getString(i));
                        JSONArray l = pj.getJSONArray("items");

                        Log.d("HubCategory", "Attempting to add "+l.length()+" articles");
                        for(int k = 0; k < l.length(); k++ ){
                            JSONObject t = new JSONObject(l.getString(k));
                            // The first key present among image_w500, image and image_url wins,
                            // and "null" or "" in that key gives null. There is no fall-through:
                            // an item with image_w500 "null" and image "x.jpg" ends with null.
                            String imageURL = null;
                            try{

                                if(t.has("image_w500")){
                                    imageURL = t.getString("image_w500").toString();
                                    if(imageURL.contentEquals("null") || imageURL.contentEquals("")){
                                        imageURL = null;
                                    }
                                }else if(t.has("image")){
                                    imageURL = t.getString("image");
                                    if(imageURL.contentEquals("null") || imageURL.contentEquals("")){
                                        imageURL = null;
                                    }
                                }else if(t.has("image_url")) {
                                    imageURL = t.getString("image_url").toString();
                                    if (imageURL.contentEquals("null") || imageURL.contentEquals("")) {
                                        imageURL = null;
                                    }
                                }

                            }catch (Exception e){
                                imageURL = null;
                            }

                            HubsArticle articleToAdd = null;

                            try {

                                // A non-mixed category parses every item as its own type. A mixed
                                // category reads item_type from each item, and a missing key
                                // throws into the item catch below.
                                String articleType = type;


                                if(type != null && !type.equalsIgnoreCase("mixed")){
                                    //sets up the first types
                                }else{
                                    articleType = t.get("item_type").toString();
                                }

                                // The description is summaryText, with "null" turned into "".
                                // Without summaryText it is the title, and without either it is
                                // "".
                                String desc;
                                if(!t.has("summaryText")) {
                                    if(!t.has("title")) {
                                        desc = "";
                                    } else {
                                        desc = t.get("title").toString();
                                    }
                                } else {
                                    desc = t.get("summaryText").toString();
                                    if (desc.contentEquals("null")) {
                                        desc = "";
                                    }
                                }

                                // Non-mixed items use per-source keys such as display_title,
                                // friendly_ts and article_id. Mixed items use the common keys
                                // title, item_date, image_url and item_id.
                                if (articleType.equalsIgnoreCase("articles") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("display_title").toString(), t.get("friendly_ts").toString(), imageURL, ""+t.get("article_id"), color, desc, "");
                                    // An id already recorded by AppDetails drops the item from
                                    // this branch.
                                    if (AppDetails.isArticleLoaded(t.get("article_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("articles") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), ""+t.get("item_id"), color, desc, "");
                                    if (AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (type.equalsIgnoreCase("trending")) {
                                    // Trending is matched on the category type rather than the
                                    // item type. The id comes from rownum and stays null when it
                                    // is missing, and link becomes the optionUrl.
                                    String id = null;
                                    try {
                                        id = t.get("rownum").toString();
                                    }catch (Exception e){}
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("date").toString(), imageURL, id, color, t.get("title").toString(), "");
                                    articleToAdd.optionUrl = t.get("link").toString();
                                    if (AppDetails.isArticleLoaded(id)) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("twitter") && !type.equalsIgnoreCase("mixed")) {
                                    // A tweet has an empty title, and its text becomes the
                                    // description.
                                    articleToAdd = new HubsArticle("", t.get("friendly_ts").toString(), imageURL, t.get("id").toString(), color, t.get("text").toString(), t.get("type").toString());
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.optionUrl = t.get("tweet_url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("twitter") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle("", t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, desc, t.get("item_type").toString());
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("facebook") && !type.equalsIgnoreCase("mixed")) {
                                    String id = null;
                                    try {
                                        id = t.get("id").toString();
                                    }catch (Exception e){}
                                    articleToAdd = new HubsArticle(t.get("text").toString(), t.get("friendly_ts").toString(), imageURL, id, color, t.get("fb_description").toString(), "");
                                    // Photo posts link to fb_link_url and all other statuses to
                                    // fb_url.
                                    if(t.get("fb_status_type").toString().equalsIgnoreCase("added_photos")){
                                        articleToAdd.optionUrl = t.get("fb_link_url").toString();
                                    }else{
                                        articleToAdd.optionUrl = t.get("fb_url").toString();
                                    }
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.type = t.get("fb_status_type").toString();
                                    if(AppDetails.isArticleLoaded(id)) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("facebook") && type.equalsIgnoreCase("mixed")) {
                                    String id = null;
                                    try {
                                        id = t.get("item_id").toString();
                                    }catch (Exception e){}
                                    articleToAdd = new HubsArticle(t.get("summaryText").toString(), t.get("item_date").toString(), t.get("image_url").toString(), id, color, desc, "");
                                    if(t.get("item_type").toString().equalsIgnoreCase("added_photos")){
                                        articleToAdd.optionUrl = t.get("url").toString();
                                    }else{
                                        articleToAdd.optionUrl = t.get("url").toString();
                                    }
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.type = t.get("item_type").toString();
                                    if(AppDetails.isArticleLoaded(id)) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("vimeo") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("friendly_ts").toString(), imageURL, t.get("id").toString(), color, t.get("description").toString(), "");
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.optionUrl = t.get("video_url").toString();
                                    articleToAdd.videoId = t.get("video_id").toString();
                                    if(AppDetails.isArticleLoaded(t.get("id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("vimeo") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, desc, "");
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    articleToAdd.videoId = t.get("item_id").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("flickr") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("caption").toString(), t.get("friendly_ts").toString(), imageURL, t.get("id").toString(), color, "",t.get("type").toString());
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.optionUrl = t.get("link").toString();
                                    if(AppDetails.isArticleLoaded(t.get("id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("flickr") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, "",t.get("item_type").toString());
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("tumblr") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("tlr_text_body").toString(), t.get("friendly_ts").toString(), imageURL, t.get("id").toString(), color, "",t.get("tlr_type").toString());
                                    articleToAdd.username = t.get("tlr_name").toString();
                                    articleToAdd.optionUrl = t.get("tlr_post_url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("tumblr") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, "",t.get("item_type").toString());
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("youtube") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("friendly_ts").toString(), imageURL, t.get("id").toString(), color, t.get("description").toString(), t.get("type").toString());
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.videoId = t.get("id").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("youtube") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, desc, t.get("item_type").toString());
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.videoId = t.get("item_id").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("slideshare") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("friendly_ts").toString(), imageURL, t.get("slide_id").toString(), color, t.get("description").toString(), t.get("type").toString());
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("slide_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("slideshare") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, desc, t.get("item_type").toString());
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("google") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("friendly_ts").toString(), imageURL, t.get("g_id").toString(), color, t.get("obj_content").toString(), t.get("g_kind").toString());
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("google") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, desc, t.get("item_type").toString());
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("instagram") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("caption").toString(), t.get("friendly_ts").toString(), imageURL, t.get("id").toString(), color, "", t.get("type").toString());
                                    articleToAdd.username = t.get("username").toString();
                                    articleToAdd.optionUrl = t.get("link").toString();
                                    if(AppDetails.isArticleLoaded(t.get("id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("instagram") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, "", t.get("item_type").toString());
                                    articleToAdd.username = t.get("author").toString();
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("flipbook") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("flipbook_pub_name").toString(), t.get("flipbook_pub_date").toString(), t.get("flipbook_img_url").toString(),  t.get("id").toString(), color, "", t.get("image_type").toString());
                                    articleToAdd.optionUrl = t.get("flipbook_pub_url").toString();
                                    articleToAdd.username = t.get("flipbook_url").toString();
                                    if(AppDetails.isArticleLoaded(t.get("id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("flipbook") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), t.get("item_id").toString(), color, "", t.get("image_type").toString());
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    articleToAdd.username = t.get("author").toString();
                                    if(AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("email") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("display_title").toString(), t.get("friendly_ts").toString(), imageURL, ""+t.get("article_id").toString(), color, desc, "");
                                    if (AppDetails.isArticleLoaded(t.get("article_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("email") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), ""+t.get("item_id").toString(), color, desc, "");
                                    if (AppDetails.isArticleLoaded(t.get("article_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("google-alerts") && !type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("display_title").toString(), t.get("friendly_ts").toString(), imageURL, ""+t.get("article_id").toString(), color, desc, "");
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if (AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                } else if (articleType.equalsIgnoreCase("google-alerts") && type.equalsIgnoreCase("mixed")) {
                                    articleToAdd = new HubsArticle(t.get("title").toString(), t.get("item_date").toString(), t.get("image_url").toString(), ""+t.get("item_id").toString(), color, desc, "");
                                    articleToAdd.optionUrl = t.get("url").toString();
                                    if (AppDetails.isArticleLoaded(t.get("item_id").toString())) {
                                        //checks to see if the added article is already in the list or has been downloaded yet and sets the article to null if it has been
                                        articleToAdd = null;
                                    }
                                }
                                // Records the type that chose the branch; for mixed categories
                                // that is the item's own item_type.
                                if(articleToAdd != null){
                                     articleToAdd.contentType = articleType;
                                }
                            } catch (Exception e){
                                // Any key a branch needs but the item lacks makes JSONObject.get
                                // throw, and only that item is abandoned here.
                                Log.e("Problem parsing item", ""+e.toString());
                            }

                            // The category id is stamped only on the article built here; a null
                            // result is only logged.
                            if (articleToAdd != null){
                                articleToAdd.categoryId = this.cat_id;
                            }else{
                                Log.e("Problem parsing item", ""+t.toString());
                            }
                            // addArticle parses the raw item again by its own rules, and it alone
                            // appends to the list. It is called for every item, whatever the
                            // branches above produced.
                            this.addArticle(t);
                        }

                    }
                }else{
                    Log.d("No more rows!", "");
                }

                // Success once the page has been parsed, however many items addArticle accepted.
                return "";

            }else{
                Log.e("PressjackCategory", "Failed to download more articles: "+status.getReasonPhrase());
                // Non-200 answers return the reason phrase without touching the list.
                return status.getReasonPhrase();
            }

        }catch (Exception e){
            // Catches URI, network, read and JSON failures alike. Items processed before the
            // failure stay in the list.
            Log.e("Problem", "JOSN DID NOT LOAD: "+e.toString() );
            return e.toString();
        }
    }

    /**
     * Builds one HubsArticle from a raw item and appends it unless its id is already present. Each
     * field prefers the common key (title, item_date, item_id, author, url) and falls back to the
     * per-source key, so the same method handles both mixed and single-source items. Every failure
     * is swallowed and only logged.
     */
    public void addArticle(JSONObject t){
        String imageURL = null;
        try{

            // Same image choice as in getMoreArticles: the first present key among image_w500,
            // image and image_url, with "null" and "" turned into null.
            if(t.has("image_w500")){
                imageURL = t.getString("image_w500").toString();
                if(imageURL.contentEquals("null") || imageURL.contentEquals("")){
                    imageURL = null;
                }
            }else if(t.has("image")){
                imageURL = t.getString("image");
                if(imageURL.contentEquals("null") || imageURL.contentEquals("")){
                    imageURL = null;
                }
            }else if(t.has("image_url")) {
                imageURL = t.getString("image_url").toString();
                if (imageURL.contentEquals("null") || imageURL.contentEquals("")) {
                    imageURL = null;
                }
            }

        }catch (Exception e){
            imageURL = null;
        }

        HubsArticle articleToAdd = null;

        try {

            // The item's own item_type wins; the category type is used only when the key is
            // absent.
            String articleType = type;
            if(t.has("item_type")){
                articleType = t.get("item_type").toString();
            }

            // Same description rule as in getMoreArticles: summaryText, then title, then "".
            String desc;
            if (!t.has("summaryText")) {
                if (!t.has("title")) {
                    desc = "";
                } else {
                    desc = t.get("title").toString();
                }
            } else {
                desc = t.get("summaryText").toString();
                if (desc.contentEquals("null")) {
                    desc = "";
                }
            }

            // Types are compared ignoring case. For example, an article without title uses
            // display_title, and one without item_date uses friendly_ts.
            if (articleType.equalsIgnoreCase("articles")) {
                articleToAdd = new HubsArticle(
                        t.has("title")?t.get("title").toString():t.get("display_title").toString(),
                        t.has("item_date")?t.get("item_date").toString() : t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("article_id").toString(),
                        color,
                        desc,
                        "");

            } else if (articleType.equalsIgnoreCase("twitter")) {
                // A tweet gets an empty title. Its text is the description when present, otherwise
                // the summary or title text.
                articleToAdd = new HubsArticle("",
                        t.has("item_date")?t.get("item_date").toString() : t.get("friendly_ts").toString(),
                        imageURL, t.has("item_id")?t.get("item_id").toString():t.get("id").toString(),
                        color,
                        t.has("text")?t.get("text").toString():desc,
                        t.has("item_type")?t.get("item_type").toString():t.get("type").toString());
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("tweet_url").toString();

            } else if (articleType.equalsIgnoreCase("facebook")) {
                String id;
                // The per-source id key is tried first here, the reverse of the other branches.
                if(t.has("id")){
                    id = t.get("id").toString();
                }else{
                    id = t.get("item_id").toString();
                }

                articleToAdd = new HubsArticle(
                        t.has("text")?t.get("text").toString():desc,
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        id,
                        color,
                        t.has("fb_description")?t.get("fb_description").toString():desc,
                        "");
                // Photo posts fall back to fb_link_url and everything else to fb_url; a url key
                // overrides both.
                if(t.has("fb_status_type") && t.get("fb_status_type").toString().equalsIgnoreCase("added_photos")){
                    articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("fb_link_url").toString();
                }else{
                    articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("fb_url").toString();
                }
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                articleToAdd.type = t.has("item_type")?t.get("item_type").toString():t.get("fb_status_type").toString();
            } else if (articleType.equalsIgnoreCase("vimeo")) {
                articleToAdd = new HubsArticle(
                        t.get("title").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("id").toString(),
                        color,
                        t.has("description")?t.get("description").toString():desc,
                        "");
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("video_url").toString();
                // The video id prefers item_id and otherwise reads video_id.
                articleToAdd.videoId = t.has("item_id")?t.get("item_id").toString():t.get("video_id").toString();
            } else if (articleType.equalsIgnoreCase("flickr")) {
                articleToAdd = new HubsArticle(
                        t.has("title")?t.get("title").toString():t.get("caption").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("id").toString(),
                        color,
                        "",
                        t.has("item_type")?t.get("item_type").toString():t.get("type").toString());
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("link").toString();
            } else if (articleType.equalsIgnoreCase("tumblr")) {
                articleToAdd = new HubsArticle(
                        t.has("title")?t.get("title").toString():t.get("tlr_text_body").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("id").toString(),
                        color,
                        "",t.has("item_type")?t.get("item_type").toString():t.get("tlr_type").toString());
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("tlr_name").toString();
                articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("tlr_post_url").toString();
            } else if (articleType.equalsIgnoreCase("youtube")) {
                articleToAdd = new HubsArticle(
                        t.get("title").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("id").toString(),
                        color,
                        t.has("description")?t.get("description").toString():desc,
                        t.has("item_type")?t.getString("item_type"):t.get("type").toString());
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                articleToAdd.videoId = t.has("item_id")?t.get("item_id").toString():t.get("id").toString();
            } else if (articleType.equalsIgnoreCase("slideshare")) {
                articleToAdd = new HubsArticle(
                        t.get("title").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("slide_id").toString(),
                        color,
                        t.has("description")?t.get("description").toString():desc,
                        t.has("item_type")?t.getString("item_type"):t.get("type").toString());
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                // url is required here, and a missing key throws into the catch below.
                articleToAdd.optionUrl = t.get("url").toString();
            } else if (articleType.equalsIgnoreCase("google")) {
                articleToAdd = new HubsArticle(
                        t.get("title").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("g_id").toString(),
                        color,
                        t.has("obj_content")?t.get("obj_content").toString():desc,
                        t.has("item_type")?t.get("item_type").toString():t.get("g_kind").toString());
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                articleToAdd.optionUrl = t.get("url").toString();
            } else if (articleType.equalsIgnoreCase("instagram")) {
                articleToAdd = new HubsArticle(
                        t.has("title")?t.getString("title"):t.get("caption").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("id").toString(),
                        color,
                        "",
                        t.has("item_type")?t.get("item_type").toString():t.get("type").toString());
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("username").toString();
                articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("link").toString();
            } else if (articleType.equalsIgnoreCase("flipbook")) {
                // The image is read straight from image_url or flipbook_img_url rather than from
                // imageURL, so a "null" string is not normalised. image_type is required.
                articleToAdd = new HubsArticle(
                        t.has("title")? t.get("title").toString():t.get("flipbook_pub_name").toString(),
                        t.has("item_date")?t.get("item_date").toString(): t.get("flipbook_pub_date").toString(),
                        t.has("image_url")?t.get("image_url").toString(): t.get("flipbook_img_url").toString(),
                        t.has("item_id")?t.get("item_id").toString(): t.get("id").toString(),
                        color, "",
                        t.get("image_type").toString());
                articleToAdd.optionUrl = t.has("url")?t.get("url").toString():t.get("flipbook_pub_url").toString();
                articleToAdd.username = t.has("author")?t.get("author").toString():t.get("flipbook_url").toString();
            } else if (articleType.equalsIgnoreCase("email")) {
                articleToAdd = new HubsArticle(
                        t.has("title")?t.get("title").toString():t.get("display_title").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("article_id").toString(),
                        color,
                        desc, "");
            } else if (articleType.equalsIgnoreCase("google-alerts")) {
                articleToAdd = new HubsArticle(
                        t.has("title")?t.get("title").toString():t.get("display_title").toString(),
                        t.has("item_date")?t.get("item_date").toString():t.get("friendly_ts").toString(),
                        imageURL,
                        t.has("item_id")?t.get("item_id").toString():t.get("article_id").toString(),
                        color,
                        desc,
                        "");
                // url is required for alert items.
                articleToAdd.optionUrl = t.get("url").toString();
            }

            // The id is recorded as loaded before the type checks below and before the duplicate
            // check. If no branch matched, articleToAdd is null, the dereference throws, and the
            // empty catch leaves it null so that it is logged below.
            AppDetails.addLoadedArticle(articleToAdd.article_id);

            if(articleType == null){
                articleType = type;
            }
            articleToAdd.contentType = articleType;

            // Applies only when no content type was resolved. For mixed or untyped categories it
            // reads item_type; otherwise it uses the category type.
            if(articleToAdd.contentType == null){
                if((type == null || (type != null && type.equalsIgnoreCase("mixed")))){
                    if(t.has("item_type")){
                        articleToAdd.contentType = t.get("item_type").toString();
                    }
                }else{
                    articleToAdd.contentType = type;
                }
            }

        } catch (Exception e){}

        // An article is kept only if it was built and has a content type. An exception thrown
        // after construction can leave the type unset, and such an article is rejected here.
        if (articleToAdd != null && articleToAdd.contentType != null){
            articleToAdd.categoryId = this.cat_id;
            // An article the list already holds, such as one a "more" answer repeats, is not added again.
            if (getArticleWithId(articleToAdd.article_id) == null) articles.add(articleToAdd);
        }else{
            // Logs why the item was dropped, with the raw item text when the type is missing.
            Log.e("Failed to add article", "Because "+((articleToAdd == null)? "the article was null" : "the content type was not set:\n "+t.toString()));
        }
    }

    @Override
    public String getType(){ return type; }


    /**
     * Serializes only the article list, not the category, into catArt.3dc in the cache dir. The
     * file name is fixed, so every category writes to the same file and each call replaces
     * whatever the last one wrote.
     */
    public void saveState(Context context){

          File cache_dir = context.getCacheDir();
          File suspend_f=new File(cache_dir.getAbsoluteFile() + File.separator + "catArt.3dc");

          // Cleared on any write failure so that a partial file is deleted in finally.
          boolean keep =true;
          FileOutputStream fos = null;
          ObjectOutputStream oos = null;

          try
          {
                try {
                    fos = new FileOutputStream(suspend_f);
                    oos = new ObjectOutputStream(fos);
                    // Every HubsArticle in the list must be serializable. Otherwise writeObject
                    // throws, keep becomes false and the file is removed.
                    oos.writeObject(this.articles);
                }catch (Exception e) {
                    keep = false;
                    Log.e("MyAppName", "failed to suspend", e);
                }


          }finally{
                try{
                     // Closing the ObjectOutputStream also closes the underlying stream, and the
                     // second close has no further effect. Errors while closing or deleting are
                     // swallowed.
                     if (oos != null)oos.close();
                     if (fos != null)fos.close();
                     // Removes the half-written file so that a later read does not find a corrupt
                     // list.
                     if (!keep) suspend_f.delete();
                } catch(Exception e) {  }
        }
}


}
