/*
 * Reply wrapper whose nested response carries a list of PelbeVikReturnRegistered entries, with the
 * inherited status check.
 */
package com.pelbevik.android.common.rest.response;

import com.pelbevik.android.common.rest.model.PelbeVikReturnRegistered;

import java.util.List;

public class ReturnListResponse extends AbstractResponse {
    public Response response;

    public static class Response{
        public List<PelbeVikReturnRegistered> result;
    }
}
