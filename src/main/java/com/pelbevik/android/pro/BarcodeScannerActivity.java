/*
 * Runs a full-screen camera barcode scanner and reports one result to the caller. Accepted codes
 * finish with RESULT_OK and the code under "result". Any other code finishes with RESULT_CANCELED
 * and an error string under the same key.
 */
package com.pelbevik.android.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import timber.log.Timber;

public class BarcodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler
{

    /**
     * Prefix removed from URL-style codes so only the remainder is returned.
     */
    private static final String URL_FORMAT = "http://delivery-box.example/";
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The handler is set and the camera started here and stopped in onPause, so the camera is
        // held only while the activity is in the foreground.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult)
    {
        Timber.d(rawResult.getText());
        Timber.d(rawResult.getBarcodeFormat().toString());

        String result = rawResult.getText();
        Intent i = new Intent();
        boolean matches;
        try
        {
            // "12345" parses to 12345, which is above 9999, so it is accepted as is; "0042" parses
            // to 42 and is rejected; "abc" throws and falls through to the URL check.
            int parcelId = Integer.parseInt(result);
            if (parcelId > 9999)
            {
                matches = true;
            }
            else
            {
                matches = false;
            }
        }
        catch (NumberFormatException numFormatException)
        {
            matches = false;
        }
        if (!matches)
        {
            matches = result.startsWith(URL_FORMAT);
            // replace removes every occurrence, so prefix + "12345" returns "12345".
            result = result.replace(URL_FORMAT, "");
        }
        if (matches)
        {
            i.putExtra("result", result);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        else
        {
            i.putExtra("result", getString(R.string.unrecognized_barcode));
            setResult(Activity.RESULT_CANCELED, i);
            finish();
        }
    }
}
