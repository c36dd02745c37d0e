/*
 * Holds one user's account settings and flags as public fields, with empty-string defaults for
 * most text and -1 for the app build until it is read back. hasToken and hasCredentials test for
 * non-null, non-empty values.
 */
package com.pelbevik.android.common.user;

import java.io.Serializable;

public class User implements Serializable {

    public String login = "";
    public String password = "";
    public String mailboxid = "";
    public String language = "";
    public String[] mailboxid_set = new String[] {};
    public int appBuild = -1;
    public boolean disable_prompt_to_activate_nfc = false;
    public boolean disable_prompt_to_activate_ble = false;
    public String token = "";
    public boolean has_recent_account_changes = false;
    public String phone_number = null;
    public String sms_code = null;
    public boolean open_box_ignore_update_tags = false;

    public boolean hasRecentAccountChanges() {
        return has_recent_account_changes;
    }

    public boolean hasToken() {
        return( token != null && token.length() > 0 );
    }

    /**
     * True only when both phone_number and sms_code are non-null and non-empty; e.g. a phone
     * number with an empty code gives false.
     */
    public boolean hasCredentials() {
        boolean result = false;
        if ( phone_number != null && phone_number.length() > 0 &&
                sms_code != null && sms_code.length() > 0 )
            result = true;
        return result;
    }
}
