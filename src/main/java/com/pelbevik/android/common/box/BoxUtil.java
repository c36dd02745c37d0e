/*
 * isMailbox accepts a string only when it consists entirely of five to nine ASCII digits.
 */
package com.pelbevik.android.common.box;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxUtil
{
    public static boolean
    isMailbox(String value)
    {
        Pattern p = Pattern.compile("\\d{5,9}");
        Matcher m = p.matcher(value);
        // matches() needs the whole string to fit, so "12345a" or a ten-digit value is rejected.
        return m.matches();
    }
}
