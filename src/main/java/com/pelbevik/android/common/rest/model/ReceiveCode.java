/*
 * Model of a code response with a status and a nested result; its helpers classify the status and
 * pull a maintenance id out of the result code.
 */
package com.pelbevik.android.common.rest.model;

public class ReceiveCode {

    public String status;
    public Response response;

    public static class Result {

        public String mailbox_id;
        public Integer timestamp;
        public Integer last_log_id;
        public String code;
        public boolean is_consumed;
        public boolean updatetags;
    }

    public static class Response {

        public String request;
        public Result result;
    }

    public boolean isSuccess() {

        // The comparison is case-sensitive, and a null status counts as neither success nor
        // maintenance.
        return status != null && status.equals("success");
    }

    public boolean needMaintenance() {

        return status != null && status.equals("maintenance");
    }

    public Integer getMaintenanceId() {

        Integer id = null;

        if (needMaintenance()) {
            try {

                // Removes every "maintenance/" occurrence and parses the rest, so maintenance/42
                // gives 42; a missing response, result or code, or a non-numeric rest, leaves id
                // null.
                id = Integer.parseInt(response.result.code.replace("maintenance/", ""));
            } catch (NumberFormatException | NullPointerException e) {
                // Missing or malformed code: no maintenance id
            }
        }

        return id;
    }

    public boolean needUpdateTags() {

        // Each level is null-checked, so a missing response or result gives false.
        return response != null && response.result != null && response.result.updatetags;
    }
}
