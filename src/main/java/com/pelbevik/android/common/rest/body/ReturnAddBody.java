/*
 * Request body pairing a nullable integer id with a photo string.
 */
package com.pelbevik.android.common.rest.body;

public class ReturnAddBody {
    public Integer id;
    public String photo;
}
