/*
 * Request body for registering a parcel from its scan and photo, with a mailbox id that may be
 * null.
 */
package com.pelbevik.android.common.rest.body;

public class RegisterParcelBody {
    String Scan;

    String Photo;

    Integer MailboxId;

    public RegisterParcelBody(String scan, String photo, Integer mailboxId){
        this.Scan = scan;

        this.Photo = photo;

        this.MailboxId = mailboxId;
    }
}
