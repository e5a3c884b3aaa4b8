/*
 * Serializable value object for one hub article, holding a cleaned image link together with its
 * title, date, summary, ids, color and type. The constructor strips any width query starting at
 * ?w= and encodes spaces, and getImageURI parses the link only when asked.
 */
package com.evrelio.familyfictionmagazine.hubs;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class HubsArticle  implements Serializable {

	private static final long serialVersionUID = 1140637499408311884L;
	public String title;
	private String date;
	public String summary;
	public String imageURL;
	public String article_id;
	public String categoryId;
	public String type;
	private int color;
	public String videoId;
	public String contentType;
	public String optionUrl;
	public String username;
	public String offlineHtml;
	
	public String cacheImg;

	
	public HubsArticle(String t, String d, String click_link, 
		String a_id, int c, String s, String tp) {
		
		title = t;
		date = d;
		summary = s;
		// A link that contains null anywhere is ignored, leaving imageURL null; e.g. img/a
		// b.jpg?w=300 is stored as img/a%20b.jpg.
		if (click_link != null && !click_link.contains("null")) {
			String imageToStore = click_link;
			
			if (imageToStore.contains("?w=")) {
				
				int pos = imageToStore.indexOf("?w=");
				imageToStore = imageToStore.substring(0, pos);
			}
			if (imageToStore.contains(" ")) {
				imageToStore = imageToStore.replace(" ", "%20");
			}
			imageURL = imageToStore;
		}

		article_id = a_id;
		color = c;
		type = tp;
		cacheImg = "";
	}
	
	public String toString() {
		
		return "Hubs Article:: " + title + ", " + article_id + ", " + date + ", " + color + ", " + imageURL +   ", " + summary;
	}
		
	/**
	 * Returns null when there is no link, when the link is the text null in any case, or when it
	 * fails URI parsing.
	 */
	public URI getImageURI() {
		
		URI imgURI = null;
		if (imageURL != null && !imageURL.equalsIgnoreCase("null")) {
			try {
				imgURI = new URI(imageURL);
			}
			catch (URISyntaxException e) {

			}
		}
		return imgURI;
	}
	public int getColor() {
		return color;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getSummary() {
		return summary;
	}

	public String getID() {
		
		return article_id;
	}
	
	/**
	 * Throws NumberFormatException when article_id is null or not a decimal integer.
	 */
	public int getIntegerID() {
		return Integer.parseInt(article_id);
	}
	
	public String getArticleID() {
		
		return article_id;
	}
	
    public String getCatID() {
		
		return categoryId;
	}
  
}
