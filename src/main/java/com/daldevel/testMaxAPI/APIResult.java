/*
 * Holds a parsed server reply and unpacks its inner payload on demand. process creates it from the
 * response body; decodeResult then parses the jsonResponse string again as an API.ValueResponse of
 * the requested type. It either returns the wrapped value or throws API.TestMaxException with the
 * server's error.
 */
package com.daldevel.testMaxAPI;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.daldevel.api.models.FetchMessagesThreads;

import java.lang.reflect.Type;
import java.util.List;

public class APIResult {

    private Integer requestID;
    private Boolean success;
    private API.ErrorType error;
    private String jsonResponse;

    public API.ErrorType getError() {
        return error == null ? API.ErrorType.genericError : error;
    }

    public Boolean getSuccess() {
        return success;
    }

    public APIResult() {
        // Gson uses this constructor, so fields absent from the JSON keep these values; a reply
        // with no success flag counts as a failure.
        requestID = -1;
        success = false;
        jsonResponse = "";
    }

    public APIResult(Integer requestID, Boolean success, API.ErrorType error, String jsonResponse) {
        this.requestID = requestID;
        this.success = success;
        this.error = error;
        this.jsonResponse = jsonResponse;
    }

    public <T> T decodeResult(Class<T> type) throws Exception {
        // Wraps the class, so decodeResult(Foo.class) parses jsonResponse as ValueResponse<Foo>.
        Type wrappedType = TypeToken.getParameterized(API.ValueResponse.class, type).getType();
        return decodeResult(wrappedType);
    }

    /**
     * The type must already describe an API.ValueResponse. Its value is returned as T without a
     * checked cast.
     */
    public <T> T decodeResult(Type type) throws Exception {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(API.ErrorType.class, new API.ErrorTypeDeserializer());
        Gson gson = b.create();
        API.ValueResponse<T> response = gson.fromJson(jsonResponse, type);
        if(!response.isSuccess())
            throw new API.TestMaxException(response.getError());
        return response.getValue();
    }

    /**
     * Builds ValueResponse<List<FetchMessagesThreads>> through an anonymous TypeToken, because a
     * Class argument cannot carry the list's element type.
     */
    public static Type getFetchMBThreadType(){
        return new TypeToken<API.ValueResponse<List<FetchMessagesThreads>>>() {}.getType();
    }
}
