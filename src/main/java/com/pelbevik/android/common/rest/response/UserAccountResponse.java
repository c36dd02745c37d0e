/*
 * Reply wrapper whose nested response holds one UserAccount, with the inherited status check.
 */
package com.pelbevik.android.common.rest.response;

import com.pelbevik.android.common.rest.model.UserAccount;

public class UserAccountResponse extends AbstractResponse {
    public Response response;

    public static class Response{
        public UserAccount result;
    }
}
