package com.evrelio.familyfictionmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import com.evrelio.familyfictionmagazine.content.AppDetails;
import com.google.android.gms.analytics.Tracker;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import stubs.StandIns;

/**
 * Plays user actions on the app under Robolectric, one script line at a time. Activities of the app
 * are followed as they start and finish; what goes to other apps is printed.
 */
public class AppPlayer {

    /** How far a wait lets the clock run for delayed work (splash screens, timers). */
    private static final long WAIT_MS = 10_000;
    /** Long enough for a list's click and a drawer's slide after a tap. */
    private static final Duration TAP = Duration.ofMillis(1000);

    private final PrintStream out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final PausedExecutorService background = new PausedExecutorService();
    private final StringBuilder sent = new StringBuilder();
    private int toastsSeen;
    private int eventsSeen;
    private int hitsSeen;
    private NetworkInfo network;

    public AppPlayer(PrintStream out) {
        this.out = out;
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public void launch(Intent intent) throws Exception {
        open(intent);
        settle();
    }

    /** Plays one script line; false once the app has closed. */
    public boolean play(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "tap" -> tap(view(arg, false));
                case "swipe" -> swipe(arg);
                case "link" -> link(arg);
                case "hold" -> tap(view(arg, false), Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
                case "dialog" -> tap(view(arg, true));
                case "type" -> type(arg);
                case "back" -> back();
                case "away" -> stack.peek().pause().stop().restart().resume();
                case "rotate" -> rotate();
                case "restart" -> restart();
                case "wait" -> waitIdle();
                case "screen" -> screen();
                case "shot" -> shot(arg);
                case "offline" -> network(false);
                case "online" -> network(true);
                default -> throw new ScriptError("unknown action: " + words[0]);
            }
        } catch (ScriptError e) {
            out.println("? " + e.getMessage());
        }
        settle();
        if (stack.isEmpty()) {
            out.println("(the app has closed)");
        }
        return !stack.isEmpty();
    }

    /** Runs the main looper and the background work (AsyncTasks, volley, IntentServices) until idle. */
    public void waitIdle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + WAIT_MS;
        for (int round = 0; round < 10_000; round++) {
            boolean ran = background.runAll() > 0 | runServices();
            main.idle();
            frame();
            follow();
            if (ran || !main.isIdle()) {
                continue;
            }
            if (volleyBusy()) {
                Thread.sleep(10);
                continue;
            }
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > until) {
                return;
            }
            main.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
        }
    }

    public void screen() {
        Activity a = current();
        boolean land = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        out.println("screen: " + a.getClass().getSimpleName() + (land ? " (landscape " : " (portrait ")
                + a.getWindow().getDecorView().getWidth() + "x" + a.getWindow().getDecorView().getHeight() + ")");
        out.print(ScreenPrinter.tree(a.getWindow().getDecorView()));
        Dialog d = dialog();
        if (d != null) {
            out.println("dialog:");
            out.print(ScreenPrinter.tree(d.getWindow().getDecorView()));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        out.print(sent);
        sent.setLength(0);
        for (; eventsSeen < StandIns.trackedEvents().size(); eventsSeen++) {
            out.println("tracked: " + StandIns.trackedEvents().get(eventsSeen));
        }
        for (; hitsSeen < Tracker.sentHits.size(); hitsSeen++) {
            out.println("analytics: " + Tracker.sentHits.get(hitsSeen));
        }
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The open dialog of the current activity, if any. */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper w) {
            c = w.getBaseContext();
        }
        return c == current() ? d : null;
    }

    /** A shown view by id name or text: in the open dialog if there is one, else in the activity. */
    private View view(String name, boolean inDialog) {
        Dialog d = dialog();
        if (d == null && inDialog) {
            throw new ScriptError("no dialog is open");
        }
        View v = ScreenPrinter.find((d != null ? d.getWindow() : current().getWindow()).getDecorView(), name);
        if (v == null) {
            throw new ScriptError("nothing shown is called " + name);
        }
        return v;
    }

    /** A finger's tap in the middle of the shown part of v; then the moment the tap takes to act. */
    private void tap(View v) {
        tap(v, Duration.ZERO);
    }

    /** A tap whose finger stays down for hold before it lifts: held long enough, a long tap. */
    private void tap(View v, Duration hold) {
        Rect shown = new Rect();
        v.getGlobalVisibleRect(shown);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, shown.exactCenterX(), shown.exactCenterY(), 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
            if (action == MotionEvent.ACTION_DOWN && !hold.isZero()) {
                shadowOf(Looper.getMainLooper()).idleFor(hold);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(TAP);
    }

    /** A finger's swipe across the middle of the screen, the way it says (left, right, up, down). */
    private void swipe(String way) {
        int dx = way.equals("left") ? -1 : way.equals("right") ? 1 : 0;
        int dy = way.equals("up") ? -1 : way.equals("down") ? 1 : 0;
        if (dx == dy) {
            throw new ScriptError("swipe left, right, up or down");
        }
        View root = current().getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = (i - 5) * 0.06f;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x * (1 + dx * f), y * (1 + dy * f), 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(TAP);
    }

    /** A tap on a link of a shown web page: the first whose address starts with start. */
    private void link(String start) {
        Matcher href = Pattern.compile("href=['\"](" + Pattern.quote(start) + "[^'\"]*)").matcher("");
        WebView w = page(current().getWindow().getDecorView(), href);
        if (w == null) {
            throw new ScriptError("no shown page links to " + start);
        }
        if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, href.group(1))) {
            w.loadUrl(href.group(1));
        }
    }

    private static WebView page(View v, Matcher href) {
        if (v instanceof WebView w && ScreenPrinter.shown(w) && shadowOf(w).getLastLoadDataWithBaseURL() != null
                && href.reset(shadowOf(w).getLastLoadDataWithBaseURL().data).find()) {
            return w;
        }
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            WebView found = page(g.getChildAt(i), href);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void type(String arg) {
        String[] words = arg.split("\\s+", 2);
        if (!(view(words[0], false) instanceof EditText field)) {
            throw new ScriptError(words[0] + " is not a text field");
        }
        field.requestFocus();
        field.setText(words.length > 1 ? words[1] : "");
    }

    private void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            current().onBackPressed();
        }
    }

    private void rotate() {
        boolean land = app().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        stack.forEach(AppPlayer::reconfigure);
    }

    /** Passes the new configuration on; an activity that does not handle it is made anew. */
    private static void reconfigure(ActivityController<? extends Activity> c) {
        Activity before = c.get();
        if (c.configurationChange().get() != before) {
            c.visible().windowFocusChanged(true);
        }
    }

    /** A picture of the screen. */
    private void shot(String file) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("shot: " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /** Draws the activity and its open dialog, dimmed behind it, on the canvas. */
    private void draw(Canvas canvas) {
        View decor = current().getWindow().getDecorView();
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View top = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
    }

    /**
     * Draws a frame, as the screen does: Robolectric does not draw by itself, and views that
     * animate by scrolling (sliding panes, drawers) move on only when drawn.
     */
    private void frame() {
        if (current() != null) {
            Picture picture = new Picture();
            View decor = current().getWindow().getDecorView();
            draw(picture.beginRecording(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight())));
            picture.endRecording();
        }
    }

    /** Runs what is due on the main looper, with the frames it leads to, and follows activities. */
    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            frame();
        }
        follow();
    }

    private void network(boolean on) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
    }

    /** Starts the app's own activities that were asked for, and drops the finished ones. */
    private void follow() throws Exception {
        while (true) {
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app().getPackageName())) {
                open(next);
            } else if (next != null) {
                sent.append("sent to another app: ").append(describe(next)).append('\n');
            } else if (!stack.isEmpty() && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                ActivityController<? extends Activity> below = stack.peek();
                if (below != null) {
                    below.restart().resume();
                }
            } else {
                return;
            }
        }
    }

    /**
     * A new start of the app: its activities close, what a new process would not hold in memory
     * (the profiles, the home screen and its hub, the start flags) is dropped, and the launcher
     * opens. What the app stored (preferences, files) stays.
     */
    private void restart() throws Exception {
        for (boolean top = true; !stack.isEmpty(); top = false) {
            ActivityController<? extends Activity> c = stack.pop();
            (top ? c.pause().stop() : c).destroy();
        }
        reset();
        open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The static state as a new process has it; stored prefs and files stay. */
    public static void reset() {
        AppDetails.baseViewController = null;
        AppDetails.evrelioController = null;
        AppDetails.sidePanelAdapter = null;
        AppDetails.designProfiles = new ArrayList<>();
        AppDetails.profileList = new ArrayList<>();
        AppDetails.noDesignProfiles = 0;
        AppDetails.setHub("", "");
        AppDetails.hubsController = null;
        AppDetails.homeScreenFragment = null;
        AppDetails.pagerAdatper = null;
        AppDetails.hubsArticleFragment = null;
        AppDetails.articleGridAdapter = null;
        AppDetails.hubsFragmentAdapter = null;
        AppDetails.evrelioGridAdapter = null;
        AppDetails.diskCache = null;
        AppDetails.startupSplash = true;
        AppDetails.loadedProdApp = false;
        AppDetails.resumingApp = false;
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    private boolean runServices() throws Exception {
        boolean ran = false;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ran = true) {
            Class<? extends IntentService> type = Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, i).create().handleIntent().destroy();
        }
        return ran;
    }

    /** Volley works on its own threads: busy while one of them runs or its queue holds requests. */
    private static boolean volleyBusy() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().startsWith("com.android.volley.") || !t.isAlive()) {
                continue;
            }
            if (t.getState() != Thread.State.WAITING) {
                return true;
            }
            for (Field f : t.getClass().getDeclaredFields()) {
                if (BlockingQueue.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    if (!((BlockingQueue<?>) f.get(t)).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()).replace("android.intent.action.", ""));
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append(' ').append(key.replace("android.intent.extra.", "")).append('=')
                        .append(value instanceof Intent inner ? "{" + describe(inner) + "}" : value);
            }
        }
        return s.toString();
    }

    private static class ScriptError extends RuntimeException {
        ScriptError(String message) {
            super(message);
        }
    }
}
