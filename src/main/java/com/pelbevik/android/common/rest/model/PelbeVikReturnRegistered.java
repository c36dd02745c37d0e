/*
 * Model of a registered return with ids and a compact date string that it can reformat for
 * display.
 */
package com.pelbevik.android.common.rest.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PelbeVikReturnRegistered {

    public Integer ParcelId;

    public Integer TransitPointId;

    public String ReturnDate;

    /**
     * Parses ReturnDate with the pattern yyyyMMddHHmmss and renders it as weekday, day, short
     * month, year and time in the default locale.
     */
    public String ReturnDate_Formatted(){
        String date = "";

        // A null ReturnDate or one that fails to parse yields an empty string.
        if(ReturnDate != null)
        {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat outFormat = new SimpleDateFormat("EEEE, d MMM yyyy HH:mm:ss");

            try {
                Date parsed = inFormat.parse(ReturnDate);
                date = outFormat.format(parsed);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }
}
