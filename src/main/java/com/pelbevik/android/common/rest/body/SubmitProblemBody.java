/*
 * Request body holding a problem's description and its category.
 */
package com.pelbevik.android.common.rest.body;

public class SubmitProblemBody {
    public String Description;
    public String Category;
}
