/*
 * Model holding a maintenance entry's code, id, operation and parameter as strings.
 */
package com.pelbevik.android.common.rest.model;

public class Maintenance {

    public String code;
    public String id;
    public String operation;
    public String parameter;
}
