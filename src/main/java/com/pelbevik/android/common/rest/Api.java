/*
 * Builds Retrofit service proxies for the current user's account. Each accessor lazily creates its
 * service once per Api instance and points it at an endpoint made of the environment base URL plus
 * the version segment. The environment is chosen from the prefix of the login under V1 or of the
 * phone number under V2. Every request passes through a shared request interceptor that adds Basic
 * credentials, the MAC address and app type headers, and under V2 a token header. The user is
 * fetched once in init, and the interceptor reads that object's fields on every request.
 */
package com.pelbevik.android.common.rest;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pelbevik.android.common.app.ApplicationManager;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.rest.service.MailboxService;
import com.pelbevik.android.common.rest.service.ParcelService;
import com.pelbevik.android.common.rest.service.UserService;
import com.pelbevik.android.common.rest.service.UtilService;
import com.pelbevik.android.common.user.User;
import com.pelbevik.android.common.user.UserDeviceInfo;
import com.pelbevik.android.common.user.UserManager;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;

public class Api {
    /**
     * Static and mutable, so one assignment changes the endpoint of services not yet created and
     * the token header on later requests of every instance.
     */
    public static VERSION version = VERSION.V1;

    private User mUser;
    private String mMacAddress;
    private String mAppType;
    private MailboxService mMailboxService;
    private UserService mUserService;
    private ParcelService mParcelService;
    private UtilService mUtilService;
    private RestAdapter.LogLevel mLogLevel;

    private Api() {
    }

    /**
     * Returns a fresh instance on every call, so service proxies cached in one instance are not
     * reused by another.
     */
    public static Api getDefaultApi(@NonNull Context context) {
        return new Api(context);
    }

    /**
     * Trims the value and strips the first matching environment prefix, checking the constants in
     * declaration order; PROD's null prefixes are skipped. For example, "dev.user1" becomes
     * "user1" and "#sbx123" becomes "123". Null yields an empty string, and an unprefixed value is
     * returned only trimmed.
     */
    public static String sanitize(String value) {
        String result = (value != null ? value.trim() : "");

//        Retrieve the baseUrl according of its related prefix (if any)
        for (BASE_URL baseUrl : BASE_URL.values()) {
            if (baseUrl.url_prefix() != null && result.startsWith(baseUrl.url_prefix())) {
//                Remove the prefix
                result = result.substring(baseUrl.url_prefix().length());
                break;
            } else if (baseUrl.phone_prefix() != null && result.startsWith(baseUrl.phone_prefix())) {
//                Remove the prefix
                result = result.substring(baseUrl.phone_prefix().length());
                break;
            }
        }

        return result;
    }

    /**
     * Builds the base URL of the detected environment followed by the version text; for example, a
     * login "int.x" under V1 gives the INT path plus "v1". Under V2 the phone number decides
     * instead: the login lookup still runs first, but its result is replaced.
     */
    private String getEndPoint() {
        String result = (getBaseUrlFrom(mUser.login)).toString() + version.toString();
        if (version == VERSION.V2) {
            result = (getBaseUrlFrom(mUser.phone_number)).toString() + version.toString();
        }

        return result;
    }

    /**
     * Created on first call and kept, so the endpoint is fixed at that moment; the other three
     * accessors follow the same pattern.
     */
    public MailboxService mailbox() {
        if (mMailboxService == null) {
            mMailboxService = getRestAdapterBuilder().setEndpoint(getEndPoint()).build().create(MailboxService.class);
        }

        return mMailboxService;
    }


    public ParcelService parcel() {
        if (mParcelService == null) {
            mParcelService = getRestAdapterBuilder().setEndpoint(getEndPoint()).build().create(ParcelService.class);
        }
        return mParcelService;
    }

    public UserService user() {
        if (mUserService == null) {
            mUserService = getRestAdapterBuilder().setEndpoint(getEndPoint()).build().create(UserService.class);
        }
        return mUserService;
    }

    public UtilService util() {
        if (mUtilService == null) {
            mUtilService = getRestAdapterBuilder().setEndpoint(getEndPoint()).build().create(UtilService.class);
        }
        return mUtilService;
    }

//    Privates methods

    private Api(@NonNull Context context) {
        init(context);
    }

    private void init(@NonNull Context context) {
        // Read once here; getEndPoint and the request interceptor both dereference mUser directly.
        mUser = UserManager.getDefaultUserManager(context).getCurrentUser();

//        Init 'logLevel'
        mLogLevel = getLogLevel(context);

//        Get Mac address and App Type
        try {
            // If building the device info throws, mMacAddress and mAppType stay null, and the
            // headers then carry the text "null".
            UserDeviceInfo info = new UserDeviceInfo.Builder(context).build();
            mMacAddress = info.macaddress;
            mAppType = info.app_type;
        } catch (Exception e) {
//            -- Nothing to do. Keep default values

        }
    }


    private RestAdapter.LogLevel getLogLevel(@NonNull Context context) {
        final boolean DEBUG = ApplicationManager.getDefaultApplicationManager(context).isDebuggable();

        RestAdapter.LogLevel result = RestAdapter.LogLevel.NONE;
        // Full request and response logging when the app is debuggable or the configuration forces
        // tracing; otherwise no logging.
        if (DEBUG || PelbeVikConf.FORCE_TRACE_DEBUG) {
            result = RestAdapter.LogLevel.FULL;
        }

        return result;
    }

    /**
     * Runs the same prefix scan as sanitize but returns the matching constant, defaulting to PROD
     * when nothing matches or the input is null or empty.
     */
    private BASE_URL getBaseUrlFrom(String url_or_phone) {
        String value = (url_or_phone != null ? url_or_phone.trim() : "");

//        Retrieve the baseUrl according of its related prefix (if any)
        BASE_URL result = BASE_URL.PROD;
        for (BASE_URL baseUrl : BASE_URL.values()) {
            if (baseUrl.url_prefix() != null && value.startsWith(baseUrl.url_prefix())) {
                result = baseUrl;
                break;
            } else if (baseUrl.phone_prefix() != null && value.startsWith(baseUrl.phone_prefix())) {
                result = baseUrl;
                break;
            }
        }

        return result;
    }


    /**
     * Runs on every request of every service built here, reading mUser and the static version when
     * the request is sent rather than when the service is created.
     */
    private RequestInterceptor mRequestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            String login = sanitize(mUser.login);
            // A missing password is sent as empty. The login has its environment prefix removed
            // first, so "dev.user1" authenticates as "user1".
            String password = (mUser.password != null ? mUser.password : "");

            String header = Credentials.basic(login, password);
            // The token header is added only under V2 with a non-null token; Authorization is sent
            // under both versions.
            if (version == VERSION.V2 && mUser.token != null) {
                request.addHeader("PhAuth", mUser.token);
            }

            request.addHeader("Authorization", header);
            // String.format turns a null value into the literal text "null" instead of throwing.
            request.addHeader("X-PelbeVik-MacAddress", String.format("%s", mMacAddress));
            request.addHeader("X-PelbeVik-AppType", String.format("%s", mAppType));
        }
    };

    /**
     * Each service gets its own OkHttpClient. Timeouts from PelbeVikConf are taken in seconds.
     */
    private RestAdapter.Builder getRestAdapterBuilder() {

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(PelbeVikConf.WS.read_timeout, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(PelbeVikConf.WS.write_timeout, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(PelbeVikConf.WS.connection_timeout, TimeUnit.SECONDS);

        // Application-level interceptor; ApiInterceptor passes each request on to the chain
        // unchanged.
        okHttpClient.interceptors().add(new ApiInterceptor());
        Client client = new OkClient(okHttpClient);


        // No endpoint is set here; each accessor sets it before calling build().
        RestAdapter.Builder result = new RestAdapter.Builder()
                .setRequestInterceptor(mRequestInterceptor)
                .setClient(client)
                .setLogLevel(this.mLogLevel);


        return result;
    }

//    Inner classes

    public enum BASE_URL {

        DEV("dev.", "#dev", "https://dev-api.droppoint-service.example/"),
        SBX("sbx.", "#sbx", "https://sbx-api.droppoint-service.example/"),
        INT("int.", "#int", "https://int-api.droppoint-service.example/"),
        STA("sta.", "#sta", "https://sta-api.droppoint-service.example/"),
        /**
         * PROD has no prefixes, so the prefix scans skip it, and getBaseUrlFrom reaches it only as
         * its default.
         */
        PROD(null, null, "https://api.droppoint-service.example/");

        private String mPath;
        private String mUrlPrefix;
        private String mPhonePrefix;

        BASE_URL(String url_prefix, String phone_prefix, String path) {
            mUrlPrefix = url_prefix;
            mPhonePrefix = phone_prefix;
            mPath = path;
        }

        public String url_prefix() {
            return mUrlPrefix;
        }

        public String phone_prefix() {
            return mPhonePrefix;
        }

        @Override
        public String toString() {
            // If the configured system property is set, its value replaces every constant's path,
            // so all environments resolve to the same URL.
            return System.getProperty(PelbeVikConf.WS.base_url_property, mPath);
        }

    }

    class ApiInterceptor implements Interceptor {


        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            // try the request
            Response response = chain.proceed(request);

            return response;
        }
    }


    /**
     * The version text is appended to the base URL and also decides between login and phone number
     * and whether the token header is sent.
     */
    public enum VERSION {
        V1("v1"),
        V2("v2");

        private String mValue;

        VERSION(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }
}
