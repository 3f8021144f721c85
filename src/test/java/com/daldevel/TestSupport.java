package com.daldevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.daldevel.MyApplication;
import com.daldevel.section_intro.helper.RegistrationManager;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.database.CustomDatabaseHelper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for the app's background work (network callbacks land on the main
 * looper), asking the stand-in backend (stubs/server, started by the build) for what a user would
 * read in an email or SMS, and signing a new user in through the app's own sign-in code.
 */
public final class TestSupport {
    /** The stand-in backend's API host, as the hosts file in surefire's argLine maps it. */
    public static final String SERVER = "http://api-host.example:3001";

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after 60 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like waitFor, but the main looper's clock moves on with the time waited, so delayed posts
     * (progress views, animations, the player's pages) run too.
     */
    public static void waitLive(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GET on the stand-in backend, e.g. "/stub/codes?email=..." (the codes a user gets by SMS or email). */
    public static String serverGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** POST of a JSON body on the stand-in backend, e.g. what another install of the app sends to "/api". */
    public static String serverPost(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    public static String newEmail() {
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Registers a new account through RegistrationManager, as the sign-up screen does; returns its email. */
    public static String registerNewUser(Context context, String password) {
        String email = newEmail();
        RegistrationManager.registerAccount(context, email, "Test User", password);
        waitFor("registration", () -> SharedPreferenceUtility.getUserId(context) > 0);
        return email;
    }

    /** Registers a new user, then runs the content update and sync the main screen starts with; returns the email. */
    public static String signInWithContent(Context ctx) {
        String email = registerNewUser(ctx, "secret123");
        boolean[] updated = {false};
        ContentUpdateManager.startUpdate(ctx, () -> updated[0] = true);
        MyApplication.syncUserContentGet(ctx);
        waitFor("content update", () -> updated[0]);
        waitFor("content sync", () -> !ContentSyncManager.sIsCurrentlySyncing);
        return email;
    }

    /** Each test is a new install: the database helper singleton must not outlive the last test's files. */
    public static void freshInstall() {
        try {
            Field helper = CustomDatabaseHelper.class.getDeclaredField("cdHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in backend's stored state (stubs/server/run/state.json, saved on every change), as JSON text. */
    public static String serverState() throws Exception {
        String dir = System.getProperty("jdk.net.hosts.file").replaceAll("hosts$", "");
        return new String(Files.readAllBytes(Paths.get(dir, "state.json")), StandardCharsets.UTF_8);
    }

    /** The stand-in backend's stored record of a user (profile, settings, synced progress, drills done). */
    public static JSONObject serverUser(String email) {
        try {
            return new JSONObject(serverState()).getJSONObject("users").getJSONObject(email.toLowerCase());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown TextViews under v, in screen order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The shown view under v whose text is exactly text, or null. */
    public static View withText(View v, String text) {
        return v.isShown() ? findText(v, text) : null;
    }

    /** Taps the view whose text is exactly {@code text}: the text itself or the row or button that holds it. */
    public static void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && v != root) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
