/*
 * Reply wrapper whose nested response carries a list of Mailbox entries, with the inherited status
 * check.
 */
package com.pelbevik.android.common.rest.response;

import com.pelbevik.android.common.rest.model.Mailbox;

import java.util.List;

public class MailboxListResponse extends AbstractResponse {

    public Response response;

    public static class Response{
        public List<Mailbox> result;
    }
}
