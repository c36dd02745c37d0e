/*
 * Declares the mailbox REST API as a Retrofit interface, with one HTTP call per method and the
 * mailbox identifier filling each {mailbox} path segment. Methods returning an Observable send
 * their request only when subscribed, and they send it again on each new subscription. Methods
 * with a trailing Callback run asynchronously and report through it. The two methods that return
 * IntegerResponse directly block the calling thread. Typed replies expose isSuccess from
 * AbstractResponse for status checks. Methods typed with the raw client Response skip body
 * conversion and leave parsing to the caller.
 */
package com.pelbevik.android.common.rest.service;

import com.pelbevik.android.common.rest.body.LogsAddAllBody;
import com.pelbevik.android.common.rest.body.MailboxTagsHashBody;
import com.pelbevik.android.common.rest.body.MaintenanceAddPhotoBody;
import com.pelbevik.android.common.rest.body.MaintenanceCalibrationBody;
import com.pelbevik.android.common.rest.body.MaintenanceInstallBody;
import com.pelbevik.android.common.rest.body.MaintenanceInventoryBody;
import com.pelbevik.android.common.rest.body.ReturnAddBody;
import com.pelbevik.android.common.rest.body.SubmitProblemBody;
import com.pelbevik.android.common.rest.body.UploadProblemPhotoBody;
import com.pelbevik.android.common.rest.model.Parcel;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.response.AccessListResponse;
import com.pelbevik.android.common.rest.response.IntegerResponse;
import com.pelbevik.android.common.rest.response.InventoryResponse;
import com.pelbevik.android.common.rest.response.PickupListResponse;
import com.pelbevik.android.common.rest.response.ReturnListResponse;
import com.pelbevik.android.common.rest.response.StringResponse;
import com.pelbevik.android.common.rest.response.TagUpdateResponse;

import java.net.SocketTimeoutException;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface MailboxService {

	/**
	 * Sends the return data as the request body; success needs status success and a result of
	 * exactly zero.
	 */
	@POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/return/add")
	Observable<IntegerResponse> return_add(@Path("mailbox") String mailbox, @Body ReturnAddBody returnAddBody);

	/**
	 * The server cancels the return through a plain GET, and a null id leaves the id parameter out
	 * of the URL.
	 */
	@GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/return/cancel")
	Observable<IntegerResponse> return_cancel(@Path("mailbox") String mailbox, @Query("id") Integer id);

	@GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/return")
	Observable<ReturnListResponse> return_list(@Path("mailbox") String mailbox);

	@GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/inventory")
	Observable<InventoryResponse> maintenance_get_inventory(@Path("mailbox") String mailbox);

	/**
	 * Shares its path with maintenance_get_inventory; only the HTTP method and the body tell the
	 * two calls apart.
	 */
	@POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/inventory")
	Observable<InventoryResponse> maintenance_post_inventory(@Path("mailbox") String mailbox, @Body MaintenanceInventoryBody body);

	/**
	 * A StringResponse passes isSuccess only when its result string is non-empty.
	 */
	@POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/install")
	Observable<StringResponse> maintenance_post_install(@Path("mailbox") String mailbox, @Body MaintenanceInstallBody body);

	@POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/calibration")
	Observable<StringResponse> maintenance_post_calibatrion(@Path("mailbox") String mailbox, @Body MaintenanceCalibrationBody body);

	@POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/photo/add")
	Observable<IntegerResponse> maintenance_add_photo(@Path("mailbox") String mailbox, @Body MaintenanceAddPhotoBody body);

	/**
	 * Returns the raw HTTP response, so the caller must read and parse the body itself.
	 */
	@GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/maintenance/{maintenance_id}")
	Observable<Response> getMaintenance(@Path("mailbox") String mailbox, @Path("maintenance_id") Integer maintanenceId);

	/**
	 * A null result leaves the result parameter out of the query string.
	 */
	@GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/maintenance/{maintenance_id}/confirm")
	Observable<Response> confirmMaintenance(@Path("mailbox") String mailbox, @Path("maintenance_id") Integer maintanenceId, @Query("result") Integer result);

    /**
     * Synchronous variant: it blocks until the server answers, so it must not run on the Android
     * main thread.
     */
    @POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/logs/add")
    IntegerResponse logs_addAll(@Path("mailbox") String mailbox, @Body LogsAddAllBody logsAddAllBody) throws SocketTimeoutException;

    /**
     * Asynchronous variant of the same endpoint; the outcome arrives through the callback instead
     * of a return value.
     */
    @POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/logs/add")
    void logs_addAll(@Path("mailbox") String mailbox, @Body LogsAddAllBody logsAddAllBody, Callback<IntegerResponse> response);

    /**
     * The scanid query value identifies the pickup in this call and in the other pickup endpoints
     * below.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/accept")
    Observable<Response> acceptPickup(@Path("mailbox") String mailbox, @Query("scanid") String scanId);

    /**
     * The four permission flags are primitive ints, so each is always sent as its decimal value. A
     * String argument that is null is omitted from the URL.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/access/change")
    Observable<IntegerResponse> accessChange(@Path("mailbox") String mailbox, @Query("accessid") String accessId, @Query("userid") String userId, @Query("email") String email, @Query("firstname") String firstName, @Query("lastname") String lastName, @Query("canmanage") int canManage, @Query("canreceive") int canReceive, @Query("cansend") int canSend, @Query("canopen") int canOpen);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/access/list")
    Observable<AccessListResponse> accessList(@Path("mailbox") String mailbox);

    /**
     * Weight travels as a string query value; the raw response leaves reading the price to the
     * caller.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/price")
    Observable<Response> calulatePrice(@Path("mailbox") String mailbox, @Query("scanid") String scanId, @Query("weight") String weight);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/delivery")
    Observable<IntegerResponse> delivery(@Path("mailbox") String mailbox);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/forget")
    Observable<Response> forgetPickup(@Path("mailbox") String mailbox, @Query("scanid") String scanId);

    /**
     * Parses the body straight into a Parcel with no AbstractResponse wrapper, so there is no
     * status or isSuccess check.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/get")
    Observable<Parcel> getPickup(@Path("mailbox") String mailbox, @Query("scanid") String scanId);

    /**
     * packetstate is always sent, because the int parameter cannot be null.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/list")
    Observable<PickupListResponse> getPickupList(@Path("mailbox") String mailbox, @Query("packetstate") int packetState);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/status")
    Observable<IntegerResponse> getStatus(@Path("mailbox") String mailbox);

    /**
     * This overload leaves skipmaintenance out of the URL, while the next one always sends true or
     * false.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/receivecode")
    Observable<ReceiveCode> receiveCode(@Path("mailbox") String mailbox);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/receivecode")
    Observable<ReceiveCode> receiveCode(@Path("mailbox") String mailbox, @Query("skipmaintenance") boolean skipmaintenance);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/refuse")
    Observable<Response> refusePickup(@Path("mailbox") String mailbox, @Query("scanid") String scanId);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/remove")
    Observable<Response> removePickup(@Path("mailbox") String mailbox, @Query("scanid") String scanId);

    /**
     * The new status is passed as free text in the query string.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/status")
    Observable<Response> setPickupStatus(@Path("mailbox") String mailbox, @Query("scanid") String scanId, @Query("status") String status);

    @POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/problems/new")
    Observable<IntegerResponse> submitProblem(@Path("mailbox") String mailbox, @Body SubmitProblemBody body);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/update")
    Observable<Response> updatePickup(@Path("mailbox") String mailbox, @Query("scanid") String scanId, @Query("label") String label, @Query("num") String num, @Query("street") String street, @Query("city") String city, @Query("zipcode") String zipcode, @Query("country") String country);

    /**
     * Combines all three parameter kinds: the mailbox in the path, problemid in the query string
     * and the photo data in the JSON body.
     */
    @POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/problems/photo/add")
    Observable<IntegerResponse> uploadProblemPhoto(@Path("mailbox") String mailbox, @Query("problemid") Integer problemId, @Body UploadProblemPhotoBody body);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup/validate")
    Observable<Response> validatePickup(@Path("mailbox") String mailbox, @Query("scanid") String scanId);

    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/pickup")
    Observable<IntegerResponse> pickup(@Path("mailbox") String mailbox);

    /**
     * The annotation name, not the Java parameter name, binds mailboxId to the {mailbox} segment.
     */
    @POST("/Api.Mailboxes.svc/mailboxes/{mailbox}/tags/hash")
    void mailboxTagsHash(@Path("mailbox") String mailboxId, @Body MailboxTagsHashBody body, Callback<StringResponse> response);

    /**
     * Callback-only: the tag list arrives asynchronously as TagAuthorization entries.
     */
    @GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/tags/update")
    void mailboxTagsUpdate(@Path("mailbox") String mailboxId, Callback<TagUpdateResponse> response);

	/**
	 * Blocking form of the same endpoint as the callback overload below; avoid calling it on the
	 * main thread.
	 */
	@GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/logs/last_inserted_id")
	IntegerResponse logs_lastInsertedId(@Path("mailbox") String mailbox) throws SocketTimeoutException;

	@GET("/Api.Mailboxes.svc/mailboxes/{mailbox}/logs/last_inserted_id")
	void logs_lastInsertedId(@Path("mailbox") String mailbox, Callback<IntegerResponse> response);
}
