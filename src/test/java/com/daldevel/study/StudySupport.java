package com.daldevel.study;

import static com.daldevel.TestSupport.waitFor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevel.MyApplication;
import com.daldevel.TestSupport;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.database.CustomDatabaseHelper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** What the study tests share: a signed-in user with the server's content, and reading the screen. */
final class StudySupport {
    private StudySupport() {
    }

    /** Each test is a new install: the database helper singleton must not outlive the last test's files. */
    static void freshInstall() {
        try {
            Field helper = CustomDatabaseHelper.class.getDeclaredField("cdHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a new user, then runs the content update and sync the main screen starts with. */
    static String signInWithContent(Context ctx) {
        String email = TestSupport.registerNewUser(ctx, "secret123");
        boolean[] updated = {false};
        ContentUpdateManager.startUpdate(ctx, () -> updated[0] = true);
        MyApplication.syncUserContentGet(ctx);
        waitFor("content update", () -> updated[0]);
        waitFor("content sync", () -> !ContentSyncManager.sIsCurrentlySyncing);
        return email;
    }

    /** The stand-in server's stored record of a user (profile, synced progress, drills done). */
    static JSONObject serverUser(String email) {
        try {
            String dir = System.getenv().getOrDefault("STUB_RUN_DIR", "stubs/server/run");
            String state = new String(Files.readAllBytes(Path.of(dir, "state.json")), StandardCharsets.UTF_8);
            return new JSONObject(state).getJSONObject("users").getJSONObject(email);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown TextViews under v. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
