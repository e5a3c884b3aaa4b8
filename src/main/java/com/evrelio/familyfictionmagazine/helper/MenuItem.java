/*
 * Plain holder of menu-entry fields; strings default to empty and color to a framework color
 * resource id.
 */
package com.evrelio.familyfictionmagazine.helper;

public class MenuItem {

	public String id = "";
	public String name = "";
	public String url = "";
	public String background = "";
	public int color = android.R.color.background_light;
	public String imagename = "";
	
}
