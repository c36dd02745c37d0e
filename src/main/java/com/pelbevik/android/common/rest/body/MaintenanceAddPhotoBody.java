/*
 * Request body with a photo value, its type and a description.
 */
package com.pelbevik.android.common.rest.body;

public class MaintenanceAddPhotoBody {
    public String value;
    public String type;
    public String description;
}
