package com.pelbevik.android.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelbevik.android.common.fragment.InstructionFragment;
import com.pelbevik.android.common.util.FragmentActivityToolbox;

import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

import rx.Observable;

/**
 * Base Activity class, the parent for any {@link android.app.Activity}
 * derived classes.
 */
public class BaseActivity extends AppCompatActivity implements ITrackable, IDelay,
    InstructionFragment.IInstructionActivity {

  /**
   * Shared by every BaseActivity instance. It counts activities between onStart and onStop;
   * activities that do not extend this class are not counted.
   */
  private static int mCount = 0;

  protected FragmentActivityToolbox mToolbox = new FragmentActivityToolbox();

  /**
   * {@see IDelay} interface method implementation.
   * <br>You can use this method to wait without blocking the Ui or the thread
   * on which you call this methode.
   *
   * @param  value Delay to apply (ms)
   *
   * @return Observable emitting a number (an thus letting you subscribe).
   */
  @Override
  public Observable<Long> delay(int value) {
    // interval waits value ms before its first tick and then repeats. take(1) keeps only that
    // first tick (0L) and then completes. RxJava emits interval on its computation scheduler by
    // default, so observe on the main thread before touching views.
    Observable<Long> timer = Observable.interval(value, TimeUnit.MILLISECONDS).take(1);

    return timer;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Respond to the action bar's Up/Home button
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // Null when no parent activity is declared, so Up then behaves like Back.
        if (upIntent != null) {
          // True when this activity runs in another app's task. A new task with the parent stack
          // is built instead of navigating inside the current one.
          if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
          } else {
            NavUtils.navigateUpTo(this, upIntent);
          }
        } else {
          onBackPressed();
        }

        // Returning true marks the Up event as handled.
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    EasyTracker.getInstance(this).activityStart(this);
    ++mCount;
  }

  @Override
  protected void onStop() {
    // Android starts the next activity before stopping the previous one, so the count reaches zero
    // only when no BaseActivity is started. The hook runs before super.onStop().
    EasyTracker.getInstance(this).activityStop(this);
    --mCount;

    if (mCount == 0) {
      willEnterBackground();
    }

    super.onStop();
  }

  /**
   * Called from onStop when the last started BaseActivity stops. It does nothing by default;
   * override it to react to the app going to the background.
   */
  protected void willEnterBackground() {
    // Do here the behavior to enact when the application is put
    // in background
  }

  protected void setKeepScreenOn(boolean value) {
    if (value) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // #region SubTitle
  @Override
  public String getSubtitle() {
    return getLocalClassName();
  }

  @Override
  public int[] getSubtitlePadding() {
    // A new array is built on each call, so a caller may change it without affecting other
    // callers.
    return new int[]{
        10, 10, 10, 10
    };
  }
  // #endregion SubTitle

  /**
   * Detect if an {@link android.content.Context} is debuggable.
   */
  public boolean isDebug(Context activity) {
    return mToolbox.isDebug(activity);
  }

  protected boolean isOnline() {
    return mToolbox.isOnline(this);
  }

  protected void setActionBarTitle(int resourceId) {
    mToolbox.setActionBarTitle(this, resourceId);
  }

  protected void setActionBarTitle(String title) {
    mToolbox.setActionBarTitle(this, title);
  }

  protected void showNotification(String title, String message, Class activityClass) {
    mToolbox.showNotification(this, title, message, activityClass);
  }

  protected boolean hasNfcFeature() {
    return mToolbox.hasNfcFeature(this);
  }

  protected boolean hasBleFeature() {
    return mToolbox.hasBleFeature(this);
  }

  protected boolean isNfcEnabled() {
    return mToolbox.isNfcEnabled(this);
  }

  protected boolean isBleEnabled() {
    return mToolbox.isBleEnabled(this);
  }

  // region Dialog Helpers

  protected MaterialDialog showDialog(String title, CharSequence message) {
    return mToolbox.showDialog(this, title, message);
  }

  /**
   * Show a wait dialog.
   */
  protected void showWaitDialog(String title) {
    mToolbox.showWaitDialog(this, title);
  }

  protected void closeWaitDialog() {
    mToolbox.closeWaitDialog(this);
  }

  /**
   * Show an error dialog to let the user now what could append.
   */
  protected void showErrorWhileRequestingDialog() {
    mToolbox.showErrorWhileRequestingDialog(this);
  }

  /**
   * Show an error dialog to inform the user about the status of his network connection.
   */
  protected void showErrorBadNetworkConnectionDialog() {
    mToolbox.showErrorBadNetworkConnectionDialog(this);
  }

  protected void showErrorDialog(String message) {
    mToolbox.showErrorDialog(this, message);
  }

  // endregion


  protected void onRequestError(Throwable cause) {
    mToolbox.onRequestError(this, cause);
  }

  protected void onRequestError(RetrofitError.Kind kind, Throwable cause) {
    mToolbox.onRequestError(this, kind, cause);
  }

  @Override
  public void trackEvent(String category, String action) {
    mToolbox.trackEvent(this, category, action);
  }

  @Override
  public void trackEvent(String category, String action, String label) {
    mToolbox.trackEvent(this, category, action, label);
  }

  @Override
  public void trackEvent(String category, String action, String label, Long value) {
    mToolbox.trackEvent(this, category, action, label, value);
  }
}
