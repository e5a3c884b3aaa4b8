/*
 * Turns a list of hub categories into grid cells, each showing a title and either an HTML icon
 * drawn in a WebView or a capital-letter fallback. getView inflates a cell once, keeps its child
 * views in a ViewHolder stored as the view's tag, and rebinds only when a recycled cell's position
 * or category has changed. loadIcons chooses between the WebView and the letter by icon type and
 * by whether any icon HTML is present. Text colours come from static AppDetails fields.
 */
package com.evrelio.familyfictionmagazine.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrelio.familyfictionmagazine.R;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.evrelio.familyfictionmagazine.hubs.HubsCategory;
import com.evrelio.familyfictionmagazine.hubs.HubsCategoryInterface;

import java.util.ArrayList;
import java.util.Locale;

public class HomeScreenAdapter extends ArrayAdapter<HubsCategory> {
    Resources resources;
    ArrayList<HubsCategory> cat;
    Context context;
    public HomeScreenAdapter (Context context, ArrayList<HubsCategory> cat) {
        // getView is overridden and never calls the base version, so it inflates its own cell
        // layout.
        super(context, R.id.pager_grid_view, cat);
          this.cat = cat;
        this.context = context;
    }
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HubsCategory category = cat.get(position);
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(
                    R.layout.baseview_hubs_pager_grid_cell, parent, false);
            holder = new ViewHolder();
            // A new holder starts at -1, so the rebind block below always runs for a fresh view
            // and sets its tag before any later recycling reads it.
            holder.position = -1;
            holder.cellIcon = (IconView) convertView
                    .findViewById(R.id.homescreen_cell_image);
            // Below API 19 the icon WebView is switched to a software layer.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                holder.cellIcon.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            // Transparent WebView background
            holder.cellIcon.setBackgroundColor(Color.TRANSPARENT);

            holder.cellTitle = (TextView) convertView
                    .findViewById(R.id.homescreen_cell_title);
            holder.letterItem=(TextView)convertView.findViewById(R.id.letterIcon);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled view is rebound only when it shows a different position or category, so an
        // unchanged cell does not reload its WebView icon.
        if (holder.position != position || holder.category != category) {
            holder.position = position;
            holder.category = category;

            String categoryTitle = category.getTitle().toString();

            try {
                // Any exception while loading the icon is only logged, so the title and colours
                // below are still bound.
                loadIcons(category.iconType(), category.getLargeIcon(), holder, category,categoryTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(holder.letterItem!=null) {
                holder.letterItem.setTextColor(AppDetails.sidepanelTextColor);
            }
// A missing or unparsable colour string falls back to white instead of failing the bind.
if(AppDetails.hsTitleColor!=null) {
    try {
        holder.cellTitle.setTextColor(Color.parseColor(AppDetails.hsTitleColor));
    } catch (Exception e) {
        holder.cellTitle.setTextColor(Color.parseColor("#ffffff"));
    }
}
else{
    holder.cellTitle.setTextColor(Color.parseColor("#ffffff"));

}

            holder.cellTitle.setText(category.getTitle());
            holder.position = position;

            // The tag is only set inside this rebind block, which the -1 start position guarantees
            // runs at least once per inflated view.
            convertView.setTag(holder); // Tag the view for future reference
        }

        return convertView;
    }
    @Override
    public int getCount() {
        // A null list reports zero cells instead of throwing.
        return cat == null ? 0 : cat.size();
    }

    /**
     * Caches the cell's child views and the position and category they were last bound to.
     */
    private static class ViewHolder {
        public WebView cellIcon;
        public TextView cellTitle;
        public int position;
        public HubsCategory category;
        public TextView letterItem;
    }

    public void loadIcons(HubsCategoryInterface.IconType iconType, String html,
                          ViewHolder holderIn, HubsCategory categoryIn, String categoryTitleIn) {
        String mime = "text/html";
        String encoding = "utf-8";

        ViewHolder holder = holderIn;

        if (iconType == HubsCategoryInterface.IconType.SVG || iconType == HubsCategoryInterface.IconType.IMAGE) {
            // Null or empty HTML drops to the letter fallback even for SVG or IMAGE icons.
            if(html != null && !html.equalsIgnoreCase("")){

                // The asset base URL lets relative references in the icon HTML resolve to files
                // under the app's assets folder.
                holder.cellIcon.loadDataWithBaseURL("file:///android_asset/", html, mime,
                        encoding, null);
                holder.cellIcon.setClickable(false);
                // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
                holder.letterItem.setVisibility(View.INVISIBLE);
                holder.cellIcon.setVisibility(View.VISIBLE);
            }else{
                holder.letterItem.setText(categoryIn.getCapitalLetter().toUpperCase(Locale.getDefault()));
                holder.cellIcon.setVisibility(View.INVISIBLE);
                holder.letterItem.setVisibility(View.VISIBLE);
            }


        } else {

            // Every icon type other than SVG or IMAGE always shows the category's capital letter,
            // upper-cased in the device locale.
            holder.letterItem.setText(categoryIn.getCapitalLetter().toUpperCase(Locale.getDefault()));

            holder.cellIcon.setVisibility(View.INVISIBLE);
            holder.letterItem.setVisibility(View.VISIBLE);

        }

    }

}
