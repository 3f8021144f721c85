package com.daldevel.practice;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevel.ActionActivity;
import com.daldevel.MyApplication;
import com.daldevel.TestSupport;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel;
import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.section_course_flow.model.AssignmentSection;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.database.CustomDatabaseHelper;
import com.daldevel.util.database.DBUpdateUtil;
import com.google.gson.Gson;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the practice tests share: signing in as the main screen does, opening a course item, tapping. */
final class PracticeSupport {
    private PracticeSupport() {
    }

    /** A new user signs up; then what the main screen does at its start: content update and user content sync. */
    static String signIn(Context ctx) {
        String email = TestSupport.registerNewUser(ctx, "secret123");
        syncAsMainScreen(ctx);
        return email;
    }

    static void syncAsMainScreen(Context ctx) {
        boolean[] done = {false};
        ContentUpdateManager.startUpdate(ctx, () -> done[0] = true);
        TestSupport.waitFor("content update", () -> done[0]);
        MyApplication.syncUserContentGet(ctx);
        TestSupport.waitFor("content sync", () -> !ContentSyncManager.sIsCurrentlySyncing);
    }

    /** The intent the course screen sends when its item for this menu is tapped (AssignmentFragment.openActionActivity). */
    static Intent courseItem(Context ctx, int menuId) {
        for (AssignmentSection section : new CourseContentManager(ctx).getActiveFilterAssignments()) {
            for (SubCategory sub : section.getSubCategories()) {
                if (sub.getID() == menuId) {
                    return new Intent(ctx, ActionActivity.class).putExtra("EXTRA_SUBCATEGORY", new Gson().toJson(sub));
                }
            }
        }
        throw new AssertionError("no course item " + menuId);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity starts another (after a download, a result or a tap) and checks which. */
    static Intent nextStarted(Activity activity, Class<?> cls) {
        TestSupport.waitLive("an activity started from " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + cls.getName());
        }
        return next;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The visible view showing this text (first in layout order), or null. */
    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static Dialog popUp() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no popup", d);
        return d;
    }

    /** Taps the button of the open popup that reads this text. */
    static void tapPopUp(String button) {
        Dialog d = popUp();
        View v = findText(d.getWindow().getDecorView(), button);
        assertNotNull("no '" + button + "' in the popup " + texts(d.getWindow().getDecorView()), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static int count(Context ctx, String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = DBUpdateUtil.getDBReader(ctx).rawQuery(sql, a)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    static McqLsacViewModel model(McqLsacActivity player) {
        return new ViewModelProvider(player).get(McqLsacViewModel.class);
    }

    /** The page of the question in view (outer pager: passage, inner pager: question). */
    static View currentQuestion(McqLsacActivity player) {
        View page = questionPage(player);
        if (page == null) throw new AssertionError("no page for question " + model(player).getPositionInView());
        return page;
    }

    /** Waits until the player shows the question in view (its model loads on Rx's computation scheduler). */
    static void waitForQuestion(McqLsacActivity player) {
        TestSupport.waitLive("the question in view", () -> questionPage(player) != null);
    }

    private static View questionPage(McqLsacActivity player) {
        kotlin.Pair<Integer, Integer> pos = model(player).getPositionInView();
        for (Fragment group : player.getSupportFragmentManager().getFragments()) {
            if (group.getArguments() == null || group.getArguments().getInt("outerPosition", -1) != pos.getFirst()) continue;
            for (Fragment q : group.getChildFragmentManager().getFragments()) {
                if (q.getArguments() != null && q.getArguments().getInt("innerPosition", -1) == pos.getSecond() && q.getView() != null) {
                    return q.getView();
                }
            }
        }
        return null;
    }

    /** Taps the visible text, or the nearest view holding it that takes taps. */
    static void tapText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no '" + text + "' on screen " + texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * A new app process. Two singletons outlive Robolectric's per-test application (a device has
     * one application per process): the bundled database's helper (closed, and the database
     * deleted, so the next use copies the bundled one afresh) and AndroidViewModel's factory
     * (it would hand the player's ViewModel an earlier test's application).
     */
    static void freshProcess(Context ctx) throws Exception {
        Field f = CustomDatabaseHelper.class.getDeclaredField("cdHelper");
        f.setAccessible(true);
        CustomDatabaseHelper helper = (CustomDatabaseHelper) f.get(null);
        if (helper != null) helper.close();
        f.set(null, null);
        ctx.deleteDatabase("testmax2");
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /** The app removed and installed again on the same device: no database, no preferences. */
    static void reinstall(Context ctx) throws Exception {
        freshProcess(ctx);
        String[] prefs = new File(ctx.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) {
            ctx.getSharedPreferences(name.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        ((Application) ctx).onCreate();   // the new process starts the application
    }
}
