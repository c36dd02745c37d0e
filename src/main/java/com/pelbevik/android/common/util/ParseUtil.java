/*
 * Supplies the push device token of the current Parse installation through two cold Observables
 * that differ only in the channel they join. Each subscription reruns the body. If the
 * installation already has an object ID and a token, the token is emitted at once. Otherwise the
 * installation is saved synchronously, the channel is joined in the background, and the token is
 * read and emitted from that callback.
 */
package com.pelbevik.android.common.util;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import rx.Observable;
import rx.Subscriber;

public class ParseUtil {
    /**
     * Channel joined by GET_PRO_DEVICE_TOKEN when the installation lacks an ID or token;
     * OWNER_PARSE_CHANNEL has the same role for GET_OWNER_DEVICE_TOKEN.
     */
    private static final String PRO_PARSE_CHANNEL = "news";
    private static final String OWNER_PARSE_CHANNEL = "delivery";
    public static final Observable<String> GET_PRO_DEVICE_TOKEN = Observable.create(
            new Observable.OnSubscribe<String>() {
                @Override
                public void call(final Subscriber<? super String> subscriber) {
                    // Both values are read before a path is chosen, so a token without an object
                    // ID, or the reverse, still goes through save and subscribe.
                    String installationId = getInstallationId();
                    final String deviceToken = getDeviceToken();

                    if (installationId != null && deviceToken != null) {
                        // Emits one token and completes, unless the subscriber has already
                        // unsubscribed, in which case nothing is sent.
                        if (deviceToken != null && !subscriber.isUnsubscribed()) {
                            subscriber.onNext(deviceToken);
                            subscriber.onCompleted();
                        }
                    } else {
                        // Could not get the installation ID or the device token

                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        // save() blocks whichever thread subscribed; its ParseException is caught
                        // below and passed to onError.
                        try {
                            //Save and continue
                            installation.save();

                            // The stream stays open until this callback runs, and the captured
                            // subscriber receives the result on the callback's thread.
                            ParsePush.subscribeInBackground(
                                    PRO_PARSE_CHANNEL,
                                    new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                // The token is read again because the copy taken at
                                                // the start may have been missing.
                                                String deviceToken = getDeviceToken();
                                                if (!subscriber.isUnsubscribed()) {
                                                    subscriber.onNext(deviceToken);
                                                    subscriber.onCompleted();
                                                }
                                            } else {
                                                // A failed channel subscription ends the stream with
                                                // the Parse error instead of a token.
                                                if (!subscriber.isUnsubscribed()) {
                                                    subscriber.onError(e);
                                                }
                                            }
                                        }
                                    }
                            );
                        } catch (com.parse.ParseException e) {
                            subscriber.onError(e);
                        }
                    }
                }
            }
    );

    /**
     * Same flow as GET_PRO_DEVICE_TOKEN but joining OWNER_PARSE_CHANNEL, so a change to the shared
     * logic has to be made in both copies.
     */
    public static final Observable<String> GET_OWNER_DEVICE_TOKEN = Observable.create(
            new Observable.OnSubscribe<String>() {
                @Override
                public void call(final Subscriber<? super String> subscriber) {
                    String installationId = getInstallationId();
                    final String deviceToken = getDeviceToken();

                    if (installationId != null && deviceToken != null) {
                        if (deviceToken != null && !subscriber.isUnsubscribed()) {
                            subscriber.onNext(deviceToken);
                            subscriber.onCompleted();
                        }
                    } else {
                        // Could not get the installation ID or the device token

                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        try {
                            //Save and continue
                            installation.save();

                            ParsePush.subscribeInBackground(
                                    OWNER_PARSE_CHANNEL,
                                    new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                String deviceToken = getDeviceToken();
                                                if (!subscriber.isUnsubscribed()) {
                                                    subscriber.onNext(deviceToken);
                                                    subscriber.onCompleted();
                                                }
                                            } else {
                                                if (!subscriber.isUnsubscribed()) {
                                                    subscriber.onError(e);
                                                }
                                            }
                                        }
                                    }
                            );
                        } catch (com.parse.ParseException e) {
                            subscriber.onError(e);
                        }
                    }
                }
            }
    );

    /**
     * Get the ParseInstallation ID
     *
     * @return installationId - the installation ID
     */
    public static String getInstallationId() {
        // The object ID stays null until the installation has been saved, which is the check the
        // Observables use to decide whether to save.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        String installationId = installation.getObjectId();
        return installationId;
    }

    /**
     * Get the Device Token
     *
     * @return deviceToken - the device token
     */
    public static String getDeviceToken() {
        // Reads the "deviceToken" key of the current installation, giving null when the key is
        // absent.
        String deviceToken =
                (String) ParseInstallation.getCurrentInstallation().get("deviceToken");
        return deviceToken;
    }
}
