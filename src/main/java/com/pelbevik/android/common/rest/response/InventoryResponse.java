/*
 * Reply wrapper whose nested response holds a single Inventory, with the inherited status check.
 */
package com.pelbevik.android.common.rest.response;

import com.pelbevik.android.common.rest.model.Inventory;

public class InventoryResponse extends AbstractResponse {
    public Response response;

    public static class Response{
        public Inventory result;
    }
}
