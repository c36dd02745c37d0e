/*
 * Model with four string fields: mailbox, chassis, mainboard and top sheet.
 */
package com.pelbevik.android.common.rest.model;

public class Inventory {

    public String Mailbox;

    public String Chassis;

    public String Mainboard;

    public String TopSheet;

}
