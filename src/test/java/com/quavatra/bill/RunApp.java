package com.quavatra.bill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: "starts the app" under Robolectric, as a user would.
 * Not matched by surefire's default includes, so only run on request:
 *   mvn -q test-compile exec:java [-Dexec.args=.module.bill.activity.WriteBillActivity]
 * Sets up the cloud data named in -Ddemo (CloudData), starts the launcher activity (or
 * -Dactivity), lets the main looper run, prints the view tree and writes a screenshot to
 * target/screen-<Activity>.png. Then taps the views named in -Dclicks (space-separated; README
 * gives the forms), one at a time. A screen the shown one starts is started in turn, and shown
 * the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class RunApp {
    @Test public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        CloudData.prepare(System.getProperty("demo", ""));
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) throw new IllegalStateException("no launcher activity in the manifest");
            name = intent.getComponent().getClassName();
        } else {
            if (name.startsWith(".")) name = app.getPackageName() + name;
            intent = new Intent().setClassName(app, name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        a = show(app, a);
        for (String click : System.getProperty("clicks", "").split(" ")) {
            if (click.isEmpty()) continue;
            System.out.println("== click #" + click);
            View view = find(a, click);
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            if (row.getParent() instanceof AdapterView) { // a list row: tapped as its list does
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else view.performClick();
            settle();
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            a = show(app, a);
        }
    }

    /** Prints and shoots the screen, then follows the screens it starts; returns the last one. */
    static Activity show(android.app.Application app, Activity a) throws Exception {
        while (true) {
            shoot(app, a);
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next == null || next.getComponent() == null) return a;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            a = Robolectric.buildActivity(cls, ScreenTestBase.parcelled(next)).setup().get();
            settle();
        }
    }

    static void shoot(android.app.Application app, Activity a) throws Exception {
        String name = a.getClass().getName();
        View root = a.getWindow().getDecorView();
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        System.out.println("== started " + name + " (app " + app.getClass().getName() + ")");
        dump(root, "");
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screen-" + a.getClass().getSimpleName() + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("== screenshot " + out.getAbsolutePath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            root.measure(spec(lp.width, w), spec(lp.height, h));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            System.out.println("== dialog over " + name);
            dump(root, "");
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            out = new File("target/screen-" + a.getClass().getSimpleName() + "-dialog.png");
            try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
            System.out.println("== screenshot " + out.getAbsolutePath());
        }
    }

    /** A window's size as the screen gives it: its own, the whole screen, or at most the screen. */
    static int spec(int size, int screen) {
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) size = screen;
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(Math.min(size, screen), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST);
    }

    /** The view a click names: id, android:id, id#n (the n-th view with that id); a dialog shown first. */
    static View find(Activity a, String click) {
        int n = 0;
        if (click.contains("#")) {
            n = Integer.parseInt(click.substring(click.indexOf('#') + 1));
            click = click.substring(0, click.indexOf('#'));
        }
        String pkg = click.startsWith("android:") ? "android" : a.getPackageName();
        int id = a.getResources().getIdentifier(click.replace("android:", ""), "id", pkg);
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), id, found);
        collect(a.getWindow().getDecorView(), id, found);
        return found.get(n);
    }

    static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** Lets what a tap started finish: main-thread work, the cloud thread, a second of delays, images. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        com.quavatra.cloud.CloudManager.getInstance().getExecutor().submit(new Runnable() { public void run() { } }).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 10; i++) { // images that Glide loads on its own threads
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Resources.NotFoundException e) { id = " #" + v.getId(); }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
