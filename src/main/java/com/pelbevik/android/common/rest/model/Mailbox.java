package com.pelbevik.android.common.rest.model;

/**
 * A mailbox of a transit point's list.
 */
public class Mailbox {
}
