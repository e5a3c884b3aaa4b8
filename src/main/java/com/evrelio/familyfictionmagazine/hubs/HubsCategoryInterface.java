/*
 * Contract for a side-panel entry; IMAGE and SVG show the small-icon markup, LETTER shows the
 * capital letter.
 */
package com.evrelio.familyfictionmagazine.hubs;

public interface HubsCategoryInterface {
	String getCategoryID();
	String getCapitalLetter();
	
	String getTitle();
	String getType();
	int getColor();
	long numToLoad(); 
	
	public enum IconType {
		IMAGE,
		SVG,
		LETTER ;
};
IconType iconType();
String getSmallIcon();
String getLargeIcon();
}
