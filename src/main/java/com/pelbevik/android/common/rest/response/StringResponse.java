/*
 * Reply wrapper with a String result.
 */
package com.pelbevik.android.common.rest.response;

public class StringResponse extends AbstractResponse {

    public Response response;

    @Override
    public boolean isSuccess() {
        // Status "success" with result "abc" passes; an empty or null result fails even when the
        // status is success.
        return super.isSuccess() && response.result != null && response.result.length() > 0;
    }

    public static class Response {
        public String result;
    }


}
