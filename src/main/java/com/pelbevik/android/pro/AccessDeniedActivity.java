/*
 * Shows an access-denied screen that hosts AccessDeniedFragment and relays its callbacks. The
 * error type comes from the intent extra "access_denied_error", defaulting to 0. It is passed to
 * the fragment as an argument and kept across recreation through the saved state bundle.
 */
package com.pelbevik.android.pro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.pro.fragment.AccessDeniedFragment;

public class AccessDeniedActivity extends BaseActivity implements
        AccessDeniedFragment.OnFragmentListener
{
    private int mAccessDeniedType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_denied);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        mAccessDeniedType = getIntent().getIntExtra("access_denied_error", 0);

        // Only on first creation; on recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            AccessDeniedFragment fragment = new AccessDeniedFragment();
            Bundle args = new Bundle();
            args.putInt("access_denied_error", mAccessDeniedType);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fragment_access_denied")
                    .commit();
        }

        setActionBarTitle(R.string.screen_21_title);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Same key as the intent extra, so the value read back matches the one taken from the
        // intent in onCreate.
        savedInstanceState.putInt("access_denied_error", mAccessDeniedType);
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so on recreation this saved value replaces the one onCreate read
        // from the intent.
        mAccessDeniedType = savedInstanceState.getInt("access_denied_error");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity info
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getSubtitle()
    {
        return null;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fragment interactions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReportProblem()
    {

    }

    @Override
    public void onBackToStart()
    {
        Intent i = new Intent(this, HomeActivity.class);
        // CLEAR_TOP: if HomeActivity is already in the task, the activities above it, this one
        // included, are finished and the existing instance is brought forward.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onContactOwner()
    {

    }
}
