/*
 * Mailbox entry with an Id, a Name and a Numero, all strings.
 */
package com.pelbevik.android.common.rest.model;

public class UserMailbox {
    public String Id;
    public String Name;
    public String Numero;
}
