/*
 * Retrofit converter that reads a response envelope and returns only its inner result. fromBody
 * reads the whole stream into a string, parses it, rejects a fail status, then walks from response
 * to result. It either returns that result as a string or hands it to Gson for the requested type.
 * Every failure, including a missing key or a JSON value of the wrong shape, surfaces as a
 * ConversionException.
 */
package com.pelbevik.android.common.rest.converter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class ResponseConverter implements Converter {

    /**
     * Envelope keys: status sits at the top level, and result is nested inside response.
     */
    private static final String STATUS_KEY = "status";
    private static final String RESPONSE_KEY = "response";
    private static final String RESULT_KEY = "result";

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            InputStream in = body.in();
            String json;
            // The finally closes the stream whether or not reading throws.
            try {
                json = fromStream(in);
            } finally {
                in.close();
            }
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(json);
            // A missing status key throws here, and the catch below turns that into a
            // ConversionException, as does a fail status.
            if (Status.fromValue(jsonElement.getAsJsonObject().get(STATUS_KEY).getAsString()) == Status.FAIL) {
                throw new ConversionException(json);
            }
            JsonElement response = jsonElement.getAsJsonObject().get(RESPONSE_KEY);
            JsonElement result = response.getAsJsonObject().get(RESULT_KEY);
            // A String target takes the result's string form directly; for example,
            // {"status":"success","response":{"result":"ok"}} returns ok.
            if (String.class.equals(type)) {
                return result.getAsString();
            } else {
                Gson gson = new Gson();
                return gson.fromJson(result, type);
            }
        } catch (Exception e) {
            // This also wraps the ConversionException thrown for a fail status, so the caller
            // receives that one nested as the cause.
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        return null;
    }

    private String fromStream(InputStream in) throws IOException {
        // InputStreamReader without a charset decodes the bytes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        // Each line is re-joined with CRLF; the JSON parser treats these breaks as whitespace
        // between tokens.
        String newLine = "\r\n";
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }

    private enum Status {
        SUCCESS("success"),
        FAIL("fail");

        private String value;

        Status(String status) {
            value = status;
        }

        /**
         * Returns null for any value other than success or fail, so fromBody lets an unknown
         * status through just like success.
         */
        public static Status fromValue(String val) {
            Status result = null;
            for (Status status : values()) {
                if (status.value.equals(val)) {
                    result = status;
                    break;
                }
            }
            return result;
        }
    }
}
