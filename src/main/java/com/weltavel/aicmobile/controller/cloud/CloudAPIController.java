/*
 * Holds one shared cloud session and the Retrofit client through which the app's cloud REST calls
 * are made. getInstance builds the single instance, whose constructor binds the CloudService
 * interface to the endpoint together with the ApiHeaders interceptor and the
 * RestAdapterErrorHandler. Responses handed to setCookies add their Set-Cookie values to the
 * stored list and set sessionId from the ci_session cookie. Once sessionId is non-null, ApiHeaders
 * replays every stored cookie on each outgoing request. The public current* fields carry the
 * user's account, location and controller choices between screens, and userHeaderString formats
 * them for display.
 */
package com.weltavel.aicmobile.controller.cloud;

import android.util.Log;

import com.weltavel.aicmobile.model.cloud.CloudAccount;
import com.weltavel.aicmobile.model.cloud.CloudLocation;
import com.weltavel.aicmobile.model.cloud.JSONRequestObjects.CloudLoginJRO;
import com.weltavel.aicmobile.model.cloud.JSONRequestObjects.ZoneUsageJRO;
import com.weltavel.aicmobile.model.cloud.controller.Controller;
import com.weltavel.aicmobile.model.cloud.controllerSettings.S1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.controllerSettings.W1ControllerSettings;
import com.weltavel.aicmobile.model.cloud.program.Program;
import com.weltavel.aicmobile.model.cloud.status.W1ControllerStatus;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class CloudAPIController {

    private static final String TAG = CloudAPIController.class.getSimpleName();
    private static final String CLOUD_URL = "https://service.example:";
    /**
     * Single instance, created on the first getInstance call and kept for the life of the process.
     */
    private static CloudAPIController mCloudAPIController;

    // Interface to all calls to the cloud REST API
    public CloudService cloudService;

    // Keep track of the sessionID and the cookies for each request to the API.
    // The sessionId is taken from the "ci_session" cookie
    public String sessionId = null;
    // These set during login and reused during activities for checking access and API calls
    public CloudAccount currentAccount = null;
    public CloudLocation currentLocation = null;
    public Controller currentController = null;

    /**
     * Cookies gathered from all responses passed to setCookies; only setCookies and clearCookies
     * change it, while intercept and setSessionIdFromCookies read it.
     */
    private List<HttpCookie> cookies = new ArrayList<HttpCookie>();

    /**
     * Lazily creates the instance; every later call returns the same object, so cookies, sessionId
     * and the current selections are shared by every caller.
     */
    public static CloudAPIController getInstance() {
        if (mCloudAPIController == null) mCloudAPIController = new CloudAPIController();
        return mCloudAPIController;
    }

    private CloudAPIController() {
        // When the system property aicmobile.cloud.url is set, it replaces CLOUD_URL as the base
        // every CloudService path is appended to. BASIC logging records each request's method and
        // URL and the response status and time.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("aicmobile.cloud.url", CLOUD_URL))
                .setRequestInterceptor(new ApiHeaders())
                .setErrorHandler(new RestAdapterErrorHandler())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        // The returned proxy turns each call on an annotated CloudService method into an HTTP
        // request built from its annotations.
        cloudService = restAdapter.create(CloudService.class);
    }

    public String userHeaderString() {
        // Returned as is when no controller is selected.
        String retHeaderStr = " > > ";

        // Only currentController is checked, so whenever it is set, currentAccount and
        // currentLocation must be set too, since both are dereferenced. A null name prints as
        // empty: with account name a, no location name and controller c, the result is "a >  > c".
        if (currentController != null) {
            String accountName = currentAccount.getOwnerEmail();
            String locationName = currentLocation.getLocationName();
            String controllerName = currentController.getControllerName();

            retHeaderStr = "" + (accountName == null ? "" : accountName) + " > " +
                            (locationName == null ? "" : locationName) + " > " +
                            (controllerName == null ? "" : controllerName);
        }
        return retHeaderStr;
    }

    /**
     * Collects the cookies from the response headers so they can be added on to every call,
     * then sets the sessionId from them.
     */
    public boolean setCookies(Response response) {
        // A null response or header list returns false and leaves the stored cookies untouched.
        if (response != null && response.getHeaders() != null) {
            String cookieString;
            List<HttpCookie> retCookies;

            // Check if each header is a cookie header and set accordingly
            for (Header thisHeader : response.getHeaders()) {
                if (thisHeader != null && thisHeader.getName() != null) {
                    // HttpCookie.parse accepts the text with or without a leading Set-Cookie:
                    // prefix. It throws IllegalArgumentException on text it cannot parse, which
                    // leaves setCookies without finishing.
                    cookieString = thisHeader.toString();
                    // The match is case-sensitive: only a header named exactly Set-Cookie is read.
                    if (thisHeader.getName().equals("Set-Cookie")) {
                        retCookies = HttpCookie.parse(cookieString);
                        // HttpCookie equality ignores the value, so a stored cookie of the same
                        // name, domain and path is dropped first: a renewed value replaces the old.
                        this.cookies.removeAll(retCookies);
                        this.cookies.addAll(retCookies);
                    }
                }
            }
            // Searches all stored cookies, not just this response's, so it returns true whenever a
            // ci_session is held, even if this response set none.
            return setSessionIdFromCookies();
        }
        return false;
    }

    /**
     * Joins each cookie as "Cookie Name: x | Value: y" with no separator between entries. With no
     * cookies stored, the builder stays empty and the default message is returned.
     */
    public String AllCookiesToString() {
        String retStr = "No cookies currently loaded on Android.";
        if (this.cookies != null) {
            StringBuilder strBuilder = new StringBuilder();
            for (HttpCookie cookie : this.cookies) {
                strBuilder.append(String.format("Cookie Name: %s | Value: %s", cookie.getName(), cookie.getValue()));
            }
            if (!strBuilder.toString().isEmpty()) {
                retStr = strBuilder.toString();
            }
        }
        return retStr;
    }

    /**
     * Leaves sessionId as it is, so intercept keeps running but finds no cookies to send until
     * setCookies stores more.
     */
    public void clearCookies() {
        this.cookies.clear();
    }

    /**
     * True only when the failed response's URL contains /auth/login, as both the login page and
     * /auth/loginJSON do. An error with no response, such as a network failure, gives false.
     */
    public boolean IsAuthFailure(RetrofitError error) {
        boolean retValue = false;
        if (error != null && error.getResponse() != null &&
                error.getResponse().getUrl() != null &&
                error.getResponse().getUrl().contains("/auth/login")) {
            retValue = true;
        }
        return retValue;
    }

    /**
     * The first stored ci_session wins. setCookies replaces a cookie of the same name, so a renewed
     * session cookie takes the place of the earlier one.
     */
    private boolean setSessionIdFromCookies() {
        if (this.cookies == null) return false;
        for (HttpCookie cookie : this.cookies) {
            // Exact, case-sensitive name match; if no cookie matches, sessionId keeps its earlier
            // value.
            if (cookie.getName().equals("ci_session")) {
                sessionId = cookie.getValue();
                return true;
            }
        }
        return false;
    }

    /**
     * Inner, non-static class, so it reads and writes the enclosing instance's sessionId and
     * cookies directly.
     */
    public class ApiHeaders implements RequestInterceptor {

        /**
         * Setting or clearing sessionId here turns cookie sending in intercept on or off for every
         * later request.
         */
        public void setSessionId(String sessId) {
            sessionId = sessId;
        }

        public void clearSessionId() {
            sessionId = null;
        }

        /**
         * Called by Retrofit on each request before it is sent.
         */
        @Override
        public void intercept(RequestFacade request) {

            if (sessionId != null) {
                // Send every stored cookie back as a Cookie header
                for (HttpCookie cookie : cookies) {
                    // Sends just name=value, dropping attributes such as path and expiry, and adds
                    // a separate Cookie header per cookie: stored cookies a=1 and ci_session=x
                    // give two headers.
                    String cookieValueStr = String.format("%s=%s", cookie.getName(), cookie.getValue());
                    request.addHeader("Cookie", cookieValueStr);
                }
            }
        }
    }

    // Logs retrofit errors; a 401 response is wrapped in a plain Exception
    class RestAdapterErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            // Every error is returned unchanged except a 401 response, which is wrapped below.
            Exception result = cause;
            if (cause != null) {
                if (cause.getCause() != null) {
                    Log.i(TAG, cause.getCause().toString());
                } else if (cause.getResponse() != null && cause.getResponse().getReason() != null) {
                    Log.i(TAG, String.format("Retrofit error status %d: %s", cause.getResponse().getStatus(), cause.getResponse().getReason().toString()));
                }
            }

            Response r = cause.getResponse();
            // A network error has no response, so r is null and the RetrofitError itself is
            // returned.
            if (r != null && r.getStatus() == 401) {
                result = new Exception(cause);
            }
            return result;
        }
    }

    public interface CloudService {

        /*********** Authorization Endpoints ************/
        @FormUrlEncoded
        @POST("/auth/loginJSON")
        public void cloudLoginJSON(
                @Field("login") String login,
                @Field("password") String password,
                Callback<CloudLoginJRO> callback);

        @GET("/auth/logout")
        public void cloudLogout(Callback<Object> callback);

        /*********** Program Endpoints ************/
        @GET("/controller/getProgram/{controllerId}/{programNumber}")
        public void getProgram(
                @Path("controllerId") int controllerId,
                @Path("programNumber") int programNumber,
                Callback<Program> callback);

        /**
         * Each map entry is sent as one form field.
         */
        @FormUrlEncoded
        @POST("/controller/updateProgram")
        public void updateProgram(@FieldMap Map<String, Object> parameters,
                                  Callback<Object> callback);

        /*********** Settings Endpoints ************/
        @GET("/controller/getSettings/{controllerId}")
        public void getSettingsForW1(@Path("controllerId") int controllerId,
                                     Callback<W1ControllerSettings> callback);

        /**
         * Same URL as getSettingsForW1; only the callback type differs. That type decides which
         * settings class the response is read into, so the caller picks the method by controller
         * type.
         */
        @GET("/controller/getSettings/{controllerId}")
        public void getSettingsForS1(@Path("controllerId") int controllerId,
                                     Callback<S1ControllerSettings> callback);

        @FormUrlEncoded
        @POST("/controller/updateSettings")
        public void updateSettings(@FieldMap Map<String, Object> parameters,
                                   Callback<Object> callback);

        /*********** Controller Endpoints ************/
        @GET("/controller/getControllersByLocation/{locationId}")
        public void getControllersByLocation(
                @Path("locationId") int locationId,
                Callback<List<Controller>> callback
        );

        @GET("/controller/getControllerStatus/{controllerId}")
        public void getControllerStatus(
                @Path("controllerId") int controllerId,
                Callback<W1ControllerStatus> callback);

        @FormUrlEncoded
        @POST("/controller/addController")
        public void addController(
                @Field("controllerName") String controllerName,
                @Field("controllerType") int controllerType,
                @Field("locationId") int locationId,
                Callback<Object> callback);

        @GET("/controller/selectController")
        public void selectController(Callback<Object> callback);

        /**
         * Same result type as getControllersByLocation but a different server path.
         */
        @GET("/controller/controllers/{locationId}")
        public void getControllers(
                @Path("locationId") int locationId,
                Callback<List<Controller>> callback);

        @FormUrlEncoded
        @POST("/controller/updateController")
        public void updateController(
                @Field("controllerId") int controllerId,
                @Field("controllerName") String controllerName,
                @Field("controllerType") int controllerType,
                Callback<Object> callback);

        @FormUrlEncoded
        @POST("/controller/deleteController")
        public void deleteController(
                @Field("controllerId") int controllerId,
                Callback<Object> callback);

        @FormUrlEncoded
        @POST("/controller/turnOFF")
        public void turnOFF(
                @Field("controllerId") int controllerId,
                Callback<Object> callback);

        @FormUrlEncoded
        @POST("/controller/turnON")
        public void turnON(
                @Field("controllerId") int controllerId,
                Callback<Object> callback);

        @FormUrlEncoded
        @POST("/controller/stopActiveZone")
        public void stopActiveZone(
                @Field("controllerId") int controllerId,
                Callback<Object> callback);

        @GET("/controller/generateApiKey/{controllerId}")
        public void generateAPIKey(
                @Path("controllerId") int controllerId,
                Callback<Object> callback
        );

        /*********** Account Endpoints ************/
        @GET("/account/accounts")
        public void loadAccounts(Callback<List<CloudAccount>> callback);

        /*********** Location Endpoints ************/
        @GET("/location/locations/{accountId}")
        public void loadLocations(@Path("accountId") int accountId, Callback<List<CloudLocation>> callback);

        /************** Usage Endpoints *****************/
        @GET("/controller/getZoneUsageByDayByHrJSON/{controllerId}/{date}")
        public void getZoneUsageByDayByHrJSON(@Path("controllerId") int controllerId,
                                              @Path("date") String date, Callback<List<ZoneUsageJRO>> callback);

    }

}
