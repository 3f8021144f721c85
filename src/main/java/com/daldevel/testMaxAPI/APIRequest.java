package com.daldevel.testMaxAPI;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class APIRequest {

    private Integer requestID;
    private Map<String, Object> params;
    private API.Action action;

    public Integer getRequestID() {
        return requestID;
    }

    /**
     * Constructs a new APIRequest using the given extra parameters.
     *
     * @param context The context to pass along to the application's API call
     * @param action The action to perform.
     * @param extraParameters Extra parameters to pass in to the API call.
     */
    public APIRequest(final Context context, final API.Action action, List<Parameter> extraParameters) {
        // The ID is reserved at construction. It is freed only when API.process completes this
        // request.
        requestID = API.getManager().getNewRequestID();
        this.params = new HashMap<>();
        // A null list is treated as "no extras".
        if (extraParameters == null)
            extraParameters = new ArrayList<>();
        // Defaults and extras are evaluated now, at construction, not when the request is sent.
        API.addParams(context, this.params, extraParameters);
        this.action = action;
    }


    /**
     * Constructs a new APIRequest using the default parameters.
     *
     * @param context The context to pass along to the application's API call
     * @param action The action to perform.
     */
    public APIRequest(final Context context, final API.Action action) {
        this(context, action, new ArrayList<>());
    }

    /**
     * Constructs a new APIRequest using the default parameters and an extra given Parameter.
     *
     * @param context The context to pass along to the application's API call
     * @param action The action to perform.
     * @param parameter An extra parameter to pass in to the API call.
     */
    public APIRequest(final Context context, final API.Action action, final Parameter parameter) {
        // Copied into a mutable list, which the main constructor accepts.
        this(context, action, new ArrayList<>(Collections.singletonList(parameter)));
    }
}
