/*
 * Holds one request's target URL, headers, body and interceptor list, and acts as the
 * ConnectionFactory for that request. openConnection creates an HttpRequest, records it in
 * pendingRequests and wraps it in a RequestConnection. getHeaderFields looks up a tracked request
 * in responses by integer key and passes its connection's headers to the listener before returning
 * them. The label strings used by toString and the constructor's error message are static and
 * assigned when the class loads.
 */
package app.request;

import drm.license.AgentStateHolder;
import drm.license.AppConfig;
import env.Environment;
import http.DefaultHttpClient;
import http.HttpClient;
import http.HttpRequest;
import service.ServiceManager;
import text.ListFormatter;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import connection.Connection;
import connection.ConnectionFactory;

public final class RequestContext
implements ConnectionFactory {
    static String suffixLabel, nullUrlMessage, prefixLabel, bodyLabel;
    /**
     * Each HttpRequest created by openConnection is added here while holding a lock on the list
     * itself.
     */
    public final ArrayList pendingRequests = new ArrayList<>();
    /**
     * Read by getHeaderFields, which casts each value to TrackedRequest and then to HttpRequest.
     */
    public final HashMap responses = new HashMap<>();
    public final Environment transport;
    public final URL url;
    public final Map headers;
    public final Object body;
    public final List interceptors;
    public final ResponseHeaderListener listener;

    static {
        initLabels(false);
    }

    /**
     * Only url is checked; both senders pass null for headers and body.
     */
    public RequestContext(Environment transport, ResponseHeaderHandler listener, URL url, Map headers, Object body, List interceptors) {
        if (url == null) {
            throw new IllegalArgumentException(RequestContext.nullUrlMessage);
        }
        this.transport = transport;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.interceptors = interceptors;
        this.listener = listener;
    }

    public static void initLabels(boolean initAll) {
        if (initAll) {
            initLabels(false);
        }
        suffixLabel = RequestParser.decode("");
        prefixLabel = RequestParser.decode("");
        bodyLabel = RequestParser.decode("");
        nullUrlMessage = RequestParser.decode("");
    }

    /**
     * Returns a new empty map when nothing is stored under requestId; otherwise it returns the
     * tracked connection's own header map after handing it to the listener. A null map is still
     * passed to the listener, then returned as null.
     */
    public final Map getHeaderFields(int requestId) {
        TrackedRequest tracked = (TrackedRequest)this.responses.get(requestId);
        if (tracked == null) {
            return new HashMap<>();
        }
        Map<String, List<String>> headerFields = ((HttpRequest)tracked).connection.getHeaderFields();
        ResponseHeaderListener listener = this.listener;
        if (listener != null) {
            ((ResponseHeaderHandler)listener).onHeaders(headerFields);
        }
        if (headerFields == null) {
            return headerFields;
        }
        headerFields.size();
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            String name = entry.getKey();
            List<String> values = entry.getValue();
            boolean first = true;
            int i = 0;
            while (i < values.size()) {
                if (first) {
                    first = false;
                }
                String listValue = values.get(i);
                ++i;
            }
        }
        return headerFields;
    }

    @Override
    public final Connection openConnection() throws IOException {
        // Each call creates and records a new HttpRequest from the stored url, headers and body;
        // the state holder's agent must be a ServiceManager or the cast throws ClassCastException.
        AgentStateHolder stateHolder = ((AppConfig)this.transport).stateHolder;
        String urlString = this.url.toString();
        HttpClient httpClient = ((ServiceManager)stateHolder.agent).httpClient;
        ((DefaultHttpClient)httpClient).getClass();
        HttpRequest request = new HttpRequest(urlString, this.headers, this.body);
        synchronized (this.pendingRequests) {
            this.pendingRequests.add(request);
        }
        return new RequestConnection(this, request);
    }

    @Override
    public final String toString() {
        // Renders the prefix label, URL, body label, body and suffix label, then appends the
        // interceptor list closed with '}'.
        StringBuilder sb = new StringBuilder(prefixLabel);
        sb.append(this.url).append(bodyLabel).append(this.body).append(suffixLabel);
        return ListFormatter.appendList(sb, this.interceptors, '}');
    }
}
