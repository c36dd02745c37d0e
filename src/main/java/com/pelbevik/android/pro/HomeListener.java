package com.pelbevik.android.pro;

import com.pelbevik.android.common.enumeration.ActionType;
import com.pelbevik.android.common.enumeration.InputType;

/**
 * Package-private, so only types in com.pelbevik.android.pro can use or implement it.
 */
interface HomeListener
{
    boolean validateMailboxId(String id);

    void vibrate();

    void request_receiveCode(String mailbox_id, InputType inputType, ActionType actionType);

    void onTabChanged(ActionType tag);
}
