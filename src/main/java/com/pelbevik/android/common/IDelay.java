package com.pelbevik.android.common;

import rx.Observable;

/**
 * Interface used to implement a delay.
 * <br>
 * The trick is to find a way to not blocking the current thread.
 * Using the Rx solution it will not block the current thread.
 */
public interface IDelay {

  /**
   * Allow caller to make a delay before continuing on UI.
   * @param value Delay to apply before subsriber subcallback will be called.
   * @return A simple Observable you can subcribe.
   */
  Observable<Long> delay(int value);
}
