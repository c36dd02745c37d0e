/*
 * Request body with four string fields: mailbox, chassis, mainboard and top sheet.
 */
package com.pelbevik.android.common.rest.body;

public class MaintenanceInventoryBody {

    public String Mailbox;

    public String Chassis;

    public String Mainboard;

    public String TopSheet;
}
