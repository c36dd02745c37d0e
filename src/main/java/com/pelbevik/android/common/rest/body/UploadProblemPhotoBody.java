/*
 * Request body wrapping a single string value in a public field.
 */
package com.pelbevik.android.common.rest.body;

public class UploadProblemPhotoBody {
    public String value;
}
