/*
 * Request body carrying an id, an action and a description, each set once by the constructor.
 */
package com.pelbevik.android.common.rest.body;

public class DeliveryExceptionBody {

    Long id;
    String action;
    String description;

    public DeliveryExceptionBody(Long id, String action, String description) {
        this.id = id;

        this.action = action;

        this.description = description;
    }
}
