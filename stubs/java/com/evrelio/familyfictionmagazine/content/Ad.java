package com.evrelio.familyfictionmagazine.content;

/**
 * Stand-in for an ad of the ad service, which is not rebuilt here: it holds what the article
 * reader shows between articles. Nothing makes ads yet.
 */
public class Ad {

    private final String section;
    private final String url;
    private final String sourceL;
    private final String sourceP;
    private final String headText;
    private final String skipText;
    private final String textColour;
    private final String background;
    private final long timeout;

    /**
     * sourceL and sourceP are the image URLs for landscape and portrait. The colours are strings
     * that Color.parseColor reads, and timeout is the number of seconds before the reader offers
     * to skip.
     */
    public Ad(String section, String url, String sourceL, String sourceP, String headText,
              String skipText, String textColour, String background, long timeout) {
        this.section = section;
        this.url = url;
        this.sourceL = sourceL;
        this.sourceP = sourceP;
        this.headText = headText;
        this.skipText = skipText;
        this.textColour = textColour;
        this.background = background;
        this.timeout = timeout;
    }

    /**
     * The title of the section the ad is shown in.
     */
    public String getSection() {
        return section;
    }

    public String getUrl() {
        return url;
    }

    public String getSourceL() {
        return sourceL;
    }

    public String getSourceP() {
        return sourceP;
    }

    public String getHeadText() {
        return headText;
    }

    public String getSkipText() {
        return skipText;
    }

    public String getTextColour() {
        return textColour;
    }

    public String getBackground() {
        return background;
    }

    public long getTimeout() {
        return timeout;
    }
}
