package com.pelbevik.android.common;

/**
 * Interface used to reduce and cover all use case of event tracking.
 * <br/>
 * Compliant implementors are {@link BaseActivity} and {@link BaseFragment}.
 */
public interface ITrackable {

  /**
   * Track an event.
   *
   * @param category Event Category.
   * @param action   Event Action.
   */
  void trackEvent(String category, String action);

  /**
   * Track an event.
   *
   * @param category Event Category.
   * @param action   Event Action.
   * @param label    Event Label.
   */
  void trackEvent(String category, String action, String label);

  /**
   * Track an event.
   *
   * @param category Event Category.
   * @param action   Event Action.
   * @param label    Event Label.
   * @param value    Event Value.
   */
  void trackEvent(String category, String action, String label, Long value);
}
