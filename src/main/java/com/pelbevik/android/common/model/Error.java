/*
 * Plain mutable holder for an error's numeric id and message, defaulting to 0 and an empty string.
 */
package com.pelbevik.android.common.model;

public class Error {

    public int id = 0;
    public String message = "";

}
