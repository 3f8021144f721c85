package com.daldevel.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevel.TestSupport;
import com.daldevel.section_mcq_lsac.helper.McqServerSyncUtility;
import com.daldevel.util.ContentSyncManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * What these tests grant by test code alone: a user's purchases (and tutoring minutes, expired
 * packages) written into the stand-in server's run/state.json, then taken into the app by its own
 * content sync (ContentSyncManager.getUserContent stores the purchases table as the app does).
 */
final class ServerState {
    private static final Path STATE = Paths.get(System.getenv().getOrDefault("STUB_RUN_DIR", "stubs/server/run"), "state.json");

    private ServerState() {
    }

    static JsonObject user(String email) throws Exception {
        JsonObject state = JsonParser.parseString(Files.readString(STATE)).getAsJsonObject();
        return state.getAsJsonObject("users").getAsJsonObject(email.toLowerCase());
    }

    /** Sets users -> email -> key in the server's state (written atomically, as its top comment asks). */
    static void set(String email, String key, JsonElement value) throws Exception {
        JsonObject state = JsonParser.parseString(Files.readString(STATE)).getAsJsonObject();
        state.getAsJsonObject("users").getAsJsonObject(email.toLowerCase()).add(key, value);
        Path tmp = STATE.resolveSibling("state.test.tmp");
        Files.writeString(tmp, state.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, STATE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The app's content sync, as MyApplication starts it: purchases and expired packages come in. */
    static void sync(Context ctx) {
        TestSupport.waitFor("an earlier sync", () -> !ContentSyncManager.sIsCurrentlySyncing);
        ContentSyncManager.getUserContent(ctx, new McqServerSyncUtility(ctx));
        TestSupport.waitFor("content sync", () -> !ContentSyncManager.sIsCurrentlySyncing);
    }

    /** Every text shown under the view, joined by newlines. */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                out.append(((TextView) v).getText()).append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
