package com.evrelio.familyfictionmagazine.content;

import java.util.ArrayList;

/**
 * Stand-in for the queue of the ad service, which is not rebuilt here. It holds no ads unless
 * something adds to ads, so the reader shows none (AppDetails.isAdEnabled stays off as well).
 */
public class AdQueue {

    private static AdQueue instance;

    final ArrayList<Ad> ads = new ArrayList<Ad>();

    /**
     * Articles the reader shows between two ads.
     */
    long showAfter = 3;

    public static synchronized AdQueue getInstance() {
        if (instance == null) {
            instance = new AdQueue();
        }
        return instance;
    }

    public long showAdAfterNArticles() {
        return showAfter;
    }

    public boolean hasAdsForSection(String section) {
        for (Ad ad : ads) {
            if (ad.getSection().equals(section)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ad returned goes to the back of the queue, so a section's ads take turns. Null when the
     * section has none.
     */
    public Ad getNextAdForSection(String section) {
        for (Ad ad : ads) {
            if (ad.getSection().equals(section)) {
                ads.remove(ad);
                ads.add(ad);
                return ad;
            }
        }
        return null;
    }
}
