/*
 * Base for server reply wrappers; it holds the status string and a success test that subclasses
 * may tighten.
 */
package com.pelbevik.android.common.rest.response;

abstract public class AbstractResponse {
    public String status;

    public boolean isSuccess() {
        boolean responeStatus = false;
        // A missing status counts as failure, and the match is case-sensitive, so "Success" fails.
        if(status != null) {
            responeStatus = status.equals("success");
        }
        return responeStatus;
    }
}
