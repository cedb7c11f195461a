package com.cydenia.vuesdk.internal;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.AuthenticationResponse;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.response.GetEventsResponse;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.GetSettingsResponse;
import com.cydenia.vuesdk.model.response.GetSleepingStatusResponse;
import com.cydenia.vuesdk.model.response.GetUserSettingsResponse;
import com.cydenia.vuesdk.model.response.GetVideoSegmentsResponse;
import com.cydenia.vuesdk.model.response.RestErrorResponse;
import com.cydenia.vuesdk.model.response.VueBaseResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class used to communicate with the back end Vue servers. All response and request operations
 * are encapsulated in this class.
 */
public class RestClient {

    enum RESTCallMethod
    {
        RESTCallPost,
        RESTCallGet,
        RESTCallDelete,
        RESTCallPut,
    }

    enum UrlRequestType
    {
        UrlRequestTypeJson,
        UrlRequestTypeForm,
    }


    private static final String TAG = RestClient.class.getSimpleName();
    private final boolean DEBUG = true;

    private String mBaseUrl;
    private String mClientId;
    private String mClientSecret;
    private Gson mGson;

    /**
     * Constructor for the Rest Client. Initializes the Gson for parsing and stores the base URL.
     *
     * @param clientId      client id used for the requests
     * @param clientSecret  client secret used for the requests
     * @param baseUrl       base URL for the servers
     */
    public RestClient(String clientId, String clientSecret, String baseUrl) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mBaseUrl = baseUrl;

        mGson = new Gson();
    }

    /**
     * Auto-converts the incoming message to the specified class type. If the incoming
     * string is not valid for the class type, this method will fail and throw an exception
     *
     * @param message   valid JSON string to parse
     * @param classType class type to parse {@param message} to
     * @param <T>       must be type of {@link com.cydenia.vuesdk.model.response.VueBaseResponse}
     * @return          new instance of type {@param classType}, or null if the message is empty
     */
    private <T extends VueBaseResponse> T convertMessageToClass(String message, Class classType) {
        // Unchecked cast: the caller's T must match classType, or a ClassCastException surfaces
        // where the result is used rather than here. Both null and "" give null without calling
        // Gson.
        return TextUtils.isEmpty(message) ? null : (T) mGson.fromJson(message, classType);
    }

    /**
     * Attempts to parse the bytes encoded as a string into a {@link RestErrorResponse} to get
     * a description of the error. The returned {@link com.cydenia.vuesdk.model.response.VueErrorResponse}
     * always has the error type Other.
     *
     * @param statusCode    HTTP status code
     * @param responseBytes bytes returned from the server
     * @return              a new Vue Error Response
     */
    private VueErrorResponse getErrorFromResponse(int statusCode, byte[] responseBytes) {
        // The bytes are decoded with the platform default charset. Failure callbacks can arrive
        // with no body, so a null array stays a null string.
        String responseString = responseBytes != null ? new String(responseBytes) : null;

        Log.i(TAG, "Rest: getErrorFromResponse: statesCode=" + statusCode + "  responseBody=" + responseString);

        VueSDKConstants.VueErrorType errorType = VueSDKConstants.VueErrorType.Other;
        String errorMessage = null;

        // Gson is only tried on bodies that start with '{'. An HTML or plain-text error page falls
        // through to "Unknown Error" instead of reaching Gson. A body that starts with '{' but is
        // not valid JSON still makes Gson throw here.
        if (responseString != null && !responseString.isEmpty() && responseString.charAt(0) == '{') {
            final RestErrorResponse errorResponse = mGson.fromJson(responseString, RestErrorResponse.class);

            if (errorResponse != null) {
                // error_description takes priority. data.description is only read when
                // error_description is empty and data is present.
                if (!TextUtils.isEmpty(errorResponse.error_description)) {
                    // attempt to get the error message from the error description
                    errorMessage = errorResponse.error_description;
                } else if (errorResponse.data != null) {
                    errorMessage = errorResponse.data.description;
                }
            }
        }

        // Callers always get a non-empty message, even when the body was empty, null or had
        // neither field.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "Unknown Error";
        }

        return new VueErrorResponse(errorType, errorMessage);
    }

    /**
     * Builds a query string from the non-null entries and removes each appended entry from the
     * caller's map. Entries with null values are skipped and stay in the map. Keys are not
     * encoded; values are UTF-8 form-encoded. Order follows HashMap iteration, so the parameter
     * order is unspecified. Example: {"a": "x y"} with "/u" gives "/u?a=x+y".
     */
    public String appendParamsToUrl(HashMap<String, String> params, String url) {
        try {
            String resString = "";
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

            int count = 0;
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                if (pair.getValue() != null) {
                    // The first appended pair gets '?' and later ones '&'. The count only advances
                    // on appended pairs, so a skipped null never leaves a stray '&'.
                    resString += (count == 0 ? "?" : "&") + pair.getKey() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
                    count++;
                    it.remove();
                }
            }

            return url + resString;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this is not expected to run; it turns
            // the checked exception into an unchecked one.
            throw new RuntimeException("RestClient : " + e.getLocalizedMessage());
        }
    }

    /**
     * Core method of the Rest Client. Used to generate and send REST calls and attach
     * completion handlers to process the result from the server
     *
     * @param subUrl                the sub-url added to the base url. Should have a slash in front
     * @param httpMethod            see {@link com.cydenia.vuesdk.internal.RestClient.RESTCallMethod}
     * @param urlRequestType        see {@link com.cydenia.vuesdk.internal.RestClient.UrlRequestType}
     * @param params                map of additional params added to the request
     * @param body                  BODY of the request
     * @param callback              callback invoked when the result has been received
     * @param responseClass         the {@link VueBaseResponse} class to map the result to
     * @param <T>                   the return type of the function as found in {@param responseClass}
     */
    private <T> void performRestCall(String subUrl,
                                     RESTCallMethod httpMethod,
                                     UrlRequestType urlRequestType,
                                     HashMap<String, String> params,
                                     String body,
                                     final VueCallback<T> callback,
                                     final Class responseClass) {

        // Form params are moved out of the map into RequestParams, which empties the caller's map.
        // For JSON requests the map is left for appendParamsToUrl below.
        RequestParams requestParams = new RequestParams();
        if (urlRequestType == UrlRequestType.UrlRequestTypeForm) {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = iterator.next();
                requestParams.add(pair.getKey(), pair.getValue());
                iterator.remove();
            }
        }

        // subUrl must start with '/', because nothing inserts a separator between base and path.
        String urlString = mBaseUrl + subUrl;

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        switch (urlRequestType) {
            case UrlRequestTypeForm:
                asyncHttpClient.addHeader("Content-Type", "application/x-www-form-urlencoded");
                break;
            case UrlRequestTypeJson: {
                asyncHttpClient.addHeader("Content-Type", "application/json");;

                // For JSON requests every non-null param, including access_token, travels in the
                // query string rather than the body. PUT, DELETE and GET send no body, so this is
                // the only place their params are sent.
                urlString = appendParamsToUrl(params, urlString);

                break;
            }
            default:
                break;
        }


        // Logs the URL without the query string, so access_token and other query params stay out
        // of the log.
        if (DEBUG)
            Log.i(TAG, "Rest: sending URL call: " + mBaseUrl + subUrl);

        // A new client and handler are created per call, so no request state is shared between
        // calls.
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // check for error code before processing
                if (statusCode >= 400) {
                    callback.onFailure(getErrorFromResponse(statusCode, responseBody));
                } else {
                    // The authentication body is wrapped so that its top-level fields parse into
                    // AuthenticationResponse's "data" field. Example: a body B becomes { "data" :
                    // B }. A null body becomes { "data" : null }, because string concatenation
                    // turns null into "null".
                    boolean needToDecorateResponse = responseClass == AuthenticationResponse.class;
                    String responseString = responseBody != null ? new String(responseBody) : null;

                    String decoratedResult = needToDecorateResponse
                            ? "{ \"data\" : " + responseString + " }" : responseString;

                    // an authentication response carries the tokens, which stay out of the log
                    if (DEBUG && !needToDecorateResponse) {
                        Log.i(TAG, "Rest Call got success result with response string: " + decoratedResult);
                    }

                    // A null or empty body for a non-authentication call reaches the callback as
                    // null, not as a failure.
                    VueBaseResponse baseResponse = convertMessageToClass(decoratedResult, responseClass);

                    callback.onSuccess((T) baseResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failures and HTTP errors share getErrorFromResponse. statusCode may be
                // 0 when no response arrived.
                callback.onFailure(getErrorFromResponse(statusCode, responseBody));
            }
        };

        // The entity is only used by the POST branch. A body passed with any other method is built
        // here but never sent.
        StringEntity stringEntity = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                // StringEntity is built with the library's default charset.
                stringEntity = new StringEntity(body);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unsupported encoding when creating body entity : " + e.getLocalizedMessage());
            }
        }

        switch (httpMethod) {
            case RESTCallDelete:
                // DELETE, GET and PUT pass null params. Anything they need must already be in
                // urlString's query string.
                asyncHttpClient.delete(urlString, null, responseHandler);
                break;
            case RESTCallGet:
                asyncHttpClient.get(urlString, null, responseHandler);
                break;
            case RESTCallPost:
                // A non-empty body is sent as application/json and takes precedence over
                // requestParams. This needs the context from VueClient.sharedInstance(), which
                // must be initialised first.
                if (!TextUtils.isEmpty(body)) {
                    asyncHttpClient.post(VueClient.sharedInstance().getContext(),
                                            urlString, stringEntity,
                                            "application/json", responseHandler);
                } else {
                    // Form params are sent only as a POST form body here. JSON POSTs without a
                    // body carry their params in the query string and send no body.
                    asyncHttpClient.post(urlString,
                            urlRequestType == UrlRequestType.UrlRequestTypeForm ? requestParams : null,
                            responseHandler);
                }
                break;
            case RESTCallPut:
                asyncHttpClient.put(urlString, null, responseHandler);
                break;
        }
    }

    /**
     * Used to authenticate the given username and password.
     *
     * @param userID                        unique user ID to authenticate
     * @param password                      user password
     * @param authenticateUserCallback   used to return the response asynchronously
     */
    public void authenticate(String userID,
                             String password,
                             VueCallback<AuthenticationResponse> authenticateUserCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: authenticate: called with userName=" + userID
                    + "  grant_type=password  client_id=" + mClientId);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("username", userID);
        params.put("password", password);
        params.put("grant_type", "password");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);

        performRestCall("/oauth/token", RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeForm,
                params, null,
                authenticateUserCallback, AuthenticationResponse.class);
    }

    /**
     * Used to log in and authenticate the user by using the refresh token stored offline
     *
     * @param refreshToken                  refresh token that should be used to auto-authenticate
     * @param autoAuthenticateCallback      callback called when the result has been fetched
     */
    public void authenticateWithRefreshToken(String refreshToken, VueCallback autoAuthenticateCallback) {
        if (DEBUG) {
            Log.i(TAG, "Rest: authenticateWithRefreshToken: called");
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);

        performRestCall("/oauth/token", RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeForm, params, null,
                autoAuthenticateCallback, AuthenticationResponse.class);
    }

    /**
     * Used to invalidate the current access token on the server.
     *
     * @param deleteAuthTokenCallback            Callback and used to return the response
     */
    public void deleteAuthenticationToken(VueCallback<VueResponse> deleteAuthTokenCallback) {
        if (DEBUG) {
            Log.i(TAG, "Rest: deleteAuthenticationToken: called");
        }

        // Without an access token the request is not sent. The callback gets onFailure(null)
        // synchronously, before this method returns. The other authenticated calls below follow
        // the same rule.
        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            deleteAuthTokenCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // DELETE sends no body, so the token to invalidate goes in the query string.
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        performRestCall("/api/1/session", RESTCallMethod.RESTCallDelete, UrlRequestType.UrlRequestTypeJson,
                params, null,
                deleteAuthTokenCallback, VueResponse.class);
    }

    /**
     * Attempts to create a user with specified parameters
     *
     * @param userID                    unique user ID
     * @param password                  user password
     * @param createUserCallback        used to return the response and see if the call was successful
     */
    public void createUser(String userID,
                           String password,
                           VueCallback<VueResponse> createUserCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: createUser: called with userName=" + userID);
        }

        HashMap<String, String> params = new HashMap<>();
        // The JSON request type here means these fields become query parameters, not a JSON body.
        params.put("userName", userID);
        params.put("password", password);
        params.put("clientId", mClientId);

        performRestCall("/api/1/users", RESTCallMethod.RESTCallPost, UrlRequestType.UrlRequestTypeJson,
                params, null,
                createUserCallback, VueResponse.class);
    }

    /**
     * Sends a verification code for the user to prove ownership of the specified email
     *
     * @param userID                    user ID to verify
     * @param verificationCode          verification code that was emailed to the userID
     * @param verifyUserCallback        used to return the response and see if the call was successful
     */
    public void verifyUser(String userID,
                           String verificationCode,
                           VueCallback<VueResponse> verifyUserCallback) {

        if (DEBUG) {
            // The log tag reads "createUser" although this is verifyUser.
            Log.i(TAG, "Rest: createUser: called with userName=" + userID);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("verificationCode", verificationCode);
        params.put("clientId", mClientId);

        // userID is placed into the path as is, without URL encoding.
        String urlString = "/api/1/users/" + userID + "/verify";
        performRestCall(urlString, RESTCallMethod.RESTCallPost, UrlRequestType.UrlRequestTypeJson, params,
                null, verifyUserCallback, VueResponse.class);
    }

    /**
     * Requests a password reset for the specified userID.
     *
     * @param userID                user to request password for
     * @param requestResetCallback  used to return the response and see if the call was successful
     */
    public void requestResetPassword (String userID,
                                      VueCallback<VueResponse> requestResetCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: requestResetPassword: called with userEmail=" + userID +
                    "  and the clientId=" + mClientId);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("userName", userID);
        params.put("clientId", mClientId);

        // Fields go in the query string. No access token is needed because the user is not signed
        // in yet.
        performRestCall("/api/1/users/resetPassword", RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeJson, params, null,
                requestResetCallback, VueResponse.class);
    }

    /**
     * After the user has been verified, the user can use this method to reset the password
     * associated with the userID.
     *
     * @param userID                    user to reset password for
     * @param verificationCode          code to prove user ownership
     * @param tentativePassword         new password to set for the specified userID
     * @param changePasswordCallback    used to get the response and see if the reset was successful
     */
    public void resetPasswordFor(String userID,
                                 String verificationCode,
                                 String tentativePassword,
                                 VueCallback<VueResponse> changePasswordCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: resetPasswordFor: called with userName=" + userID +
                    "  and using clientId=" + mClientId);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("userName", userID);
        params.put("verificationCode", verificationCode);
        params.put("password", tentativePassword);
        params.put("clientId", mClientId);

        // The verification code and the new password travel together as query parameters of one
        // POST.
        performRestCall("/api/1/users/changePassword", RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeJson, params, null,
                changePasswordCallback, VueResponse.class);
    }

    /**
     * Provision a new Vue camera to the Vue servers
     *
     * @param cameraIdentifier      identifier of the camera to be provisioned
     * @param cameraAuthKey         the auth key for the camera
     * @param cameraName            the name for the camera
     * @param provisionCallback     used to get the response and see if the provision was successful
     */
    public void provisionCamera(String cameraIdentifier,
                                String cameraAuthKey,
                                String cameraName,
                                VueCallback<VueResponse> provisionCallback) {
        if (DEBUG) {
            Log.i(TAG, "Rest: provisionCamera: called with cameraIdentifier=" + cameraIdentifier +
                    "  cameraName=" + cameraName);
        }

        // The access token is read from the shared client at call time, so a token change between
        // calls is picked up without rebuilding RestClient.
        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            provisionCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());
        params.put("cameraId", cameraIdentifier);
        params.put("authKey", cameraAuthKey);
        params.put("name", cameraName);

        performRestCall("/api/1/cameras", RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeJson, params, null,
                provisionCallback, VueResponse.class);
    }

    /**
     * De-provision a Vue camera from the camera list
     *
     * @param cameraIdentifier      identifier of the camera to de-provision
     * @param deProvisionCallback   used to get the response and see if the de-provision was successful
     */
    public void deProvisionCamera(String cameraIdentifier,
                                  VueCallback<VueResponse> deProvisionCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: deProvisionCamera: called with cameraIdentifier=" + cameraIdentifier);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            deProvisionCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        // The camera id is placed into the path unencoded. An empty id targets the collection path
        // "/api/1/cameras/".
        String urlString = "/api/1/cameras/" + cameraIdentifier;

        performRestCall(urlString, RESTCallMethod.RESTCallDelete,
                UrlRequestType.UrlRequestTypeJson, params, null,
                deProvisionCallback, VueResponse.class);
    }

    /**
     * Fetches the "Is sleeping" status of a Vue camera on servers
     *
     * @param cameraIdentifier          identifier of the camera to fetch "Is Sleeping" status for
     * @param isSleepingResponseCallback used to get the response and see if the fetch was successful
     */
    public void getIsCameraSleeping(String cameraIdentifier,
                                    VueCallback isSleepingResponseCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: getIsCameraSleeping: called with cameraIdentifier=" + cameraIdentifier);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            isSleepingResponseCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        // Plain GET. The only parameter is the access token in the query string.
        String urlString = "/api/1/cameras/" + cameraIdentifier + "/sleep";

        performRestCall(urlString, RESTCallMethod.RESTCallGet,
                UrlRequestType.UrlRequestTypeJson, params, null,
                isSleepingResponseCallback, GetSleepingStatusResponse.class);
    }

    /**
     * Wake-up a Vue camera using Vue servers
     *
     * @param cameraIdentifier              identifier of the camera to wake up
     * @param wakeupCameraCallback          used to get the response and see if the wake-up was successful
     */
    public void wakeUpCamera(String cameraIdentifier,
                             VueCallback<VueResponse> wakeupCameraCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: wakeUpCamera: called with cameraIdentifier=" + cameraIdentifier);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            wakeupCameraCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        String urlString = "/api/1/cameras/" + cameraIdentifier + "/wake";

        // POST with no body. The access token is the only query parameter.
        performRestCall(urlString, RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeJson, params, null,
                wakeupCameraCallback, VueResponse.class);
    }

    /**
     * Gets the list of cameras associated with the current user
     *
     * @param cameraListResponseCallback        used to get the response and see if the fetch was successful
     */
    public void getCameraList(VueCallback cameraListResponseCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: getCameraList: called");
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            cameraListResponseCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        String urlString = "/api/1/cameras";

        performRestCall(urlString, RESTCallMethod.RESTCallGet, UrlRequestType.UrlRequestTypeJson,
                params, null,
                cameraListResponseCallback, GetCamerasResponse.class);
    }

    /**
     * Update a Vue camera on the Vue servers with a new name
     *
     * @param cameraIdentifier              identifier of camera to update name for
     * @param cameraNewName                 new name for the camera
     * @param renameCameraResponseCallback  used to get the response and see if the fetch was successful
     */
    public void renameCamera(String cameraIdentifier,
                             String cameraNewName,
                             VueCallback<VueResponse> renameCameraResponseCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: renameCamera: called with cameraId=" + cameraIdentifier +
                    "  newName=" + cameraNewName);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            renameCameraResponseCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());
        params.put("name", cameraNewName);

        String urlString = "/api/1/cameras/" + cameraIdentifier;

        // PUT sends no body, so the new name is passed as the "name" query parameter.
        performRestCall(urlString, RESTCallMethod.RESTCallPut, UrlRequestType.UrlRequestTypeJson,
                params, null,
                renameCameraResponseCallback, VueResponse.class);
    }

    /**
     * Fetch version information for a Vue camera from the Vue servers
     *
     * @param cameraIdentifier      identifier of the camera to fetch version information for
     * @param cameraVersionCallback used to get the response and see if the fetch was successful
     */
    public void getCameraVersion(String cameraIdentifier,
                                 VueCallback<VueResponse> cameraVersionCallback) {
        if (DEBUG) {
            // The log tag reads "getIsCameraSleeping" although this is getCameraVersion. The reply
            // is parsed only as VueResponse.
            Log.i(TAG, "Rest: getIsCameraSleeping: called with cameraId=" + cameraIdentifier);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            cameraVersionCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        String urlString = "/api/1/cameras/" + cameraIdentifier + "/version";

        performRestCall(urlString, RESTCallMethod.RESTCallGet, UrlRequestType.UrlRequestTypeJson,
                params, null,
                cameraVersionCallback, VueResponse.class);
    }

    /**
     * Fetches cloud events from the Vue servers for the specified camera (if cameraIdentifier is
     * present) or for every camera associated with the authenticated user (if cameraIdentifer is empty)
     *
     * @param cameraIdentifier          identifier of camera to fetch events for or if empty, for every
     *                                  camera associated with the authenticated user
     * @param eventType                 the event sub type to fetch
     * @param startTime                 the start time to fetch events for
     * @param seconds                   the number of seconds to fetch events for old from {@param startTime}
     * @param maxCount                  max number of events to fetch (in pages)
     * @param startOffset               page offset for paginated calls
     * @param getEventsCallback         used to get the response and see if the fetch was successful
     */
    public void getEvents(String cameraIdentifier,
                          String eventType,
                          long startTime,
                          long seconds,
                          long maxCount,
                          long startOffset,
                          VueCallback getEventsCallback) {
        if (DEBUG) {
            Log.i(TAG, "Rest: getEvents: called with cameraId=" + cameraIdentifier +
                    "  subType=" + eventType + "  startTime=" + startTime + "  seconds=" + seconds +
                    "  maxCount=" + maxCount + "  startOffset=" + startOffset);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            getEventsCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        // Optional filters are simply left out when empty or not positive. Passing 0 or a negative
        // value means the server's default applies.
        if (!TextUtils.isEmpty(eventType)) {
            params.put("subType", eventType);
        }

        if (startTime > 0) {
            params.put("startTime", String.valueOf(startTime));
        }

        if (seconds > 0) {
            params.put("seconds", String.valueOf(seconds));
        }

        // pageOffset is sent only together with maxCount. Without a positive maxCount, startOffset
        // is ignored. Example: maxCount=20, startOffset=40 adds maxCount=20&pageOffset=40.
        if (maxCount > 0) {
            params.put("maxCount", String.valueOf(maxCount));
            params.put("pageOffset", String.valueOf(startOffset));
        }

        // An empty or null cameraIdentifier switches to the endpoint for all of the user's
        // cameras.
        String urlString = !TextUtils.isEmpty(cameraIdentifier) ?
                                "/api/1/cameras/" + cameraIdentifier + "/events" :
                                "/api/1/events";

        performRestCall(urlString, RESTCallMethod.RESTCallGet, UrlRequestType.UrlRequestTypeJson,
                params, null,
                getEventsCallback, GetEventsResponse.class);
    }

    /**
     * Fetches media from the Vue servers for the specified camera (if cameraIdentifier is
     * present) or for every camera associated with the authenticated user (if cameraIdentifer is empty)
     *
     * @param cameraIdentifier          identifier of camera to fetch media for or if empty, for every
     *                                  camera associated with the authenticated user
     * @param mediaType                 the media type to fetch
     * @param requestStorageUrls        indicate if the response should contain the storage URLs
     * @param startTime                 the start time to fetch media for
     * @param seconds                   the number of seconds to fetch media for old from {@param startTime}
     * @param maxCount                  max number of media to fetch (in pages)
     * @param startOffset               page offset for paginated calls
     * @param getMediaCallback          used to get the response and see if the fetch was successful
     */
    public void getMedia(String cameraIdentifier,
                         String mediaType,
                         boolean requestStorageUrls,
                         long startTime,
                         long seconds,
                         long maxCount,
                         long startOffset,
                         VueCallback getMediaCallback) {
        if (DEBUG) {
            Log.i(TAG, "Rest: getMedia: called with cameraId=" + cameraIdentifier + "  mediaType=" +
                    mediaType + "  requestStorageUrls=" + requestStorageUrls + "  startTime=" + startTime +
                    "  seconds=" + seconds + "  maxCount=" + maxCount + "  startOffset=" + startOffset);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            getMediaCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        if (!TextUtils.isEmpty(mediaType)) {
            params.put("type", mediaType);
        }

        // requestStorageUrls is always sent, as the literal "true" or "false", unlike the optional
        // filters.
        params.put("requestStorageUrls", requestStorageUrls ? "true" : "false");

        if (startTime > 0) {
            params.put("startTime", String.valueOf(startTime));
        }

        if (seconds > 0) {
            params.put("seconds", String.valueOf(seconds));
        }

        if (maxCount > 0) {
            params.put("maxCount", String.valueOf(maxCount));
            params.put("pageOffset", String.valueOf(startOffset));
        }

        // An empty or null cameraIdentifier switches to the endpoint for all of the user's
        // cameras.
        String urlString = !TextUtils.isEmpty(cameraIdentifier) ?
                                "/api/1/cameras/" + cameraIdentifier + "/media" :
                                "/api/1/media";

        performRestCall(urlString, RESTCallMethod.RESTCallGet, UrlRequestType.UrlRequestTypeJson,
                params, null,
                getMediaCallback, GetMediaResponse.class);
    }

    /**
     * Fetches a list of time ranges where video exists for the specified camera
     *
     * @param cameraIdentifier          identifier of camera to fetch video availability for
     * @param startTime                 the start time to fetch media for
     * @param seconds                   the number of seconds to fetch media for old from {@param startTime}
     * @param maxCount                  max number of media to fetch (in pages)
     * @param startOffset               page offset for paginated calls
     * @param mediaAvailCallback        used to get the response and see if the fetch was successful
     */
    public void getMediaVideoAvailability(String cameraIdentifier,
                                          long startTime,
                                          long seconds,
                                          long maxCount,
                                          long startOffset,
                                          VueCallback mediaAvailCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: getMediaVideoAvailability: called with cameraId=" + cameraIdentifier +
                    "  startTime=" + startTime + "  seconds=" + seconds + "  maxCount=" + maxCount +
                    "  offset=" + startOffset);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            mediaAvailCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        if (startTime > 0) {
            params.put("startTime", String.valueOf(startTime));
        }

        if (seconds > 0) {
            params.put("seconds", String.valueOf(seconds));
        }

        if (maxCount > 0) {
            params.put("maxCount", String.valueOf(maxCount));
            params.put("pageOffset", String.valueOf(startOffset));
        }

        // Unlike getEvents and getMedia, there is no all-cameras fallback here. cameraIdentifier
        // always goes into the path.
        String urlString = "/api/1/cameras/" + cameraIdentifier + "/media/videoAvailable";

        performRestCall(urlString, RESTCallMethod.RESTCallGet, UrlRequestType.UrlRequestTypeJson,
                params, null,
                mediaAvailCallback, GetVideoSegmentsResponse.class);
    }

    /**
     * Sends the incoming notification token up to Vue servers
     *
     * @param notificationToken     notification token to send to Vue servers
     * @param addTokenCallback      used to get the response and see if the token addition was successful
     */
    public void addNotificationToken(String notificationToken,
                                     VueCallback<VueResponse> addTokenCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: addNotificationToken: called with deviceToken=" + notificationToken);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            addTokenCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());
        // targetOs is fixed to "android" so the server knows which push service the token belongs
        // to.
        params.put("targetOs", "android");
        params.put("deviceToken", notificationToken);

        performRestCall("/api/1/users/notifications/token", RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeJson, params, null,
                addTokenCallback, VueResponse.class);
    }

    /**
     * Invalidates the specified notification token and the device will no longer receive
     * notifications
     *
     * @param notificationToken      the token to invalidate on the Vue servers
     * @param clearTokenCallback     used to get the response and see if the token deletion was successful
     */
    public void clearNotificationToken(String notificationToken,
                                       VueCallback<VueResponse> clearTokenCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: clearNotificationToken: called with notificationToken=" + notificationToken);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            clearTokenCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());
        params.put("targetOs", "android");
        // An empty token omits deviceToken. The request is still sent with only targetOs.
        if (!TextUtils.isEmpty(notificationToken)) {
            params.put("deviceToken", notificationToken);
        }

        performRestCall("/api/1/users/notifications/token", RESTCallMethod.RESTCallDelete,
                UrlRequestType.UrlRequestTypeJson, params, null,
                clearTokenCallback, VueResponse.class);
    }

    /**
     * Requests the settings for the specified camera from the Vue servers
     *
     * @param cameraIdentifier      identifier of the camera to fetch settings for
     * @param getSettingsCallback   used to get the response and see if fetching camera settings
     *                              was successful
     */
    public void getCameraSettings(String cameraIdentifier,
                                  VueCallback getSettingsCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: getCameraSettings: called with cameraId=" + cameraIdentifier);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            getSettingsCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        String urlString = "/api/1/cameras/" + cameraIdentifier + "/settings";

        performRestCall(urlString, RESTCallMethod.RESTCallGet,
                UrlRequestType.UrlRequestTypeJson, params, null,
                getSettingsCallback, GetSettingsResponse.class);
    }

    /**
     * Sets a specific setting for the specified camera on the Vue servers. This is needed
     * to set new values for settings.
     *
     * @param setting               the setting to set.
     * @param cameraIdentifier      identifier of the camera to set settings for
     * @param setSettingCallback    used to get the response and see if setting camera settings
     *                              was successful
     */
    public void setCameraSetting(HashMap<String, String> setting,
                                 String cameraIdentifier,
                                 VueCallback<VueResponse> setSettingCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: setCameraSetting: called with cameraId=" + cameraIdentifier);
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            setSettingCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        // Only the first entry the map's iterator yields is used; any others are ignored. An empty
        // map throws NoSuchElementException here.
        String settingName = setting.keySet().iterator().next();
        String settingValue = setting.values().iterator().next();

        // non-boolean, non-numeric values are sent as escaped JSON strings
        if (!settingValue.equals("true") && !settingValue.equals("false") &&
                !TextUtils.isDigitsOnly(settingValue)) {
            settingValue = mGson.toJson(settingValue);
        }

        // String.valueOf turns a null id or name into the text "null" before quoting, so the body
        // always has quoted keys. Example: id "c1", {"mode": "on"} gives { "cameraId": "c1",
        // "baseSettings" : { "mode" : { "state" : "on" } } }.
        String bodyJSONString = "{ \"cameraId\": " + mGson.toJson(String.valueOf(cameraIdentifier)) +
                ", \"baseSettings\" : { " + mGson.toJson(String.valueOf(settingName)) +
                " : { \"state\" : " + settingValue + " } } }";

        String urlString = "/api/1/cameras/" + cameraIdentifier + "/settings";

        // The body goes out as application/json. The access token still travels in the query
        // string.
        performRestCall(urlString, RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeJson, params, bodyJSONString,
                setSettingCallback, VueResponse.class);
    }

    /**
     * Requests the settings for the current user from the Vue servers
     *
     * @param getSettingsCallback   used to get the response and see if fetching user settings
     *                              was successful
     */
    public void getUserSettings(VueCallback getSettingsCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: getUserSettings: called");
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            getSettingsCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        String urlString = "/api/1/settings";

        performRestCall(urlString, RESTCallMethod.RESTCallGet,
                UrlRequestType.UrlRequestTypeJson, params, null,
                getSettingsCallback, GetSettingsResponse.class);
    }

    /**
     * Sets a specific setting for the specified user on the Vue servers. This is needed
     * to set new values for settings.
     *
     * @param setting              the setting to set for the specified user
     * @param setSettingCallback   used to get the response and see if setting user settings
     *                             was successful
     */
    public void setUserSetting(HashMap<String, String> setting, VueCallback<VueResponse> setSettingCallback) {

        if (DEBUG) {
            Log.i(TAG, "Rest: setUserSetting: called");
        }

        if (TextUtils.isEmpty(VueClient.sharedInstance().getAccessToken())) {
            setSettingCallback.onFailure(null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", VueClient.sharedInstance().getAccessToken());

        // Only the first entry the map's iterator yields is used. An empty map throws
        // NoSuchElementException here.
        String settingName = setting.keySet().iterator().next();
        String settingValue = setting.values().iterator().next();

        // non-boolean, non-numeric values are sent as escaped JSON strings
        if (!settingValue.equals("true") && !settingValue.equals("false") &&
                !TextUtils.isDigitsOnly(settingValue)) {
            settingValue = mGson.toJson(settingValue);
        }

        // Same value rule as setCameraSetting, without a cameraId. Example: {"mode": "5"} gives {
        // "baseSettings" : { "mode" : { "state" : 5 } } }.
        String bodyJSONString = "{ \"baseSettings\" : { " + mGson.toJson(String.valueOf(settingName)) +
                " : { \"state\" : " + settingValue + " } } }";

        String urlString = "/api/1/settings";

        // The reply is parsed as GetUserSettingsResponse, though the callback is typed as
        // VueCallback<VueResponse>.
        performRestCall(urlString, RESTCallMethod.RESTCallPost,
                UrlRequestType.UrlRequestTypeJson, params, bodyJSONString,
                setSettingCallback, GetUserSettingsResponse.class);
    }
}
