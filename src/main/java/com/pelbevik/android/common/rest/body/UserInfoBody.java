/*
 * Request body built by copying each of its ten fields from a UserDeviceInfo at construction, so
 * later changes to that source object are not seen here.
 */
package com.pelbevik.android.common.rest.body;

import com.pelbevik.android.common.user.UserDeviceInfo;

public class UserInfoBody {
    public String mailbox;
    public String type;
    public String udid;
    public String app_type;
    public int app_build;
    public String device_model_name;
    public String macaddress;
    public String language;
    public String os;
    public String timezone;

    /**
     * A null userDeviceInfo throws NullPointerException on the first read; each assignment is
     * independent, so their order has no effect.
     */
    public UserInfoBody(UserDeviceInfo userDeviceInfo) {
        mailbox = userDeviceInfo.mailbox;
        macaddress = userDeviceInfo.macaddress;
        os = userDeviceInfo.os;
        device_model_name = userDeviceInfo.device_model_name;
        app_type = userDeviceInfo.app_type;
        app_build = userDeviceInfo.app_build;
        udid = userDeviceInfo.udid;
        language = userDeviceInfo.language;
        type = userDeviceInfo.type;
        timezone = userDeviceInfo.timezone;
    }
}
