/*
 * Keeps one process-wide instance that holds a JSON object mapping question IDs to message board
 * thread counts. The map is filled from an asynchronous MessageBoardStatus API request. Creating
 * the instance starts the first fetch, and refreshContent and every getMBThreadCount call start
 * another. Each successful response replaces the whole map, so counts read as 0 until the first
 * response arrives.
 */
package com.daldevel.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.ProcessAPIResponse;

public class MessageBoardManager {
    /**
     * Lazily created singleton; creation and refresh go through the synchronized static methods.
     */
    private static MessageBoardManager manager;
    /**
     * Replaced as a whole by the success callback rather than changed in place.
     */
    private JsonObject mMBStatusMap = new JsonObject();

    private MessageBoardManager(Context appContext) {
        fetchMBStatusCount(appContext);
    }

    public static synchronized MessageBoardManager getManager(Context appContext) {
        if (manager == null) {
            manager = new MessageBoardManager(appContext);
        }
        return manager;
    }

    public static synchronized void refreshContent(Context appContext) {
        if (manager == null) {
            manager = new MessageBoardManager(appContext);
        } else {
            manager.fetchMBStatusCount(appContext);
        }
    }

    /**
     * Reads the cached count before starting a new fetch, so the value returned comes from the
     * last completed response and the new fetch only affects later calls; an unknown ID gives 0.
     */
    public int getMBThreadCount(Context appContext, String questionID) {

        JsonElement element = mMBStatusMap.get(questionID);
        fetchMBStatusCount(appContext);
        return element != null ? element.getAsInt() : 0;
    }

    /**
     * Method to asynchronously fetch message board status count For each question of the paper
     *
     * @param appContext
     */
    private void fetchMBStatusCount(Context appContext) {

        APIRequest request = new APIRequest(appContext, API.Action.MessageBoardStatus);
        API.getManager().process(appContext, request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    // The decoded body must hold a "question" entry that converts to a JSON
                    // object; if it is missing or not an object, the conversion throws and the
                    // generic catch sends it to onError, leaving the old map in place.
                    LinkedTreeMap map = result.decodeResult(LinkedTreeMap.class);
                    mMBStatusMap = new Gson().toJsonTree(map.get("question")).getAsJsonObject();
                } catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }

            }

            // Errors are dropped, so the cached map keeps its previous contents.
            @Override
            public void onError(API.ErrorType error) {
            }
        });
    }
}
