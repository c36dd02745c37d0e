/*
 * Declares a Retrofit call that fetches the server's date and time as a string result.
 */
package com.pelbevik.android.common.rest.service;

import com.pelbevik.android.common.rest.response.StringResponse;

import retrofit.http.GET;

import rx.Observable;

public interface UtilService {

	@GET("/Api.Utils.svc/getdatetime")
	Observable<StringResponse> getDateTime();

}
