/*
 * Downloads a content package from the API and writes its sections into the local database,
 * reporting progress and the outcome through a ContentDownloadListener. startDownload sets a
 * static busy flag and sends the request. On success, a new thread decodes the result into a
 * JsonObject and passes it to saveServerResponse, which records purchases and then replaces rows
 * one section at a time, each section in its own transaction. Progress counts live in static
 * fields, which finishResponseSaving resets together with the busy flag. For a successful
 * response, listener callbacks arrive on that background thread.
 */
package com.daldevel.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.database.AnswersDbUtil;
import com.daldevel.util.database.CategoriesDbUtil;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.ExplanationDBUtil;
import com.daldevel.util.database.FlashcardsDbUtil;
import com.daldevel.util.database.PassagesDBUtil;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.util.database.QuestionTypeDbUtil;
import com.daldevel.util.database.QuestionsDbUtil;

import java.util.ArrayList;

public class ContentDownloadManager {

    /**
     * Top-level response keys. Each content key holds an object with a "content" array of entries,
     * KEY_SIZE holds the total entry count and KEY_PACKS holds purchased packs.
     */
    private static final String KEY_CATEGORIES = "categories";

    private static final String KEY_QUESTIONS = "questions";

    private static final String KEY_QUESTION_TYPE = "question_type";

    private static final String KEY_ANSWERS = "answers";

    private static final String KEY_FLASHCARDS = "flashcards";

    private static final String KEY_PASSAGES = "passages";

    private static final String KEY_EXPLANATIONS = "explanations";

    private static final String KEY_SIZE = "updateSize";

    private static final String KEY_PACKS = "inserted_packs";

    /**
     * These counts are shared by all sections. savedElements grows by one for every processed
     * entry, so a percentage covers the whole download, not a single section.
     */
    protected static int totalElements;
    protected static int savedElements;
    /**
     * While this is true, a further startDownload returns at once and does not call the listener.
     */
    public static boolean sIsCurrentlyDownloading;

    /**
     * inProgress receives whole percentages from calculateProgress, and onError receives the
     * description string of an API.ErrorType.
     */
    public interface ContentDownloadListener {
        void onSuccess();

        void inProgress(int percentage);

        void onError(String message);
    }

    public static void startDownload(final Context context, final int pkgID,
                                     final Double price, final ContentDownloadListener listener) {
        if (sIsCurrentlyDownloading) {
            return;
        }
        sIsCurrentlyDownloading = true;

        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.packageID, pkgID));
        params.add(new Parameter(Parameter.ID.purchasePrice, price));

        API.getManager().process(context, new APIRequest(context, API.Action.ContentDownload, params),
                new ProcessAPIResponse() {

                    @Override
                    public void onSuccess(final APIResult result) {
                        // Decoding and database writes run on a new thread. Failures there go to
                        // this anonymous handler's onError, which notifies the listener and resets
                        // the state.
                        new Thread(() -> {
                            try {
                                // The result is decoded into generic maps and turned back into a
                                // Gson tree, so sections can be read by key.
                                Object r = result.decodeResult(LinkedTreeMap.class);
                                JsonElement je = new Gson().toJsonTree(r);
                                JsonObject jo = je.getAsJsonObject();
                                saveServerResponse(context, jo, listener);
                                // Runs only after every present section was saved without
                                // throwing, and only when Utility's app check returns true.
                                if (Utility.isLsatMax()) {
                                    SharedPreferenceUtility.setPackageIdDownloaded(context, Integer.toString(pkgID));
                                }
                            } catch (API.TestMaxException e) {
                                this.onError(e.getErrorType());
                            } catch (Exception e) {
                                this.onError(API.ErrorType.genericError);
                            }
                        }).start();
                    }

                    @Override
                    public void onError(API.ErrorType error) {
                        // Only network, blocked-user and no-purchase errors pass their own
                        // description; every other type becomes the generic description.
                        if (error == API.ErrorType.network || error == API.ErrorType.userBlocked
                                || error == API.ErrorType.noPurchase) {
                            listener.onError(error.getErrorDescription());
                        } else {
                            listener.onError(API.ErrorType.genericError.getErrorDescription());
                        }
                        // The reset comes after the listener call, so a listener that starts a new
                        // download from onError finds the busy flag still set, and that new
                        // download is ignored.
                        finishResponseSaving(listener);
                    }
                });
    }

    private static void finishResponseSaving(ContentDownloadListener listener) {
        sIsCurrentlyDownloading = false;
        totalElements = 0;
        savedElements = 0;
    }

    /**
     * Process the server response and save the data.
     *
     * @param response - the server response that request the save.
     */
    private static void saveServerResponse(Context context, JsonObject response,
                                           ContentDownloadListener listener) throws Exception {
        if (response == null) {
            finishResponseSaving(listener);
            if (listener != null) {
                listener.onError(API.ErrorType.genericError.getErrorDescription());
            }
            return;
        }
        // KEY_SIZE must be present, or getAsInt fails and the error is reported as generic. With
        // 250 entries, the factor is 2 and progress is reported every second entry; with 50
        // entries, the factor is 1.
        totalElements = response.get(KEY_SIZE).getAsInt();
        // at least 1 so small updates don't divide by zero when reporting progress
        int updateUIFactor = Math.max(1, totalElements / 100);

        if (response.has(KEY_PACKS)) {
            PurchasesDBUtil.addPurchases(context,
                    response.getAsJsonArray(KEY_PACKS), APILogManager.ErrorType.ContentDownload);
        }

        // Sections are applied in a fixed order, and absent keys are skipped. A section that
        // throws stops the rest, while earlier sections stay committed.
        if (response.has(KEY_CATEGORIES)) {
            replaceDBEntries(context, parseContent(response, KEY_CATEGORIES),
                    CategoriesDbUtil.Category.class, listener, updateUIFactor);
        }

        if (response.has(KEY_QUESTIONS)) {
            replaceDBEntries(context, parseContent(response, KEY_QUESTIONS),
                    QuestionsDbUtil.Question.class, listener, updateUIFactor);
        }

        if (response.has(KEY_QUESTION_TYPE)) {
            replaceDBEntries(context, parseContent(response, KEY_QUESTION_TYPE),
                    QuestionTypeDbUtil.QuestionType.class, listener, updateUIFactor);
        }

        if (response.has(KEY_ANSWERS)) {
            replaceDBEntries(context, parseContent(response, KEY_ANSWERS),
                    AnswersDbUtil.Answer.class, listener, updateUIFactor);
        }

        if (response.has(KEY_FLASHCARDS)) {
            replaceDBEntries(context, parseContent(response, KEY_FLASHCARDS),
                    FlashcardsDbUtil.FlashcardObj.class, listener, updateUIFactor);
        }

        if (response.has(KEY_PASSAGES)) {
            replaceDBEntries(context, parseContent(response, KEY_PASSAGES),
                    PassagesDBUtil.Reading.class, listener, updateUIFactor);
        }

        if (response.has(KEY_EXPLANATIONS)) {
            replaceDBEntries(context, parseContent(response, KEY_EXPLANATIONS),
                    ExplanationDBUtil.Explanation.class, listener, updateUIFactor);
        }

        // The reset happens before onSuccess, so the listener can start another download from
        // there.
        finishResponseSaving(listener);

        if (listener != null) {
            listener.onSuccess();
        }
    }

    private static int calculateProgress() {
        // Multiplying before dividing keeps precision: 37 saved of 250 gives 3700 / 250 = 14.
        return savedElements * 100 / totalElements;
    }

    private static JsonArray parseContent(JsonObject response, String key) {
        return response.getAsJsonObject(key).getAsJsonArray("content");
    }

    private static <T extends ContentUpdateManager.DBEntryObject> void replaceDBEntries(Context context,
                                                                                        JsonArray array,
                                                                                        Class<T> entryClass,
                                                                                        ContentDownloadListener listener,
                                                                                        int updateUIFactor) {
        // All entries of one section share a single transaction on the writable database.
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);
        db.beginTransaction();

        try {
            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonEntry = array.get(i).getAsJsonObject();
                // Gson maps JSON fields onto the entry class. A replace result of -1 is logged and
                // still counted, and it does not abort the section.
                T entry = new Gson().fromJson(jsonEntry.toString(), entryClass);
                long result = entry.replace(db);
                if (result == -1) {
                    logError(context, "Error replacing " + entry.getDescription() + " with json: "
                            + jsonEntry.toString());
                }
                savedElements++;

                // The counter spans all sections, so with a factor of 2 the callback fires on the
                // 2nd, 4th and later entries overall.
                if (savedElements % updateUIFactor == 0) {
                    listener.inProgress(calculateProgress());
                }
            }
            // The commit runs only when every entry of this section was handled.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception rolls back this section and stops the download.
            logError(context, e.toString());
            throw new RuntimeException(e);
        } finally {
            // This runs on both paths and commits only if setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    private static void logError(Context context, String error) {
        // Every message is logged under the ContentDownload type with a "CD: " prefix.
        APILogManager.getManager().logError(context, APILogManager.ErrorType.ContentDownload,
                "CD: " + error);
    }
}
