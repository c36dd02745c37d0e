/*
 * Ends a delivery by hosting DeliveryFinishFragment for the mailbox id given in the intent extra
 * "mailboxid". When the fragment reports completion, the activity opens the device home screen.
 * The base class calls willEnterBackground, which sets a flag; the next onStart then clears the
 * task and relaunches HomeActivity, so returning to the app never lands back on this screen.
 * finish is overridden to do nothing, so this activity stays in place until that task clear
 * removes it.
 */
package com.pelbevik.android.pro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.pro.fragment.DeliveryFinishFragment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that handles the end of a delivery process
 */
public class DeliveryFinishActivity extends BaseActivity implements DeliveryFinishFragment.OnDeliveryFinishListener
{
    private String mMailboxId;
    private String mTitle = "";

    /**
     * Written from the willEnterBackground hook and read and reset in onStart; the flag is
     * one-shot, so only the first start after backgrounding redirects.
     */
    private AtomicBoolean mDidEnterBackground = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_finish);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        mMailboxId = getIntent().getStringExtra("mailboxid");

        // Adds the fragment only on first creation; after recreation the fragment manager already
        // holds the restored one.
        if (savedInstanceState == null)
        {
            DeliveryFinishFragment fragment = new DeliveryFinishFragment();
            Bundle args = new Bundle();
            args.putString("mailboxid", mMailboxId);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fragment_delivery_finish")
                    .commit();
        }

        setActionBarTitle(R.string.screen_421_title);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // When coming back from the background, go back to home.
        if (mDidEnterBackground.get())
        {
            // Reset before starting HomeActivity so a later onStart does not redirect again.
            mDidEnterBackground.set(false);

            Intent home = new Intent(this, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK discards the current task, this activity included, and
            // starts HomeActivity as the new root; the overridden finish plays no part in removing
            // it.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Dirty hack
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void finish()
    {
        // Do nothing.
    }

    @Override
    protected void willEnterBackground()
    {
        // Only records the event; the redirect happens later in onStart, when the activity becomes
        // visible again.
        mDidEnterBackground.set(true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // State Handling
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // mTitle starts as "" and is only carried through save and restore here; getString may
        // return null if the key is absent.
        savedInstanceState.putString("title", mTitle);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mTitle = savedInstanceState.getString("title");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity info
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getSubtitle()
    {
        return "Delivery finished";
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fragment interactions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDeliveryFinish()
    {
        // Go back to the home screen
        Intent i = new Intent(Intent.ACTION_MAIN);
        // The HOME category targets the device launcher rather than this app's HomeActivity,
        // leaving this task in the background.
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
