/*
 * Reply wrapper whose nested response carries a list of Parcel entries, with the inherited status
 * check.
 */
package com.pelbevik.android.common.rest.response;

import com.pelbevik.android.common.rest.model.Parcel;

import java.util.List;

public class PickupListResponse extends AbstractResponse {
    public Response response;

    public static class Response{
        public List<Parcel> result;
    }
}
