/*
 * Declares parcel delivery and transit-point calls for Retrofit. The four delivery calls take
 * callbacks and run asynchronously. The two transit-point calls return Observables, which send
 * their request on subscription.
 */
package com.pelbevik.android.common.rest.service;

import com.pelbevik.android.common.rest.body.DeliveryExceptionBody;
import com.pelbevik.android.common.rest.body.ParcelTransitValidateBody;
import com.pelbevik.android.common.rest.body.RegisterParcelBody;
import com.pelbevik.android.common.rest.model.ParcelResponse;
import com.pelbevik.android.common.rest.response.IntegerResponse;
import com.pelbevik.android.common.rest.response.MailboxListResponse;
import com.pelbevik.android.common.rest.response.StringResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface ParcelService {
    @GET("/Api.Parcels.svc/parcels/delivering/list")
    void getParcels(@Query("gps") String gps, Callback<ParcelResponse> response);

    /**
     * The reply is typed as Object, so callers get no AbstractResponse status or isSuccess check.
     */
    @POST("/Api.Parcels.svc/parcels/delivering/exception")
    void deliveryException(@Body DeliveryExceptionBody body, Callback<Object> response);

    @GET("/Api.Parcels.svc/parcels/delivering/validate")
    void validateDelivery(@Query("id") Long id, Callback<Object> response);

    /**
     * Mixes a query id with a JSON body. The StringResponse counts as success only with a
     * non-empty result.
     */
    @POST("/Api.Parcels.svc/parcels/transit/validate")
    void parcelTransitValidate(@Query("id") Long id, @Body ParcelTransitValidateBody body, Callback<StringResponse> response);

    /**
     * transitpointId fills the path and the parcel data goes in the body. Success needs a zero
     * result.
     */
    @POST("/Api.Parcels.svc/transitpoint/{transitpoint_id}/parcel/register")
    Observable<IntegerResponse> register(@Path("transitpoint_id") Integer transitpointId, @Body RegisterParcelBody body);

    @GET("/Api.Parcels.svc/transitpoint/{transitpoint_id}/mailbox/list")
    Observable<MailboxListResponse> mailbox_list(@Path("transitpoint_id") Integer transitpointId);
}
