/*
 * Builds a two-element JSON array and posts it as UTF-8 to the state holder's base URL through the
 * client context's executor. The first element is an empty object and the second is a parameter
 * object filled from static keys. The reply is read through BaseRequest.readResponse and then
 * RequestParser.parseResponse. If the body does not parse as that JSON envelope, the raw bytes are
 * kept as a ParsedResponse with status 200. The static key strings are assigned when the class
 * loads.
 */
package app.request;

import com.netflix.android.org.json.JSONException;

import callback.RequestCallback;
import client.ClientContext;
import client.ParsedResponse;
import client.PendingTask;
import core.MessageContext;
import drm.license.AppConfig;
import json.JsonArray;
import json.JsonObject;
import query.RequestQuery;
import util.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class LoginRequester extends RequestParser {
    static String tokenKey;
    static String endpointKey;
    static String messageType;
    static String userKey;
    static String typeKey;
    static String sessionIdKey;
    static String userFieldKey;
    static String nonceKey;
    static String dataSectionKey;
    static String headerSectionKey;

    static {
        LoginRequester.initKeys2(false);
    }

    public LoginRequester(ClientContext context) {
        super(context);
    }

    /**
     * With initAll true the nested call runs first, so all ten fields are assigned twice; either
     * way each is reassigned through RequestParser.decode.
     */
    public static void initKeys2(boolean initAll) {
        if (initAll) {
            initKeys2(false);
        }
        dataSectionKey = RequestParser.decode("");
        userKey = RequestParser.decode("");
        userFieldKey = RequestParser.decode("");
        messageType = RequestParser.decode("");
        typeKey = RequestParser.decode("");
        sessionIdKey = RequestParser.decode("");
        tokenKey = RequestParser.decode("");
        endpointKey = RequestParser.decode("");
        headerSectionKey = RequestParser.decode("");
        nonceKey = RequestParser.decode("");
    }

    /**
     * Runs synchronously: the calling thread blocks in readResponse until the executor's future
     * completes.
     */
    public final void sendJsonRequest(MessageContext profile, String payload, RequestCallback callback) {
        ((AppConfig)this.context.environment).stateHolder.getClass();
        JsonObject message = new JsonObject();
        JsonObject params = new JsonObject();
        params.put(messageType, typeKey);
        JsonObject headers = new JsonObject();
        params.put(sessionIdKey, nonceKey);
        params.put(headers, headerSectionKey);
        if (!StringUtils.isEmpty(null)) {
            JsonObject data = new JsonObject();
            params.put(data, dataSectionKey);
            data.put(null, tokenKey);
        }
        // The user entry is added only when the static userKey is non-empty.
        if (!StringUtils.isEmpty(userKey)) {
            params.put(userKey, userFieldKey);
        }
        // The body is an array with the empty message object at index 0 and the parameter object
        // at index 1.
        JsonArray wrapper = new JsonArray();
        wrapper.list.add(message);
        wrapper.list.add(params);
        String jsonString = wrapper.toString();
        String endpoint = ((AppConfig)this.context.environment).stateHolder.getBaseUrl().toExternalForm();
        Charset charset = StandardCharsets.UTF_8;
        byte[] encodedBody = jsonString.getBytes(charset);
        Boolean longRequest = Boolean.FALSE;
        String key = endpointKey;
        List recipients = Collections.emptyList();
        // The URL comes from endpointKey and the base URL's external form; the query carries the
        // encoded body, the payload, the callback and a false long-request flag.
        URL url = this.context.buildUrl(key, endpoint);
        RequestQuery query = this.context.buildRequest(encodedBody, payload, callback, longRequest, false);
        PendingTask attempt = new PendingTask();
        // The context gets no headers or body and an empty interceptor list; its URL must be
        // non-null or the constructor throws IllegalArgumentException.
        RequestContext attemptContext = attempt.requestContext = new RequestContext(this.context.environment, this.context.headerHandler, url, null, null, recipients);
        attempt.future = this.context.executor.submit(profile, query, attemptContext);
        HttpResponse httpResponse;
        // The task is closed in finally, so it is released whether readResponse returns or throws.
        try {
            httpResponse = this.readResponse(attempt);
        } finally {
            StringUtils.close(attempt);
        }
        byte[] responseBytes = httpResponse.body;
        String responseBody = new String(responseBytes, charset);
        ParsedResponse responseData;
        try {
            responseData = RequestParser.parseResponse(responseBody);
        } catch (JSONException e) {
            responseData = new ParsedResponse(null, new HashMap<>(), HttpURLConnection.HTTP_OK, responseBytes);
        }
        new String(responseData.data, StandardCharsets.UTF_8);
    }
}
