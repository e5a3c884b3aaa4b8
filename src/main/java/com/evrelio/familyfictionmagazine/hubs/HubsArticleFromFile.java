/*
 * Holds one hub article like HubsArticle, plus an encodedImage. The encodedImage is a copy of the
 * link text in which each quoted src value holding an http address to a .png or .jpg file is
 * downloaded and replaced with a base64 data URI. The constructor cleans the link and then runs
 * getImageToStore, so creating an instance performs network reads. The cleaned link is kept
 * separately in imageURL and is parsed into a URI on demand.
 */
package com.evrelio.familyfictionmagazine.hubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evrelio.familyfictionmagazine.content.AppDetails;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HubsArticleFromFile implements Serializable {

	private static final long serialVersionUID = -2127304932746923113L;
	
	
	public String title;
	private String date;
	public String summary;
	public String imageURL;
	private String encodedImage;
	public String article_id;
	public String categoryId;
	public String type;
	private int color;
	
	public String videoId;
	public String contentType;
	public String optionUrl;
	public String username;

	public HubsArticleFromFile(String t, String d, String click_link,
			String a_id, int c, String s, String tp) {

		title = t;
		date = d;
		summary = s;

		String imageToStore = click_link;
		if (click_link != null && !click_link.contains("null")) {

			if (imageToStore.contains("?w=")) {

				int pos = imageToStore.indexOf("?w=");
				imageToStore = imageToStore.substring(0, pos);

			}

			if (imageToStore.contains(" ")) {
				imageToStore = imageToStore.replace(" ", "%20");
			}
			imageURL = imageToStore;

		}

		// Runs even when the link was skipped above, so a link containing null is scanned
		// unmodified; a null link gives a null encodedImage.
		encodedImage = getImageToStore(imageToStore);

		article_id = a_id;
		color = c;
		type = tp;
	}

	private String getImageToStore(String urlIn) {
		String output = urlIn;
		if (output == null) {
			return null;
		}

		// Captures the value after src= between quotes, e.g. src = 'img/a.png' yields img/a.png;
		// the value stops at the first quote of either kind.
		Pattern pattern = Pattern.compile(
				"src\\s*=\\s*['\"]([^'\"]+)['\"]",
				Pattern.CASE_INSENSITIVE);

		ArrayList<String> allMatches = new ArrayList<String>();
		Matcher matcher = pattern.matcher(output);

		// Collects every match first, so the text can be edited while looping over the list
		// instead of the live matcher.
		while (matcher.find()) {
			allMatches.add(matcher.group(1));
		}

		for (String imgSrc : allMatches) {
			String newUrl = null;

			// Only values containing http are fetched; relative paths are left as they are.
			if (imgSrc.contains("http")) { // if dealing with a url

				// remove all but the url
				imgSrc = imgSrc.replace("src=", "");
				imgSrc = imgSrc.replace("\"", "");
				imgSrc = imgSrc.replace("'", "");
				imgSrc = imgSrc.replace(">", "");
				imgSrc = imgSrc.replace("<", "");

				newUrl = imgSrc;
				// This is a substring test, so .png or .jpg anywhere in the value qualifies, and
				// .png wins when both appear.
				if (newUrl.contains(".png") || newUrl.contains(".jpg")) {
					Log.e("Image Cacher", "Found URL" + newUrl);
					// need to open a URL connection to read an image

					try {
						// Any failure while opening, reading or encoding the image is caught below
						// and leaves that src value unchanged.
						URL url = new URL(newUrl);
						URLConnection connection = url.openConnection();
						InputStream inputStream = connection.getInputStream();
						Bitmap bmp = BitmapFactory.decodeStream(inputStream);

						if (newUrl.contains(".png")) { // if png use png method

							String encoded = AppDetails.encodeTobase64PNG(bmp);

							newUrl = "data:image/png;base64," + encoded;

						} else { // if not assume it is a jpg
							String encoded = AppDetails.encodeTobase64JPEG(bmp);

							newUrl = "data:image/jpeg;base64," + encoded;

						}

						// Replaces every occurrence of that src value in the text, so repeated
						// references all get the same data URI.
						output = output.replace(imgSrc, newUrl);

					} catch (Exception e) {

					}
				}
			}
		}

		return output;
	}

	public String toString() {

		return "Hubs Article:: " + title + ", " + article_id + ", " + date
				+ ", " + color + ", " + imageURL  + ", "
				+ encodedImage + ", " + summary;
	}

	public URI getImageURI() {

		URI imgURI = null;
		if (imageURL != null && !imageURL.equalsIgnoreCase("null")) {
			try {
				imgURI = new URI(imageURL);
			} catch (URISyntaxException e) {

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

	public String getEncodedImage() {
		return encodedImage;
	}

	public String getSummary() {
		return summary;
	}

	public String getArticleID() {

		return article_id;
	}

	/**
	 * Throws NumberFormatException when article_id is null or not a decimal integer.
	 */
	public int getIntegerID() {
		return Integer.parseInt(article_id);
	}

	public String getCatID() {

		return categoryId;
	}

}
