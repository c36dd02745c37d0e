/*
 * Request body with a phone number, a language and an SMS code.
 */
package com.pelbevik.android.common.rest.body;

public class RegisterUserBody {
    public String PhoneNumber;
    public String Language;
    public String SMSCode;
}
