/*
 * Holds one process-wide set of app design settings: hub identifiers, remaining time, and colours,
 * images, file names and dates for several screen sections, grouped by field prefix. getInstance
 * lazily creates the single instance, and callers fill its fields through the setters.
 * setCurrentProfile then pushes some of those values into static state on AppDetails. It also
 * refreshes the home-screen fragment and pager adapter when they exist, reconfigures the side
 * panel and saves through BaseViewActivity. Colours are stored as strings, and a few getters parse
 * them into colour ints with fixed fallbacks.
 */
package com.evrelio.familyfictionmagazine.builder;

import android.graphics.Color;
import android.util.Log;

import com.evrelio.familyfictionmagazine.activity.BaseViewActivity;
import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serializable so the settings object can be written out and read back; the static instance field
 * is not part of the serialized form, so reading a stream yields a separate object that
 * getInstance does not return.
 */
public class PreviewApp implements Serializable {

    /**
     * Kept fixed so streams written by this class still load while the value stays the same;
     * changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1009728792235774452L;
    private boolean isSuccess;
    private String origURL;
    /**
     * Days, hours and minutes are stored separately by their setters with no normalisation, so
     * setting 90 minutes keeps 90 rather than carrying into hours.
     */
    private int p_daysRemaining;
    private int p_hoursRemaining;
    private int p_minutesRemaining;
    private String p_appName;
    private String p_appDescription;
    private String p_appHubId;
    private String p_hubAppKey;
    private String p_endDate;
    private String p_added;
    private String p_updated;
    private String ss_alignment;
    private String ss_tagLine;
    /**
     * Colour strings start as "#ffffff" rather than null, so the parsing getters and the
     * contentEquals checks in setCurrentProfile have a value before any setter runs.
     */
    private String ss_txtColor = "#ffffff";
    private String ss_backgroundColor = "#ffffff";
    private String ss_imgURL;
    private String ss_imgLCL;
    private String ss_dateAdded;
    private String ss_dateUpdated;
    /**
     * setCurrentProfile calls contentEquals on this value, so it must not be set to null before
     * that call; an empty string means keep the side panel text colour already in AppDetails.
     */
    private String sp_txtColour = "#ffffff";
    private String sp_bkgdColour = "#ffffff";
    private String sp_dividerColour = "#ffffff";
    private String sp_dateAdded;
    private String sp_dateUpdated;
    private String spBkg_imgURL;
    /**
     * Opacity defaults to 0.0 and the setter accepts any double without range checking.
     */
    private double spBkg_opacity;
    private String spBkg_imgLCL;
    private String spBkg_origFilename;
    private String spBkg_dateAdded;
    private String spBkg_dateUpdated;
    private String spX_imgURL;
    private String spX_imgLCL;
    private String spX_origFilename;
    private String spX_dateAdded;
    private String spX_dateUpdated;
    private String spMn_imgURL;
    private String spMn_imgLCL;
    private String spMn_origFilename;
    private String spMn_dateAdded;
    private String spMn_dateUpdated;
    private String spH_imgURL;
    private String spH_imgLCL;
    private String spH_origFilename;
    private String spH_dateAdded;
    private String spH_dateUpdated;
    private String avBk_imgURL;
    private String avBk_imgLCL;
    private String avBk_origFilename;
    private String avBk_dateAdded;
    private String avBk_dateUpdated;
    private String ewBk_imgURL;
    private String ewBk_imgLCL;
    private String ewBk_origFilename;
    private String ewBK_dateAdded;
    private String ewBK_dateUpdated;
    private String ew_shOrigFilename;
    private String ew_shDateAdded;
    private String ew_shDateUpdated;
    private String ewSh_imgURL;
    private String ewSh_imgLCL;
    private String hs_ls_imgURL;
    private String hs_ls_imgLCL;
    private String hs_ls_origFileName;
    private String hs_ls_imgDateAdded;
    private String hs_ls_imgDateUpdated;
    private String hs_pt_imgURL;
    private String hs_pt_imgLCL;
    private String hs_pt_origFileName;
    private String hs_pt_imgDateAdded;
    private String hs_pt_imgDateUpdated;
    private String ew_preloader;
    private String ew_txtColor = "#ffffff";
    private String ew_bannerColor = "#ffffff";
    private String ew_dividerColor = "#ffffff";
    private String ew_dateAdded;
    private String ew_dateUpdated;
    private String hs_mBtnLayout;
    private String hs_tlBtnLayout;
    private String hs_tpBtnLayout;
    private String hs_btnAlign;
    /**
     * Padding is stored as the raw int given; no unit conversion happens here.
     */
    private int hs_btnPadding;
    private String hs_bkgdColor = "#ffffff";
    private String hs_txtColor = "#ffffff";
    private boolean hs_btnShadow;
    private boolean hs_displayOnStart;
    private String hs_dateAdded;
    private String hs_dateUpdated;
    private String mv_bkgdColor = "#ffffff";
    private String mv_borderColor = "#ffffff";
    private String mv_headerColor = "#ffffff";
    private String mv_titleColor = "#ffffff";
    private String mv_dateColor = "#ffffff";
    private String mv_dateAdded;
    private String mv_dateUpdated;
    private String mv_imgURL;
    private String mv_imgLCL;
    private String mv_origFilename;
    private String mv_imgDateAdded;
    private String mv_imgDateUpdated;
    private String av_borderColor = "#ffffff";
    private String av_titleColor = "#ffffff";
    private String av_bodyColor = "#ffffff";
    private String av_dateAdded;
    private String av_dateUpdated;
    private String av_backIcon;
    private String av_rmImgURL;
    private String av_rmImgLCL;
    private String av_rmOrigFilename;
    private String av_rmDateAdded;
    private String av_rmDateUpdated;
    private String hubId;
    /**
     * Names are appended in call order and duplicates are kept; getNameAt reads them by that
     * insertion index.
     */
    private List<String> appNames = new ArrayList<>();

    /**
     * Lookups in getHSIcon lowercase the key, but setIcons stores keys as given, so only entries
     * stored under lowercase keys can be found; each value is a comma-separated string whose last
     * segment is the icon path.
     */
    private Map<String, String> hs_iconMap = new HashMap<>(); /*user specified button icon*/
    private boolean hideHS = false; /*Hide the home screen button set */
    /**
     * Separate from AppDetails.isAppPreview(), which is what setCurrentProfile checks when
     * choosing how to save.
     */
    private boolean preview;

    /**
     * Index into AppDetails.designProfiles; it is stored without any range check.
     */
    private int currentProfile;

    private String uniqueID;

    private static PreviewApp instance = null;

    /**
     * Private so that getInstance is the only way to create the object.
     */
    private PreviewApp() {

    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean scsIn) {
        isSuccess = scsIn;
    }

    /**
     * Synchronized so two threads making the first call cannot each create an instance; the
     * getters and setters themselves are not synchronized.
     */
    public static synchronized PreviewApp getInstance() {
        if (instance == null) {
            instance = new PreviewApp();
        }
        return instance;
    }

    /**
     * Reads slot i of the shared AppDetails.designProfiles collection; this object keeps no
     * profile list of its own.
     */
    public DesignProfile getProfile(int i) {
        return AppDetails.designProfiles.get(i);
    }

    /**
     * The index is only stored; every value applied below comes from this object's current fields,
     * so callers must load the chosen profile's values into the setters before calling this.
     */
    public void setCurrentProfile(int i) {
        currentProfile = i;
        // Uses getHubId (the hubId field), not getHubID (p_appHubId); the two setters fill
        // different fields, so the one written by setHubId is the one passed here. The divider
        // colour string is passed on without validation.
        AppDetails.setHub(getAppKey(), getHubId());
        AppDetails.setDividerColor(getSPDivColor());

        // The fragment and the pager adapter may not exist yet, so each refresh is skipped when
        // its reference is null.
        if (AppDetails.homeScreenFragment != null) {
            AppDetails.homeScreenFragment.loadNewProfile();
        }
        // A non-empty home-screen text colour is copied as a string without validation; an empty
        // one leaves AppDetails.hsTitleColor unchanged.
        if (!getHSTxtColor().contentEquals("")) {
            AppDetails.hsTitleColor = getHSTxtColor();
        }

        // Parses the side panel text colour into an int. For example, "#ff0000" yields opaque red,
        // while a malformed value such as "#12" throws and falls back to white after logging the
        // raw string.
        if (!getSPTextColor().contentEquals("")) {
            try {
                AppDetails.sidepanelTextColor = Color.parseColor(getSPTextColor());
            } catch (Exception e) {

                Log.d("Preview App", getSPTextColor() != null ? getSPTextColor() : e.toString());
                AppDetails.sidepanelTextColor = Color.WHITE;
            }
        }

        // Notified after the colour updates above so that pages redrawn by the adapter see them.
        if (AppDetails.pagerAdatper != null) {
            AppDetails.pagerAdatper.notifyDataSetChanged();
        }
        if (getSPTextColor().contentEquals("")) {
            AppDetails.setSPTextColour(getSPTextColor());
        }
        // No null check here, unlike the fragment and adapter, so AppDetails.baseViewController
        // must already be set when this runs.
        AppDetails.baseViewController.configureSidePanelItems();
        // Re-fits items per page to the fragment's current width; this needs both the adapter and
        // the fragment, so it is skipped if either is null.
        if (AppDetails.pagerAdatper != null && AppDetails.homeScreenFragment != null) {
            float hsfWidth = AppDetails.homeScreenFragment.getWidth();
            AppDetails.homeScreenFragment.fitItemsPerPage(hsfWidth);
        }

        // Saving comes last so it runs after all the shared state above has been updated; the
        // branch depends on AppDetails.isAppPreview(), not on this object's preview flag.
        if (AppDetails.isAppPreview()) {
            BaseViewActivity.savePreviews(AppDetails.appContext);
        } else {
            BaseViewActivity.saveApp(AppDetails.appContext);
        }
    }

    public int getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Lowercases with Locale.ENGLISH so the lookup does not change with the device locale, and
     * keyIn must be non-null. It returns "NF" when no entry or an empty one exists, otherwise the
     * text after the last comma. For example, "home,icons/home.png" gives "icons/home.png"; a
     * value with no comma gives the whole string, because lastIndexOf returns -1; a trailing comma
     * gives "".
     */
    public String getHSIcon(String keyIn) {
        String key = keyIn.toLowerCase(Locale.ENGLISH);
        String name = hs_iconMap.get(key);
        String path = "NF";
        if (name != null && name.length() > 0) {
            int pos = name.lastIndexOf(",");
            path = name.substring(pos + 1, name.length());
        }
        return path;
    }

    /**
     * Adds only keys not already present, so existing icons are never overwritten. For example,
     * with {"home"→"a"} stored and args {"home"→"b", "info"→"c"}, only "info" is added. Keys are
     * compared exactly, so "Home" and "home" become two entries. args must be non-null for the
     * copy.
     */
    public void setIcons(Map<String, String> args) {
        Map<String, String> tmp = new HashMap<>(args);
        tmp.keySet().removeAll(hs_iconMap.keySet());
        hs_iconMap.putAll(tmp);
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String idIn) {
        uniqueID = idIn;
    }

    public String getOrigURL() {
        return origURL;
    }

    public void setOrigURL(String origURL) {
        this.origURL = origURL;
    }

    public int getDaysLeft() {
        return p_daysRemaining;
    }

    public void setDaysLeft(int daysIn) {
        p_daysRemaining = daysIn;
    }

    public int getHoursLeft() {
        return p_hoursRemaining;
    }

    public void setHoursLeft(int hoursIn) {
        p_hoursRemaining = hoursIn;
    }

    public int getMinsLeft() {
        return p_minutesRemaining;
    }

    public void setMinsLeft(int minsIn) {
        p_minutesRemaining = minsIn;
    }

    public String getAppName() {
        return p_appName;
    }

    public void setAppName(String appNameIn) {
        p_appName = appNameIn;
    }

    public String getAppDescription() {
        return p_appDescription;
    }

    public void setAppDescription(String appDescIn) {
        p_appDescription = appDescIn;
    }

    /**
     * Reads p_appHubId, which is a different field from hubId returned by getHubId; the names
     * differ only in case.
     */
    public String getHubID() {
        return p_appHubId;
    }

    public void setHubID(String hubIdIn) {
        p_appHubId = hubIdIn;
    }

    /**
     * Passed, together with getHubId(), to AppDetails.setHub in setCurrentProfile.
     */
    public String getAppKey() {
        return p_hubAppKey;
    }

    public void setAppKey(String appKeyIn) {
        p_hubAppKey = appKeyIn;
    }

    public String getEndDate() {
        return p_endDate;
    }

    public void setEndDate(String endDateIn) {
        p_endDate = endDateIn;
    }

    public String getDateAdded() {
        return p_added;
    }

    public void setDateAdded(String dateIn) {
        p_added = dateIn;
    }

    public String getDateUpdated() {
        return p_updated;
    }

    public void setDateUpdated(String dateIn) {
        p_updated = dateIn;
    }

    public String getSSAlignment() {
        return ss_alignment;
    }

    public void setSSAlignment(String alignIn) {
        ss_alignment = alignIn;
    }

    public String getSSTagLine() {
        return ss_tagLine;
    }

    public void setSSTagLine(String tagIn) {
        ss_tagLine = tagIn;
    }

    /**
     * Returned as the stored string with no parsing; callers must handle malformed values
     * themselves.
     */
    public String getSSTextColor() {
        return ss_txtColor;
    }

    public void setSSTextColor(String colIn) {
        ss_txtColor = colIn;
    }

    public String getSSBkgdColor() {
        return ss_backgroundColor;
    }

    public void setSSBkgdColor(String colIn) {
        ss_backgroundColor = colIn;
    }

    public String getSSDateAdded() {
        return ss_dateAdded;
    }

    public void setSSDateAdded(String dateIn) {
        ss_dateAdded = dateIn;
    }

    public String getSSDateUpdated() {
        return ss_dateUpdated;
    }

    public void setSSDateUpdated(String dateIn) {
        ss_dateUpdated = dateIn;
    }

    public String getSSImgURL() {
        return ss_imgURL;
    }

    public void setSSImgURL(String urlIn) {
        ss_imgURL = urlIn;
    }

    public String getSSImgLCL() {
        return ss_imgLCL;
    }

    public void setSSImgLCL(String urlIn) {
        ss_imgLCL = urlIn;
    }

    /**
     * Read by setCurrentProfile, where a non-empty value is parsed and anything unparseable
     * becomes white.
     */
    public String getSPTextColor() {
        return sp_txtColour;
    }

    public void setSPTextColor(String colIn) {
        sp_txtColour = colIn;
    }

    public String getSPBkgdColor() {
        return sp_bkgdColour;
    }

    public void setSPBkgdColor(String colIn) {
        sp_bkgdColour = colIn;
    }

    public String getSPDivColor() {
        return sp_dividerColour;
    }

    public void setSPDivColor(String colIn) {
        sp_dividerColour = colIn;
    }

    public String getSPDateAdded() {
        return sp_dateAdded;
    }

    public void setSPDateAdded(String dateIn) {
        sp_dateAdded = dateIn;
    }

    public String getSPDateUpdated() {
        return sp_dateUpdated;
    }

    public void setSPDateUpdated(String dateIn) {
        sp_dateUpdated = dateIn;
    }

    public double getSPBkgOpacity() {
        return spBkg_opacity;
    }

    public void setSPBkgOpacity(double opcIn) {
        spBkg_opacity = opcIn;
    }

    /**
     * The image URL and local-path accessors below are interleaved, but each pair reads and writes
     * its own field.
     */
    public String getSPBkgImageURL() {
        return spBkg_imgURL;
    }


    public void setSPBkgImageLCL(String urlIn) {
        spBkg_imgLCL = urlIn;
    }


    public String getSPBkgImageLCL() {
        return spBkg_imgLCL;
    }

    public void setSPBkgImageURL(String urlIn) {
        spBkg_imgURL = urlIn;
    }


    public String getSPBkgOrigFilename() {
        return spBkg_origFilename;
    }

    public void setSPBkgOrigFilename(String namelIn) {
        spBkg_origFilename = namelIn;
    }

    public String getSPBkgDateAdded() {
        return spBkg_dateAdded;
    }

    public void setSPBkgDateAdded(String datelIn) {
        spBkg_dateAdded = datelIn;
    }

    public String getSPBkgDateUpdated() {
        return spBkg_dateUpdated;
    }

    public void setSPBkgDateUpdated(String datelIn) {
        spBkg_dateUpdated = datelIn;
    }

    public String getSPXImageURL() {
        return spX_imgURL;
    }

    public void setSPXImageURL(String urlIn) {
        spX_imgURL = urlIn;
    }

    public String getSPXImageLCL() {
        return spX_imgLCL;
    }

    public void setSPXImageLCL(String urlIn) {
        spX_imgLCL = urlIn;
    }

    public String getSPXOrigFileName() {
        return spX_origFilename;
    }

    public void setSPXOrigFileName(String nameIn) {
        spX_origFilename = nameIn;
    }

    public String getSPXDateAdded() {
        return spX_dateAdded;
    }

    public void setSPXDateAdded(String dateIn) {
        spX_dateAdded = dateIn;
    }

    public String getSPXDateUpdated() {
        return spX_dateUpdated;
    }

    public void setSPXDateUpdated(String dateIn) {
        spX_dateUpdated = dateIn;
    }

    public String getSPMnImageURL() {
        return spMn_imgURL;
    }

    public void setSPMnImageURL(String urlIn) {
        spMn_imgURL = urlIn;
    }

    public String getSPMnImageLCL() {
        return spMn_imgLCL;
    }

    public void setSPMnImageLCL(String urlIn) {
        spMn_imgLCL = urlIn;
    }

    public String getSPMnOrigFileName() {
        return spMn_origFilename;
    }

    public void setSPMnOrigFileName(String nameIn) {
        spMn_origFilename = nameIn;
    }

    public String getSPMnDateAdded() {
        return spMn_dateAdded;
    }

    public void setSPMnDateAdded(String dateIn) {
        spMn_dateAdded = dateIn;
    }

    public String getSPMnDateUpdated() {
        return spMn_dateUpdated;
    }

    public void setSPMnDateUpdated(String dateIn) {
        spMn_dateUpdated = dateIn;
    }

    public String getSPHImageURL() {
        return spH_imgURL;
    }

    public void setSPHImageURL(String urlIn) {
        spH_imgURL = urlIn;
    }

    public String getSPHImageLCL() {
        return spH_imgLCL;
    }

    public void setSPHImageLCL(String urlIn) {
        spH_imgLCL = urlIn;
    }

    public String getSPHOrigFileName() {
        return spH_origFilename;
    }

    public void setSPHOrigFileName(String nameIn) {
        spH_origFilename = nameIn;
    }

    public String getSPHDateAdded() {
        return spH_dateAdded;
    }

    public void setSPHDateAdded(String dateIn) {
        spH_dateAdded = dateIn;
    }

    public String getSPHDateUpdated() {
        return spH_dateUpdated;
    }

    public void setSPHDateUpdated(String dateIn) {
        spH_dateUpdated = dateIn;
    }

    public String getEWPreLoader() {
        return ew_preloader;
    }

    public void setEWPreLoader(String plIn) {
        ew_preloader = plIn;
    }

    public String getEWBkImageURL() {
        return ewBk_imgURL;
    }

    public void setEWBkImageURL(String urlIn) {
        ewBk_imgURL = urlIn;
    }

    public String getEWBkImageLCL() {
        return ewBk_imgLCL;
    }

    public void setEWBkImageLCL(String urlIn) {
        ewBk_imgLCL = urlIn;
    }

    public String getEWBKOrigFilename() {
        return ewBk_origFilename;
    }

    public void setEWBKOrigFilename(String nameIn) {
        ewBk_origFilename = nameIn;
    }

    /**
     * Date fields in this group use the ewBK_ prefix while the image fields use ewBk_; both belong
     * to the same accessor group.
     */
    public String getEWBKDateAdded() {
        return ewBK_dateAdded;
    }

    public void setEWBKDateUpdated(String dateIn) {
        ewBK_dateUpdated = dateIn;
    }

    public String getEWBKDateUpdated() {
        return ewBK_dateUpdated;
    }

    public void setEWBKDateAdded(String dateIn) {
        ewBK_dateAdded = dateIn;
    }

    public String getEWShImageURL() {
        return ewSh_imgURL;
    }

    public void setEWShImageURL(String urlIn) {
        ewSh_imgURL = urlIn;
    }

    public String getEWShImageLCL() {
        return ewSh_imgLCL;
    }

    public void setEWShImageLCL(String urlIn) {
        ewSh_imgLCL = urlIn;
    }

    public String getEWShOrigFilename() {
        return ew_shOrigFilename;
    }

    public void setEWShOrigFilename(String nameIn) {
        ew_shOrigFilename = nameIn;
    }

    public String getEWShDateAdded() {
        return ew_shDateAdded;
    }

    public void setEWShDateAdded(String dateIn) {
        ew_shDateAdded = dateIn;
    }

    public String getEWShDateUpdated() {
        return ew_shDateUpdated;
    }

    public void setEWShDateUpdated(String dateIn) {
        ew_shDateUpdated = dateIn;
    }

    public String getEWTxtCol() {
        return ew_txtColor;
    }

    public void setEWTxtCol(String colIn) {
        ew_txtColor = colIn;
    }

    public String getEWBannerCol() {
        return ew_bannerColor;
    }

    public void setEWBannerCol(String colIn) {
        ew_bannerColor = colIn;
    }

    public String getEWDivCol() {
        return ew_dividerColor;
    }

    public void setEWDivCol(String colIn) {
        ew_dividerColor = colIn;
    }

    public String getEWDateAdded() {
        return ew_dateAdded;
    }

    public void setEWDateAdded(String dateIn) {
        ew_dateAdded = dateIn;
    }

    public String getEWUpdated() {
        return ew_dateUpdated;
    }

    public void setEWUpdated(String dateIn) {
        ew_dateUpdated = dateIn;
    }

    public int getHSBtnPadding() {
        return hs_btnPadding;
    }

    public void setHSBtnPadding(int padIn) {
        hs_btnPadding = padIn;
    }

    public boolean hsDisplayOnStart() {
        return hs_displayOnStart;
    }

    public void setHSDisplayOnStart(boolean disIn) {
        hs_displayOnStart = disIn;
    }

    public String getHSMBtnLayout() {
        return hs_mBtnLayout;
    }

    public void setHSMBtnLayout(String layoutIn) {
        hs_mBtnLayout = layoutIn;
    }

    public String getHSTPBtnLayout() {
        return hs_tpBtnLayout;
    }

    public void setHSTPBtnLayout(String layoutIn) {
        hs_tpBtnLayout = layoutIn;
    }

    public String getHSTLBtnLayout() {
        return hs_tlBtnLayout;
    }

    public void setHSTLBtnLayout(String layoutIn) {
        hs_tlBtnLayout = layoutIn;
    }

    public String getHSBtnAlign() {
        return hs_btnAlign;
    }

    public void setHSBtnAlign(String alignIn) {
        hs_btnAlign = alignIn;
    }

    public boolean isHSBtnShadowOn() {
        return hs_btnShadow;
    }

    public void setHSBtnShadow(boolean scsIn) {
        hs_btnShadow = scsIn;
    }

    /**
     * A null value and an unparseable value both fall back to "#262930"; while the field keeps its
     * "#ffffff" default, this returns white.
     */
    public int getHSBkgColor() {
        int bkgColor;
        try {
            bkgColor = hs_bkgdColor != null ? Color.parseColor(hs_bkgdColor) :Color.parseColor("#262930");
        } catch (Exception e) {
            bkgColor = Color.parseColor("#262930");
        }
        return bkgColor;
    }

    public void setHSBkgColor(String colIn) {
        hs_bkgdColor = colIn;
    }

    /**
     * Copied into AppDetails.hsTitleColor by setCurrentProfile when non-empty; it must not be null
     * when that method runs.
     */
    public String getHSTxtColor() {
        return hs_txtColor;
    }

    public void setHSTxtColor(String colIn) {
        hs_txtColor = colIn;
    }

    public String getHSDateAdded() {
        return hs_dateAdded;
    }

    public void setHSDateAdded(String dateIn) {
        hs_dateAdded = dateIn;
    }

    public String getHSUpdated() {
        return hs_dateUpdated;
    }

    public void setHSUpdated(String dateIn) {
        hs_dateUpdated = dateIn;
    }

    public String getHSLSImgURL() {
        return hs_ls_imgURL;
    }

    public void setHSLSImgURL(String urlIn) {
        hs_ls_imgURL = urlIn;
    }

    public String getHSLSImgLCL() {
        return hs_ls_imgLCL;
    }

    public void setHSLSImgLCL(String urlIn) {
        hs_ls_imgLCL = urlIn;
    }

    public String getHSLSOrigFileName() {
        return hs_ls_origFileName;
    }

    public void setHSLSOrigFileName(String nameIn) {
        hs_ls_origFileName = nameIn;
    }

    public String getHSLSImgDateAdded() {
        return hs_ls_imgDateAdded;
    }

    public void setHSLSImgDateAdded(String dateIn) {
        hs_ls_imgDateAdded = dateIn;
    }

    public String getHSLSImgUpdated() {
        return hs_ls_imgDateUpdated;
    }

    public void setHSLSImgUpdated(String dateIn) {
        hs_ls_imgDateUpdated = dateIn;
    }

    public String getHSPTImgURL() {
        return hs_pt_imgURL;
    }

    public void setHSPTImgURL(String urlIn) {
        hs_pt_imgURL = urlIn;
    }

    public String getHSPTImgLCL() {
        return hs_pt_imgLCL;
    }

    public void setHSPTImgLCL(String urlIn) {
        hs_pt_imgLCL = urlIn;
    }

    public String getHSPTOrigFileName() {
        return hs_pt_origFileName;
    }

    /**
     * Delegates to setHs_pt_origFileName, so both setters write the same field, and both
     * getHSPTOrigFileName and getHs_pt_origFileName read it.
     */
    public void setHSPTOrigFileName(String nameIn) {
        this.setHs_pt_origFileName(nameIn);
    }

    public String getHSPTImgDateAdded() {
        return hs_pt_imgDateAdded;
    }

    public void setHSPTImgDateAdded(String dateIn) {
        hs_pt_imgDateAdded = dateIn;
    }

    public String getHSPTImgUpdated() {
        return hs_pt_imgDateUpdated;
    }

    public void setHSPTImgUpdated(String dateIn) {
        hs_pt_imgDateUpdated = dateIn;
    }

    /**
     * Any exception from parsing, including one caused by a null value, falls through to the
     * "#262930" fallback.
     */
    public int getMVBkgdCol() {
        int bkgd;
        try {
            bkgd = Color.parseColor(mv_bkgdColor);
        } catch (Exception e) {
            bkgd = Color.parseColor("#262930");
        }
        return bkgd;
    }

    public void setMVBkgdCol(String colIn) {
        mv_bkgdColor = colIn;
    }

    public String getMVBrdrCol() {
        return mv_borderColor;
    }

    public void setMVBrdrCol(String colIn) {
        mv_borderColor = colIn;
    }

    /**
     * An unparseable header colour falls back to white, while the title and date getters below
     * fall back to black.
     */
    public int getMVHdrCol() {
        int hdrColor;
        try {
            hdrColor = Color.parseColor(mv_headerColor);
        } catch (Exception e) {
            hdrColor = Color.WHITE;
        }
        return hdrColor;
    }

    public void setMVHdrCol(String colIn) {
        mv_headerColor = colIn;
    }

    public int getMVTitleCol() {
        int titleColor;
        try {
            titleColor = Color.parseColor(mv_titleColor);
        } catch (Exception e) {
            titleColor = Color.BLACK;
        }
        return titleColor;
    }

    public void setMVTitleCol(String colIn) {
        mv_titleColor = colIn;
    }

    public int getMVDateCol() {
        int dateColor;
        try {
            dateColor = Color.parseColor(mv_dateColor);
        } catch (Exception e) {
            dateColor = Color.BLACK;
        }
        return dateColor;
    }

    public void setMVDateCol(String colIn) {
        mv_dateColor = colIn;
    }

    public String getMVDateAdded() {
        return mv_dateAdded;
    }

    public void setMVDateAdded(String dateIn) {
        mv_dateAdded = dateIn;
    }

    public String getMVDateUpdated() {
        return mv_dateUpdated;
    }

    public void setMVDateUpdated(String dateIn) {
        mv_dateUpdated = dateIn;
    }

    public String getMVImgURL() {
        return mv_imgURL;
    }

    public void setMVImgURL(String imgIn) {
        mv_imgURL = imgIn;
    }

    public String getMVImgLCL() {
        return mv_imgLCL;
    }

    public void setMVImgLCL(String imgIn) {
        mv_imgLCL = imgIn;
    }

    public String getMVOrigFileName() {
        return mv_origFilename;
    }

    public void setMVOrigFileName(String nameIn) {
        mv_origFilename = nameIn;
    }

    public String getMVImgDateAdded() {
        return mv_imgDateAdded;
    }

    public void setMVImgDateAdded(String dateIn) {
        mv_imgDateAdded = dateIn;
    }

    public String getMVImgUpdated() {
        return mv_imgDateUpdated;
    }

    public void setMVImgUpdated(String dateIn) {
        mv_imgDateUpdated = dateIn;
    }

    /**
     * Unlike the parsed colour getters, these colours are returned as stored strings.
     */
    public String getAVBrdrCol() {
        return av_borderColor;
    }

    public void setAVBrdrCol(String colIn) {
        av_borderColor = colIn;
    }

    public String getAVBKImgURL() {
        return avBk_imgURL;
    }

    public void setAVBKImgURL(String urlIn) {
        avBk_imgURL = urlIn;
    }

    public String getAVBKImgLCL() {
        return avBk_imgLCL;
    }

    public void setAVBKImgLCL(String urlIn) {
        avBk_imgLCL = urlIn;
    }

    public String getAVBkOrigFileName() {
        return avBk_origFilename;
    }

    public void setAVBkOrigFileName(String nameIn) {
        avBk_origFilename = nameIn;
    }

    public String getAVBkDateAdded() {
        return avBk_dateAdded;
    }

    public void setAVBkDateAdded(String dateIn) {
        avBk_dateAdded = dateIn;
    }

    public String getAVBkDateUpdated() {
        return avBk_dateUpdated;
    }

    public void setAVBkDateUpdated(String dateIn) {
        avBk_dateUpdated = dateIn;
    }

    public String getAVTitleCol() {
        return av_titleColor;
    }

    public void setAVTitleCol(String colIn) {
        av_titleColor = colIn;
    }

    public String getAVBodyCol() {
        return av_bodyColor;
    }

    public void setAVBodyCol(String colIn) {
        av_bodyColor = colIn;
    }

    public String getAVDateAdded() {
        return av_dateAdded;
    }

    public void setAVDateAdded(String dateIn) {
        av_dateAdded = dateIn;
    }

    public String getAVUpdated() {
        return av_dateUpdated;
    }

    public void setAVUpdated(String dateIn) {
        av_dateUpdated = dateIn;
    }

    /**
     * The icon string is stored and returned as given; nothing in this class interprets it.
     */
    public String getAVBackIcon() {
        return av_backIcon;
    }

    public void setAVBackIcon(String iconIn) {
        av_backIcon = iconIn;
    }

    public String getRMImgURL() {
        return av_rmImgURL;
    }

    public void setRMImgURL(String urlIn) {
        av_rmImgURL = urlIn;
    }

    public String getRMImgLCL() {
        return av_rmImgLCL;
    }

    public void setRMImgLCL(String urlIn) {
        av_rmImgLCL = urlIn;
    }

    public String getRMOrigFilename() {
        return av_rmOrigFilename;
    }

    public void setRMOrigFilename(String nameIn) {
        av_rmOrigFilename = nameIn;
    }

    public String getRMDateAdded() {
        return av_rmDateAdded;
    }

    public void setRMDateAdded(String dateIn) {
        av_rmDateAdded = dateIn;
    }

    public String getRMUpdated() {
        return av_rmDateUpdated;
    }

    public void setRMUpdated(String dateIn) {
        av_rmDateUpdated = dateIn;
    }

    /**
     * This is the hub identifier that setCurrentProfile passes to AppDetails.setHub.
     */
    public String getHubId() {
        return hubId;
    }

    public void setHubId(String hubIdIn) {
        hubId = hubIdIn;
    }

    public void addToAppNames(String nameIn) {
        appNames.add(nameIn);
    }

    /**
     * Backed by an ArrayList, so an index outside 0 to getNameCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public String getNameAt(int in) {
        return appNames.get(in);
    }

    public int getNameCount() {
        return appNames.size();
    }


    public boolean isPreview() {
        return preview;
    }

    /**
     * Only stores the flag; no other method here reads it.
     */
    public void enablePreview(boolean prv) {
        preview = prv;
    }

    /**
     * Overwrites slot i of the shared AppDetails.designProfiles, so the change is seen by later
     * getProfile calls and by anything else using that collection.
     */
    public void backupProfile(int i, DesignProfile d) {
        AppDetails.designProfiles.set(i, d);
    }

    /**
     * Stored for hideHSEnabled to return; nothing else in this class reads it.
     */
    public void setHideHS(boolean hide) {
        hideHS = hide;
    }

    public boolean hideHSEnabled() {
        return hideHS;
    }

    public String getHs_pt_origFileName() {
        return hs_pt_origFileName;
    }

    /**
     * Shared with setHSPTOrigFileName, which calls this setter.
     */
    public void setHs_pt_origFileName(String hs_pt_origFileName) {
        this.hs_pt_origFileName = hs_pt_origFileName;
    }

}
