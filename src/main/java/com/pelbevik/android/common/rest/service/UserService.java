/*
 * Declares user account calls for Retrofit. Each call posts a JSON body and returns an Observable
 * that runs on subscription.
 */
package com.pelbevik.android.common.rest.service;

import com.pelbevik.android.common.rest.body.RegisterUserBody;
import com.pelbevik.android.common.rest.body.UserInfoBody;
import com.pelbevik.android.common.rest.response.StringResponse;
import com.pelbevik.android.common.rest.response.UserAccountResponse;

import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

public interface UserService {

    @POST("/Api.Users.svc/users/info")
    Observable<UserAccountResponse> info(@Body UserInfoBody body);

    /**
     * A StringResponse passes isSuccess only when its result string is non-empty.
     */
    @POST("/Api.Users.svc/register")
    Observable<StringResponse> register(@Body RegisterUserBody body);

}
