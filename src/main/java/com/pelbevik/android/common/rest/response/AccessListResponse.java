/*
 * Reply wrapper whose nested response carries a list of Access entries, with the inherited status
 * check.
 */
package com.pelbevik.android.common.rest.response;

import com.pelbevik.android.common.rest.model.Access;

import java.util.List;

public class AccessListResponse extends AbstractResponse {
    public AccessListResponse.Response response;

    public static class Response{
        public List<Access> result;
    }
}
