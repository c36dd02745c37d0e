/*
 * Request body wrapping one string value passed to the constructor.
 */
package com.pelbevik.android.common.rest.body;

public class MailboxTagsHashBody {

    String value;

    public MailboxTagsHashBody(String _value) {

        value = _value;
    }
}
