package com.pelbevik.android.common.box.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Hands every posted event to every subscriber. Posts may come from any thread.
 */
public class EventBus {

    private final Subject<Object, Object> mSubject = new SerializedSubject<>(PublishSubject.create());

    /**
     * The key names the event for the logs only.
     */
    public void post(String key, Object event) {
        mSubject.onNext(event);
    }

    public Observable<Object> observe() {
        return mSubject;
    }
}
