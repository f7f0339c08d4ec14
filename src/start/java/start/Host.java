package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import hospital.StandInServer;

/**
 * The host's part of a run: the stand-in server, the app's data folder and the keystore provider
 * that a device gives; then the app's activities, started as the app asks for them, with a back
 * stack, results handed back, and a text dump of what is shown.
 */
public class Host {

    public static final String PACKAGE = "tw.org.zalbeto.app.android.netreg";

    private static StandInServer server;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** The threads that ran before the app: the JVM's, the runner's and the server's. */
    private static final Set<Thread> baseline = new HashSet<>();
    /** Per WebView, the last URL and data load told finished, and what it shows. */
    private final Map<WebView, List<Object>> loadedPages = new WeakHashMap<>();
    private final Map<WebView, String> shownPages = new WeakHashMap<>();
    private int toasts;
    private int notifications;
    private final PrintStream out;

    /** A fresh install: the app's data folder starts empty. */
    public Host(PrintStream out) {
        this.out = out;
        delete(new File("/data/data/" + PACKAGE));
        prepare();
    }

    public static StandInServer server() {
        return server;
    }

    /** Starts the stand-in server once per JVM and points the app's service setting at it. */
    public static synchronized String prepare() {
        if (server == null) {
            server = StandInServer.start(0);
            baseline.addAll(Thread.getAllStackTraces().keySet());
            System.setProperty("netreg.service", server.origin());
            // As on a device, URL.getContent() of an image gives its stream.
            try {
                URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                    @Override
                    public Object getContent(URLConnection c) throws IOException {
                        return c.getInputStream();
                    }
                });
            } catch (Error alreadySet) {
                // set by an earlier sandbox of this JVM
            }
        }
        new File("/data/data/" + PACKAGE + "/database").mkdirs();
        keystore.AndroidKeyStoreProvider.install();
        return server.origin();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setComponent(new ComponentName(PACKAGE, info.activityInfo.name));
        return start(main, -1);
    }

    /** Starts one activity as if another had asked for it, then settles. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                top().pause().stop();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return current();
    }

    public ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /**
     * Runs the main looper and waits for the app's worker threads until nothing is left to do;
     * then starts what the app asked to start and closes what it finished.
     */
    public void settle() {
        long until = SystemClock.uptimeMillis() + 5000;
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (workersBusy()) {
                sleep();
                continue;
            }
            if (followStarted() || closeFinished() || finishPageLoads()) {
                continue;
            }
            // Delayed work (a splash, an animation) runs on, up to five seconds of the app's clock.
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > until) {
                return;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private boolean workersBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.isAlive() || t.isDaemon() || baseline.contains(t) || t == Thread.currentThread()) {
                continue;
            }
            // A plain worker thread runs until its job is done (unless it only sleeps); a pool
            // thread only while it works.
            Thread.State state = t.getState();
            if ((t.getName().startsWith("Thread-") && state != Thread.State.TIMED_WAITING)
                    || state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts what the app asked to start, oldest first, so the newest ends on top. */
    private boolean followStarted() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        Map<Intent, Integer> forResult = new IdentityHashMap<>();
        Activity activity = current();
        if (activity != null) {
            for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                forResult.put(r.intent, r.requestCode);
            }
        }
        for (Intent next : started) {
            if (next.getComponent() == null) {
                List<ResolveInfo> own = app().getPackageManager().queryIntentActivities(next, 0);
                if (!own.isEmpty() && PACKAGE.equals(own.get(0).activityInfo.packageName)) {
                    next.setComponent(new ComponentName(PACKAGE, own.get(0).activityInfo.name));
                }
            }
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(PACKAGE)) {
                out.println("(outside the app) action=" + next.getAction() + " data=" + next.getData() + " package=" + next.getPackage());
                continue;
            }
            start(next, forResult.containsKey(next) ? forResult.get(next) : -1);
        }
        return !started.isEmpty();
    }

    /**
     * Robolectric's WebView renders nothing: a page it was asked to load, by URL or as data, is
     * told finished to the app's client, as a device's engine would.
     */
    private boolean finishPageLoads() {
        Activity a = current();
        return a != null && finishPageLoads(a.getWindow().getDecorView());
    }

    private boolean finishPageLoads(View v) {
        boolean done = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
            List<Object> page = Arrays.asList(url, data);
            List<Object> before = loadedPages.get(web);
            if ((url != null || data != null) && !page.equals(before)) {
                loadedPages.put(web, page);
                boolean isData = data != null && (before == null || data != before.get(1));
                shownPages.put(web, isData ? "data, base " + data.baseUrl : url);
                String finished = !isData ? url : data.historyUrl == null ? "about:blank" : data.historyUrl;
                if (shadowOf(web).getWebViewClient() != null) {
                    shadowOf(web).getWebViewClient().onPageFinished(web, finished);
                }
                done = true;
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                done |= finishPageLoads(((ViewGroup) v).getChildAt(i));
            }
        }
        return done;
    }

    private boolean closeFinished() {
        boolean closed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                continue;
            }
            ActivityController<? extends Activity> c = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            if (!a.isDestroyed()) {
                c.pause().stop().destroy();
            }
            if (requestCode >= 0 && i > 0) {
                shadowOf(stack.get(i - 1).get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (i == stack.size() && !stack.isEmpty()) {
                top().restart().start().resume();
            }
            closed = true;
        }
        return closed;
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        // A dialog left showing by an activity that is gone is not shown.
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return !(c instanceof Activity) || c == current() ? d : null;
    }

    /** The shown view with that id name, or else that text, or a picker without id by its kind: in the open dialog first. */
    public View find(String key) {
        Dialog d = dialog();
        View v = d == null ? null : find(d.getWindow().getDecorView(), key);
        if (v == null && current() != null) {
            v = find(current().getWindow().getDecorView(), key);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return v;
    }

    private View find(View v, String key) {
        if (!v.isShown()) {
            return null;
        }
        if (key.equals(idName(v)) || (v instanceof TextView && key.equals(((TextView) v).getText().toString()))
                || (idName(v) == null && (v instanceof DatePicker || v instanceof TimePicker) && key.equalsIgnoreCase(v.getClass().getSimpleName()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a view; a row of a list is clicked as the list's item. */
    public void click(String key) {
        View v = find(key);
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView && !(row.getParent() instanceof AbsSpinner) && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        // A label inside a clickable view (a tab, a row's frame) clicks that view.
        View target = v;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.hasOnClickListeners() ? target : v).performClick();
        settle();
    }

    /** Types into a field; a date picker takes yyyy/MM/dd, a time picker HH:mm. */
    public void type(String key, String text) {
        View v = find(key);
        String[] f = text.split("[/:]");
        if (v instanceof DatePicker) {
            ((DatePicker) v).updateDate(Integer.parseInt(f[0]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[2]));
        } else if (v instanceof TimePicker) {
            ((TimePicker) v).setHour(Integer.parseInt(f[0]));
            ((TimePicker) v).setMinute(Integer.parseInt(f[1]));
        } else {
            ((EditText) v).setText(text);
        }
        settle();
    }

    /** Selects a spinner's item, or clicks a list's row. */
    public void pick(String key, int index) {
        View v = find(key);
        if (v instanceof AbsSpinner) {
            ((AbsSpinner) v).setSelection(index);
        } else {
            AdapterView<?> list = (AdapterView<?>) v;
            View row = list.getAdapter().getView(index, null, (ViewGroup) list);
            list.performItemClick(row, index, list.getItemIdAtPosition(index));
        }
        settle();
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            current().onBackPressed();
        }
        settle();
    }

    /** Ends every activity left. */
    public void close() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The current activity, and the id and text of each shown view; any dialog, toast and new notification. */
    public void print() {
        Activity a = current();
        out.println("== " + (a == null ? "(no activity)" : a.getClass().getName()));
        if (a != null) {
            dump(a.getWindow().getDecorView(), "  ");
        }
        Dialog d = dialog();
        if (d != null) {
            out.println("-- dialog");
            dump(d.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        for (int i = notifications; i < all.size(); i++) {
            Notification n = all.get(i);
            out.println("-- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = all.size();
        out.flush();
    }

    private void dump(View v, String indent) {
        if (!v.isShown()) {
            return;
        }
        String id = idName(v);
        String text = null;
        if (v instanceof TextView) {
            text = ((TextView) v).getText().toString();
            if (text.isEmpty() && ((TextView) v).getHint() != null) {
                text = "(" + ((TextView) v).getHint() + ")";
            }
            if (v instanceof CompoundButton) {
                text += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
        } else if (v instanceof AbsSpinner && ((AbsSpinner) v).getSelectedItem() != null) {
            text = "[" + ((AbsSpinner) v).getSelectedItem() + "]";
        } else if (v instanceof DatePicker) {
            DatePicker d = (DatePicker) v;
            text = String.format("[%04d/%02d/%02d]", d.getYear(), d.getMonth() + 1, d.getDayOfMonth());
        } else if (v instanceof TimePicker) {
            text = String.format("[%02d:%02d]", ((TimePicker) v).getHour(), ((TimePicker) v).getMinute());
        } else if (v instanceof WebView) {
            text = shownPages.get(v);
        }
        if (id != null || (text != null && !text.isEmpty())) {
            out.println(indent + (id == null ? "-" : id) + " " + v.getClass().getSimpleName() + (text == null ? "" : ": " + text.replace("\n", "\\n")));
        }
        if (v instanceof ViewGroup && !(v instanceof AbsSpinner) && !(v instanceof DatePicker) && !(v instanceof TimePicker)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent);
            }
        }
    }
}
