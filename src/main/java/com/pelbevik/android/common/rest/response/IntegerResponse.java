/*
 * Reply wrapper with an Integer result, where success also requires that result to equal zero.
 */
package com.pelbevik.android.common.rest.response;

public class IntegerResponse extends AbstractResponse {
    public Response response;

    @Override
    public boolean isSuccess() {
        // Status "success" with result 0 passes; the same status with result 3 fails.
        return super.isSuccess() && response.result == 0;
    }

    public static class Response{
        public Integer result;
    }
}
