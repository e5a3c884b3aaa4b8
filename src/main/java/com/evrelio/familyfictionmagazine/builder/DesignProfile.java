package com.evrelio.familyfictionmagazine.builder;

import java.io.Serializable;

/**
 * One stored design profile, filled field by field by PreviewManager from the profile JSON and
 * read back by PreviewManager.updateToProfile and AppForm. Stored previews are saved with Java
 * serialization, so the class is Serializable.
 */
public class DesignProfile implements Serializable {

    /**
     * Kept fixed so saved previews still read back after this class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    // Strings start as "" because updateToProfile calls toString on each of them, and a section
    // the JSON leaves out never sets its fields.

    // Where the profile came from: the profile JSON URL and the preview code it was loaded with.
    public String origURL = "";
    public String uniqueID = "";

    // APP
    public String p_appName = "";
    public String p_appDescription = "";
    public String p_appHubId = "";
    public String p_hubAppKey = "";
    public String p_endDate = "";
    public int p_daysRemaining;
    public int p_hoursRemaining;
    public int p_minutesRemaining;
    public String p_added = "";
    public String p_updated = "";

    // SPLASH SCREEN
    public String ss_alignment = "";
    public String ss_tagLine = "";
    public String ss_txtColor = "";
    public String ss_backgroundColor = "";
    public String ss_dateAdded = "";
    public String ss_dateUpdated = "";
    public String ss_imgURL = "";
    public String ss_imgLCL = "";

    // SIDE PANEL
    public String sp_txtColour = "";
    public String sp_bkgdColour = "";
    public String sp_dividerColour = "";
    public String sp_dateAdded = "";
    public String sp_dateUpdated = "";
    public double spBkg_opacity;
    public String spBkg_origFilename = "";
    public String spBkg_dateAdded = "";
    public String spBkg_dateUpdated = "";
    public String spBkg_imgURL = "";
    public String spBkg_imgLCL = "";

    // SIDE PANEL ICON X
    public String spX_origFilename = "";
    public String spX_dateAdded = "";
    public String spX_dateUpdated = "";
    public String spX_imgURL = "";
    public String spX_imgLCL = "";

    // SIDE PANEL ICON MINIMISE
    public String spMn_origFilename = "";
    public String spMn_dateAdded = "";
    public String spMn_dateUpdated = "";
    public String spMn_imgURL = "";
    public String spMn_imgLCL = "";

    // SIDE PANEL ICON HOME
    public String spH_origFilename = "";
    public String spH_dateAdded = "";
    public String spH_dateUpdated = "";
    public String spH_imgURL = "";
    public String spH_imgLCL = "";

    // EXTERNAL WEBVIEW
    public String ew_preloader = "";
    public String ew_txtColor = "";
    public String ew_bannerColor = "";
    public String ew_dividerColor = "";
    public String ew_dateAdded = "";
    public String ew_dateUpdated = "";
    public String ewBk_origFilename = "";
    public String ewBk_dateAdded = "";
    public String ewBk_dateUpdated = "";
    public String ewBk_imgURL = "";
    public String ewBk_imgLCL = "";
    public String ew_shOrigFilename = "";
    public String ew_shDateAdded = "";
    public String ew_shDateUpdated = "";
    public String ew_shImgURL = "";
    public String ew_shImgLCL = "";

    // HOME SCREEN
    public String hs_mBtnLayout = "";
    public String hs_tpBtnLayout = "";
    public String hs_tlBtnLayout = "";
    public int hs_btnPadding;
    public boolean hs_btnShadow;
    public String hs_btnAlign = "";
    public String hs_bkgdColor = "";
    public String hs_txtColor = "";
    public boolean hs_displayOnStart;
    public String hs_dateAdded = "";
    public String hs_dateUpdated = "";
    public String hs_ls_origFileName = "";
    public String hs_ls_imgDateAdded = "";
    public String hs_ls_imgDateUpdated = "";
    public String hs_ls_imgURL = "";
    public String hs_ls_imgLCL = "";
    public String hs_pt_origFileName = "";
    public String hs_pt_imgDateAdded = "";
    public String hs_pt_imgDateUpdated = "";
    public String hs_pt_imgURL = "";
    public String hs_pt_imgLCL = "";

    // MENU VIEW
    public String mv_bkgdColor = "";
    public String mv_borderColor = "";
    public String mv_headerColor = "";
    public String mv_titleColor = "";
    public String mv_dateColor = "";
    public String mv_dateAdded = "";
    public String mv_dateUpdated = "";
    public String mv_origFilename = "";
    public String mv_imgDateAdded = "";
    public String mv_imgDateUpdated = "";
    public String mv_imgURL = "";
    public String mv_imgLCL = "";

    // ARTICLE VIEW
    public String av_borderColor = "";
    public String av_titleColor = "";
    public String av_bodyColor = "";
    public String av_dateAdded = "";
    public String av_dateUpdated = "";
    public String avBk_origFilename = "";
    public String avBk_dateAdded = "";
    public String avBk_dateUpdated = "";
    public String avBk_imgURL = "";
    public String avBk_imgLCL = "";
    public String av_rmOrigFilename = "";
    public String av_rmDateAdded = "";
    public String av_rmDateUpdated = "";
    public String av_rmImgURL = "";
    public String av_rmImgLCL = "";
}
