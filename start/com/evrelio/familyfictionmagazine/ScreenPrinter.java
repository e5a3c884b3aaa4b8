package com.evrelio.familyfictionmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowWebView;

/**
 * Writes the shown views of a window as an indented tree, one view a line: class, #id name, "text".
 * Containers with neither id nor text are left out; their children take their place.
 */
public final class ScreenPrinter {

    private ScreenPrinter() {
    }

    public static String tree(View root) {
        StringBuilder out = new StringBuilder();
        walk(root, 1, out);
        return out.toString();
    }

    /** The first shown view under root whose id name, text or content description is name. */
    public static View find(View root, String name) {
        if (!shown(root)) {
            return null;
        }
        if (name.equals(idName(root)) || name.equalsIgnoreCase(text(root))) {
            return root;
        }
        if (root instanceof ViewGroup group && !(root instanceof WebView)) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shown: visible, not clipped away (a pager's other pages) and not under views drawn later. */
    public static boolean shown(View v) {
        if (v instanceof WebView && v.getParent() instanceof View parent) {
            // Robolectric lays WebViews out at 0x0: the parent tells whether one is in view.
            return v.isShown() && shown(parent);
        }
        Rect r = new Rect();
        if (!v.isShown() || !v.getGlobalVisibleRect(r)) {
            return false;
        }
        for (View x = v; x.getParent() instanceof ViewGroup g; x = g) {
            for (int i = g.indexOfChild(x) + 1; i < g.getChildCount(); i++) {
                if (hides(g.getChildAt(i), r)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether over, or a view inside it, paints a background over all of r. */
    private static boolean hides(View over, Rect r) {
        Rect o = new Rect();
        if (!over.isShown() || !over.getGlobalVisibleRect(o) || !o.intersect(r)) {
            return false;
        }
        if (over.getBackground() != null && o.equals(r)) {
            return true;
        }
        if (over instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hides(g.getChildAt(i), r)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The id name, or null for no id or one of the framework's. */
    public static String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0x01) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Text, hint or content description, on one line and cut short; null if none. */
    public static String text(View v) {
        CharSequence s = v.getContentDescription();
        if (v instanceof TextView tv) {
            s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
        }
        if (s == null || s.toString().isBlank()) {
            return null;
        }
        String line = s.toString().replaceAll("\\s+", " ").trim();
        return line.length() > 80 ? line.substring(0, 77) + "..." : line;
    }

    private static void walk(View v, int depth, StringBuilder out) {
        if (!shown(v)) {
            return;
        }
        String id = idName(v);
        String text = text(v);
        boolean group = v instanceof ViewGroup && !(v instanceof WebView);
        boolean listed = id != null || text != null || v instanceof AdapterView
                || !group && v.getClass() != View.class;
        if (listed) {
            out.append("  ".repeat(depth)).append(className(v));
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null) {
                out.append(" \"").append(text).append('"');
            }
            if (v instanceof CompoundButton b) {
                out.append(b.isChecked() ? " [x]" : " [ ]");
            }
            if (v instanceof WebView w) {
                out.append(webContent(w));
            }
            out.append('\n');
        }
        if (group) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), listed ? depth + 1 : depth, out);
            }
        }
    }

    private static String className(View v) {
        Class<?> c = v.getClass();
        while (c.getSimpleName().isEmpty()) {
            c = c.getSuperclass();
        }
        return c.getSimpleName();
    }

    /** What the WebView was last given: its URL or the start of its HTML. */
    private static String webContent(WebView w) {
        ShadowWebView s = shadowOf(w);
        StringBuilder out = new StringBuilder();
        if (s.getLastLoadedUrl() != null) {
            out.append(" url=").append(s.getLastLoadedUrl());
        }
        String html = s.getLastLoadDataWithBaseURL() != null ? s.getLastLoadDataWithBaseURL().data
                : s.getLastLoadData() != null ? s.getLastLoadData().data : null;
        if (html != null) {
            // the start of what it shows: its text (no head, scripts, styles, tags), else its first image
            html = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", " ");
            String text = html.replaceAll("<[^>]*>", " ").trim();
            Matcher image = Pattern.compile("(?i)src=['\"]([^'\"]*)").matcher(html);
            text = !text.isEmpty() ? text : image.find() ? "image " + image.group(1) : html;
            text = text.replaceAll("\\s+", " ").trim();
            out.append(" html \"").append(text, 0, Math.min(text.length(), 100)).append('"');
        }
        return out.toString();
    }
}
