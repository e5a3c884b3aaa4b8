package com.evrelio.familyfictionmagazine.tdi;

import android.graphics.Color;

import com.evrelio.familyfictionmagazine.helper.CustomComparator;
import com.evrelio.familyfictionmagazine.hubs.HubsCategoryInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A publication of a library and its issues. It is a section of the flipbook list and a row of
 * the side panel, which lists it as a HubsCategoryInterface.
 */
public class TdiPublication implements HubsCategoryInterface, Serializable {

    private static final long serialVersionUID = 6318520967410826853L;

    // Public properties
    public String title;
    public ArrayList<TdiIssue> issues;

    //Constructor
    public TdiPublication(String newTitle){
        title = newTitle;
        issues = new ArrayList<TdiIssue>();
    }

    /**
     * Keeps the issues newest first. A library refresh reads the same items again, so an issue
     * already held (same URL) is kept, with its download state, instead of being added twice.
     */
    public void addIssue(String issueTitle, Date date, String url, String publicationTitle, String color){
        TdiIssue issue = new TdiIssue(issueTitle, date, url, publicationTitle, color);
        for (TdiIssue held : issues) {
            if(held.url.equalsIgnoreCase(issue.url)){
                return;
            }
        }

        CustomComparator comparator = new CustomComparator();
        int index = 0;
        // The new issue goes before the first one that is older than it.
        while(index < issues.size() && !comparator.compare(issues.get(index), issue)){
            index++;
        }
        issues.add(index, issue);
    }

    /**
     * Only issues that are downloading have views to update, which pauseDownloading needs.
     */
    public void pauseAllIssues(){
        for (TdiIssue issue : issues) {
            if(issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING){
                issue.pauseDownloading();
            }
        }
    }

    /**
     * A publication has no id of its own: the library tells publications apart by title.
     */
    @Override
    public String getCategoryID() {
        return title;
    }

    @Override
    public String getCapitalLetter() {
        return title.substring(0, 1);
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * The type of the home screen's Library tile, which opens the flipbook list.
     */
    @Override
    public String getType() {
        return "local_flipbook";
    }

    /**
     * Black, as the library gives its issues.
     */
    @Override
    public int getColor() {
        return Color.parseColor("#000000");
    }

    @Override
    public long numToLoad() {
        return issues.size();
    }

    /**
     * Publications have no icon, so the side panel shows the capital letter.
     */
    @Override
    public IconType iconType() {
        return IconType.LETTER;
    }

    @Override
    public String getSmallIcon() {
        return null;
    }

    @Override
    public String getLargeIcon() {
        return null;
    }
}
