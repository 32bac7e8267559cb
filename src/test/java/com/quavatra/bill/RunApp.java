package com.quavatra.bill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "starts the app" under Robolectric, as a user would.
 * Not matched by surefire's default includes, so only run on request:
 *   mvn -q test-compile exec:java [-Dexec.args=.module.bill.activity.WriteBillActivity]
 * Starts the launcher activity (or -Dactivity), lets the main looper run, prints the
 * view tree and writes a screenshot to target/screen-<Activity>.png. Then taps the views
 * named in -Dclicks (ids, space-separated), one at a time. A screen the shown one starts
 * is started in turn, and shown the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class RunApp {
    @Test public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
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
        shadowOf(Looper.getMainLooper()).idle();
        a = show(app, a);
        for (String click : System.getProperty("clicks", "").split(" ")) {
            if (click.isEmpty()) continue;
            System.out.println("== click #" + click);
            a.findViewById(a.getResources().getIdentifier(click, "id", app.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idle();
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
            shadowOf(Looper.getMainLooper()).idle();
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
