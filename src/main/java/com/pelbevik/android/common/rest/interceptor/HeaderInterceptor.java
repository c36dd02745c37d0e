/*
 * Implements OkHttp's Interceptor; intercept returns null and does not call chain.proceed.
 */
package com.pelbevik.android.common.rest.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return null;
    }
}
