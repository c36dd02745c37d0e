/*
 * Reply wrapper whose nested response carries a list of TagAuthorization entries, with the
 * inherited status check.
 */
package com.pelbevik.android.common.rest.response;

import com.pelbevik.android.common.rest.model.TagAuthorization;

import java.util.List;

public class TagUpdateResponse extends AbstractResponse {
    public Response response;

    public static class Response{
        public List<TagAuthorization> result;
    }
}
