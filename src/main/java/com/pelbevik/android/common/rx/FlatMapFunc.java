/*
 * Turns a Retrofit response into JSON and then into typed values, as Func1 stages that each return
 * an Observable so they can be chained with flatMap. RESPONSE_TO_JSON parses the raw body, and
 * getTypedResponse or getTypedArrayResponse read the server envelope and its "status" field.
 * Failures are emitted as Observable.error carrying a ResponseException whose Kind names the stage
 * that failed, rather than being thrown. The private Status enum maps the status text to a
 * constant, and returns null for any text it does not know.
 */
package com.pelbevik.android.common.rx;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelbevik.android.common.rest.error.ResponseException;

import java.io.InputStreamReader;
import java.util.ArrayList;

import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;

public class FlatMapFunc {

    /**
     * Key names of the server envelope, e.g. {"status":"fail","error":{"error_message":"..."}} or
     * {"status":"success","response":{"result":...}}.
     */
    private static final String STATUS_KEY = "status";
    private static final String RESPONSE_KEY = "response";
    private static final String RESULT_KEY = "result";
    private static final String ERROR_KEY = "error";
    private static final String ERROR_ID_KEY = "error_id";
    private static final String ERROR_MSG_KEY = "error_message";

    /**
     * Parses the whole body stream into one JsonElement, and the reader is closed in finally even
     * when parsing fails. Any exception, including a null body, becomes a JSON_DESERIALIZATION
     * error carrying the exception's localized message.
     */
    public static Func1<Response, Observable<JsonElement>> RESPONSE_TO_JSON = new Func1<Response, Observable<JsonElement>>() {
        @Override
        public Observable<JsonElement> call(Response response) {
            Observable<JsonElement> result = null;
            try {
                InputStreamReader reader = new InputStreamReader(response.getBody().in());
                JsonElement json;
                try {
                    json = new JsonParser().parse(reader);
                } finally {
                    reader.close();
                }
                result = Observable.just(json);
            } catch (Exception e) {
                result = Observable.error(new ResponseException(e.getLocalizedMessage(), ResponseException.Kind.JSON_DESERIALIZATION));
            }
            return result;
        }
    };

    /**
     * Same as the two-argument form with whole set to false, so only the "result" value inside
     * "response" is emitted.
     */
    public static <T> Func1<JsonElement, Observable<T>> getTypedResponse(final Class<T> typeOfT) {
        return FlatMapFunc.getTypedResponse(typeOfT, false);
    }

    /**
     * With whole false, a success envelope yields response.result converted to T, a fail envelope
     * yields a FUNCTIONAL error with error.error_message, and maintenance or unknown status yields
     * UNKNOWN_SUB_STATUS. With whole true, the full JSON is converted to T on success or
     * maintenance, and any other status, unknown ones included, is read as a fail envelope. A
     * missing key or wrong JSON shape throws inside and ends as a JSON_PARSING error.
     */
    public static <T> Func1<JsonElement, Observable<T>> getTypedResponse(final Class<T> typeOfT, final boolean whole) {
        Func1<JsonElement, Observable<T>> func = new Func1<JsonElement, Observable<T>>() {
            @Override
            public Observable<T> call(JsonElement json) {
                Observable<T> result = null;
                try {
                    if (!whole) {
                        // extract response
                        Status status = Status.fromValue(json.getAsJsonObject().get("status").getAsString());
                        if (status == Status.SUCCESS) {
                            JsonElement response = json.getAsJsonObject().get(FlatMapFunc.RESPONSE_KEY);
                            JsonElement get_result = response.getAsJsonObject().get(FlatMapFunc.RESULT_KEY);
                            T t;
                            // String and Integer are read directly rather than through Gson; e.g.
                            // {"status":"success","response":{"result":42}} emits 42 for
                            // Integer.class and "42" for String.class.
                            if (String.class.equals(typeOfT))
                                t = (T)get_result.getAsString();
                            else if (Integer.class.equals(typeOfT))
                                t = (T)Integer.valueOf(get_result.getAsInt());
                            else {
                                // Any other class is mapped by Gson from the result element.
                                t = new Gson().fromJson(get_result, typeOfT);
                            }
                            result = Observable.just(t);
                        } else if (status == Status.FAIL) {
                            JsonElement error = json.getAsJsonObject().get(FlatMapFunc.ERROR_KEY);
                            JsonElement error_message = error.getAsJsonObject().get(FlatMapFunc.ERROR_MSG_KEY);
                            String detailedMessage = error_message.getAsString();
                            result = Observable.error(new ResponseException(detailedMessage, ResponseException.Kind.FUNCTIONAL));
                        } else { // Status.MAINTENANCE or unknown status
                            result = Observable.error(new ResponseException("Response from the server contains an incorrect sub-status value" , ResponseException.Kind.UNKNOWN_SUB_STATUS));
                        }
                    } else {
                        // Recover the whole JSON
                        Status status = Status.fromValue(json.getAsJsonObject().get("status").getAsString());
                        if (status == Status.SUCCESS || status == Status.MAINTENANCE) {
                            T t = new Gson().fromJson(json, typeOfT);
                            result = Observable.just(t);
                        } else {
                            // In whole mode a null status from unknown text also lands here, so
                            // the JSON must carry an error object or the call ends as
                            // JSON_PARSING.
                            JsonElement error = json.getAsJsonObject().get(FlatMapFunc.ERROR_KEY);
                            JsonElement error_message = error.getAsJsonObject().get(FlatMapFunc.ERROR_MSG_KEY);
                            String detailedMessage = error_message.getAsString();
                            result = Observable.error(new ResponseException(detailedMessage, ResponseException.Kind.FUNCTIONAL));
                        }
                    }
                } catch (Exception e){
                    result = Observable.error(new ResponseException("Response from the server is malformed", ResponseException.Kind.JSON_PARSING));
                }
                return result;
            }
        };
        return func;
    }

    /**
     * Works like getTypedResponse without whole mode, but result must be a JSON array, and each
     * element is converted to T by Gson in order. A JSON null result gives an empty list, while a
     * missing result key throws and ends as JSON_PARSING.
     */
    public static <T> Func1<JsonElement, Observable<ArrayList<T>>> getTypedArrayResponse(final Class<T> typeOfT) {
        Func1<JsonElement, Observable<ArrayList<T>>> func = new Func1<JsonElement, Observable<ArrayList<T>>>() {
            @Override
            public Observable<ArrayList<T>> call(JsonElement json) {
                Observable<ArrayList<T>> result = null;
                try {
                    // extract response
                    Status status = Status.fromValue(json.getAsJsonObject().get("status").getAsString());
                    if (status == Status.SUCCESS) {
                        JsonElement response = json.getAsJsonObject().get(FlatMapFunc.RESPONSE_KEY);
                        // Starts empty so that a JSON null result gives an empty list rather than
                        // an error.
                        JsonArray array_result = new JsonArray();
                        JsonElement rsp = response.getAsJsonObject().get(FlatMapFunc.RESULT_KEY);
                        if (!rsp.isJsonNull())
                            array_result = response.getAsJsonObject().get(FlatMapFunc.RESULT_KEY).getAsJsonArray();

                        ArrayList<T> list = new ArrayList<>();
                        for (int i = 0; i < array_result.size(); i++) {
                            T t = new Gson().fromJson(array_result.get(i), typeOfT);
                            list.add(t);
                        }
                        result = Observable.just(list);
                    } else if (status == Status.FAIL) {
                        JsonElement error = json.getAsJsonObject().get(FlatMapFunc.ERROR_KEY);
                        JsonElement error_message = error.getAsJsonObject().get(FlatMapFunc.ERROR_MSG_KEY);
                        String detailedMessage = error_message.getAsString();
                        result = Observable.error(new ResponseException(detailedMessage, ResponseException.Kind.FUNCTIONAL));
                    } else { // Status.MAINTENANCE or unknown status
                        result = Observable.error(new ResponseException("Response from the server contains an incorrect sub-status value" , ResponseException.Kind.UNKNOWN_SUB_STATUS));
                    }
                } catch (Exception e){
                    result = Observable.error(new ResponseException("Response from the server is malformed", ResponseException.Kind.JSON_PARSING));
                }
                return result;
            }
        };
        return func;
    }

    /**
     * fromValue compares the exact lower-case text, so "SUCCESS" or any unknown value returns
     * null, which the readers treat as an unknown status.
     */
    private enum Status {
        SUCCESS("success"),
        FAIL("fail"),
        MAINTENANCE("maintenance");

        private String value;

        Status(String val) {
            value = val;
        }

        public static Status fromValue(String val) {
            Status result = null;
            for (Status s : Status.values()) {
                if (s.value.equals(val)) {
                    result = s;
                    break;
                }
            }
            return result;
        }
    }
}
