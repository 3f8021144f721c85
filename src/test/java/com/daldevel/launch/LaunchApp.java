/*
 * Launches the app's entry activity under Robolectric and captures what it shows. It takes the
 * activity named by launch.activity, or else resolves the manifest's launcher activity, and builds
 * it through setup. It then lets the main looper run, draws the window's decor view into a bitmap
 * saved as PNG, and has printTexts walk the view tree for on-screen text.
 */
package com.daldevel.launch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way a launcher would (MAIN/LAUNCHER intent from the manifest), drives the
 * activity through create/start/resume/visible under Robolectric, renders the window to a PNG and
 * prints the visible texts. Not a test: run it with  mvn -q -Plaunch test  (see pom profile "launch").
 * System properties: launch.png (output file), launch.activity (override the launcher activity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Limiting the intent to this app's package means resolveActivity can only pick one of its
        // own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        String name = System.getProperty("launch.activity", "");
        // Only an empty property triggers manifest resolution; any other value is used as the
        // class name as is, so Class.forName must find it.
        if (name.isEmpty()) {
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, 0);
            if (ri == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            name = ri.activityInfo.name;
        }
        intent.setClassName(ctx, name);
        // asSubclass throws ClassCastException when the named class is not an Activity, before any
        // lifecycle starts.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        System.out.println("LAUNCH " + name + " (application " + ctx.getClass().getName() + ")");
        // setup drives create, start, postCreate, resume and visible; try-with-resources closes
        // the controller even if drawing or writing fails.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup()) {
            // Running the posted main-looper tasks lets queued layout and UI updates land before
            // the window is drawn.
            shadowOf(getMainLooper()).idle();
            View root = c.get().getWindow().getDecorView();
            // createBitmap throws IllegalArgumentException on zero width or height, so the decor
            // view must already be laid out.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // getAbsoluteFile makes getParentFile non-null even for a bare file name such as
            // "shot.png".
            File out = new File(System.getProperty("launch.png", "target/launch.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("SCREENSHOT " + out + " " + bmp.getWidth() + "x" + bmp.getHeight());
            printTexts(root);
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // isShown also checks every ancestor, and getGlobalVisibleRect returns false when no
            // part of the view falls inside the visible area.
            if (t != null && t.length() > 0 && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) System.out.println("TEXT " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
