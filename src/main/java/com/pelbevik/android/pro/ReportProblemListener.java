/*
 * Lets the form fragment pass submit and photo presses to its activity.
 */
package com.pelbevik.android.pro;

interface ReportProblemListener {

    public void onSubmitButton();
    public void onPhotoButton();
}
