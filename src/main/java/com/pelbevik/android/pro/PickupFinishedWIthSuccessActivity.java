/*
 * Shows the pickup success layout and titles the action bar. A tap on the back button starts the
 * home screen in a fresh task.
 */
package com.pelbevik.android.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelbevik.android.common.BaseActivity;

/**
 * Success screen at the end of a pickup; its button goes back to the home screen.
 */
public class PickupFinishedWIthSuccessActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_finished_with_success);

        findViewById(R.id.button_back).setOnClickListener(this);
        setActionBarTitle(R.string.screen_pickup_finished_title);
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }

    @Override
    public void onClick(View v)
    {
        Intent i = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the current task, this one
        // included, so pressing back from home cannot return to the finished pickup.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
