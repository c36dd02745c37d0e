/*
 * Maps the JSON keys authorization and tag onto the level and tag_id fields.
 */
package com.pelbevik.android.common.rest.model;

import com.google.gson.annotations.SerializedName;

public class TagAuthorization {

    @SerializedName("authorization")
    public Integer level;

    @SerializedName("tag")
    public String tag_id;
}
