/*
 * Account model holding an API string plus lists of owned and delegated mailboxes.
 */
package com.pelbevik.android.common.rest.model;

import java.util.List;

public class UserAccount {
    public String Api;
    public List<UserMailbox> MailboxDelegate;
    public List<UserMailbox> MailboxOwner;
}
