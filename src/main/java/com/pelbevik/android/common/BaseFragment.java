package com.pelbevik.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbevik.android.common.util.FragmentActivityToolbox;

import retrofit.RetrofitError;

/**
 * Base {@link Fragment} class, the parent for any {@link android.app.Fragment}
 * derived classes.
 */
public class BaseFragment extends Fragment implements ITrackable {

  /**
   * Each fragment holds its own toolbox instance.
   */
  protected FragmentActivityToolbox mToolbox = new FragmentActivityToolbox();

  // region Mimic the Activity Method Behavior
  /**
   * Return the application {@link android.content.Context} of the hosting
   * {@link android.app.Activity}.
   *
   * @return The application {@link android.content.Context} linked to this {@link android.app.Fragment}.
   */
  public Context getApplicationContext() {
    // getActivity() is null before the fragment is attached and after it is detached, so this
    // throws then. Call it only while attached.
    return getActivity().getApplicationContext();
  }

  /**
   * Detach your Activity's context from your Service.
   *
   * @param connection An already connected {@link android.content.ServiceConnection}.
   */
  public void unbindService(ServiceConnection connection) {
    // The binding belongs to the hosting activity's context, so the connection must have been
    // bound through that same activity.
    getActivity().unbindService(connection);
  }

  /**
   * Bind the fragment context the started service
   * <br/><br/>
   * Same behavior Activity.bindService()
   *
   * @param intent     Intent use to find the service.
   * @param connection The {@link android.content.ServiceConnection} instance to use.
   * @param mode       The {@code mode} flag to supply.
   *
   * @return {@code true} if you have bound it, {@code false} otherwise.
   */
  public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
    // Binds through the activity, so the binding lasts as long as the activity, not the fragment.
    // Unbind with unbindService before the activity goes away.
    return getActivity().bindService(intent, connection, mode);
  }
  // endregion

  protected boolean isOnline() {
    // This and the helpers below pass getActivity(), which is null while the fragment is detached.
    // Call them only while attached.
    return mToolbox.isOnline(this.getActivity());
  }

  protected void setActionBarTitle(int resourceId) {
    mToolbox.setActionBarTitle(this.getActivity(), resourceId);
  }

  protected void setActionBarTitle(String title) {
    mToolbox.setActionBarTitle(this.getActivity(), title);
  }

  protected void showNotification(String title, String message, Class activityClass) {
    mToolbox.showNotification(this.getActivity(), title, message, activityClass);
  }

  protected boolean hasNfcFeature() {
    return mToolbox.hasNfcFeature(this.getActivity());
  }

  protected boolean hasBleFeature() {
    return mToolbox.hasBleFeature(this.getActivity());
  }

  protected boolean isNfcEnabled() {
    return mToolbox.isNfcEnabled(this.getActivity());
  }

  protected boolean isBleEnabled() {
    return mToolbox.isBleEnabled(this.getActivity());
  }

  // region Dialog Helpers

  protected MaterialDialog showDialog(String title, String message, Drawable icon) {
    // Same as the two-argument overload below, with an icon added to the dialog.
    return mToolbox.showDialog(this.getActivity(), title, message, icon);
  }

  protected MaterialDialog showDialog(String title, String message) {
    return mToolbox.showDialog(this.getActivity(), title, message);
  }

  /**
   * Show a wait dialog.
   */
  protected void showWaitDialog(String title) {
    mToolbox.showWaitDialog(this.getActivity(), title);
  }

  protected void closeWaitDialog() {
    mToolbox.closeWaitDialog(this.getActivity());
  }

  /**
   * Show an error dialog to let the user now what could append.
   */
  protected void showErrorWhileRequestingDialog() {
    mToolbox.showErrorWhileRequestingDialog(this.getActivity());
  }

  /**
   * Show an error dialog to inform the user about the status of his network connection.
   */
  protected void showErrorBadNetworkConnectionDialog() {
    mToolbox.showErrorBadNetworkConnectionDialog(this.getActivity());
  }

  protected void showErrorDialog(String message) {
    mToolbox.showErrorDialog(this.getActivity(), message);
  }

  // endregion

  protected void onRequestError(Throwable e) {
    mToolbox.onRequestError(this.getActivity(), e);
  }

  protected void onRequestError(RetrofitError.Kind k, Throwable e) {
    mToolbox.onRequestError(this.getActivity(), k, e);
  }

  /**
   * Call the PackageManager getPackageManager() method.
   */
  public PackageManager getPackageManager() {
    // Throws a NullPointerException when the fragment is not attached.
    return this.getActivity().getPackageManager();
  }

  @Override
  public void trackEvent(String category, String action) {
    mToolbox.trackEvent(this.getActivity(), category, action);
  }

  @Override
  public void trackEvent(String category, String action, String label) {
    mToolbox.trackEvent(this.getActivity(), category, action, label);
  }

  @Override
  public void trackEvent(String category, String action, String label, Long value) {
    mToolbox.trackEvent(this.getActivity(), category, action, label, value);
  }

}
