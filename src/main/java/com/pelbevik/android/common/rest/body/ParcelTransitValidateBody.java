/*
 * Request body holding one photo string, given to the constructor.
 */
package com.pelbevik.android.common.rest.body;

    public class ParcelTransitValidateBody {
        public ParcelTransitValidateBody(String photo)
        {
            this.Photo = photo;
        }

        String Photo;
    }
