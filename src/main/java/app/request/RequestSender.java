/*
 * Posts JSON requests and returns the parsed JSON reply. sendRequest builds the URL from the
 * endpoint when none is cached and stores it on the endpoint; sendRequestAt appends the client
 * version to a given base. Both hand off to postRequest, which submits through createTask and
 * reads the reply via readResponse. It then parses the reply and applies any overrides it carries
 * to the context's property store. A failure in either entry point is recorded in state.error with
 * an offline flag, and getSession checks that field before later requests.
 */
package app.request;

import com.netflix.mediaclient.util.NetworkUtils;
import com.netflix.msl.MslException;
import com.netflix.msl.MslInternalException;

import agent.BaseAgent;
import client.ClientContext;
import client.ErrorInfo;
import client.PendingTask;
import client.RequestState;
import config.AppSettings;
import config.Endpoint;
import drm.license.AppConfig;
import drm.license.LicenseManager;
import env.Session;
import errors.ClientError;
import json.JsonObject;
import json.JsonTokenizer;
import msl.serial.RecordBuilder;
import query.RequestQuery;
import service.ServiceManager;
import store.PropertyStore;
import util.StringUtils;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class RequestSender extends BaseRequest {
    static String sessionKey;
    static String logPrefix;
    static String overridesKey;
    static String pathSeparator;
    static String refKey;
    static String emptyPath;
    static String versionSeparator;
    static String duplicateMessage;
    static String baseUrlPrefix;
    static String nestedKey;
    static String malformedMessage;
    static String missingMessage;
    static String invalidMessage;
    static String queryPrefix;

    static {
        initStrings(false);
    }

    /**
     * Holds the last recorded failure; once error is set, getSession throws instead of returning a
     * session.
     */
    public final RequestState state;

    public RequestSender(ClientContext context) {
        super(context);
        ((LicenseManager) context.getManager()).getComponents().getPrimary().getOwner().getClass();
        this.state = new RequestState();
    }

    /**
     * Returns without change when overrides is null or the reply has refKey at top level.
     * Otherwise the reply must hold nestedKey, and that object must lack refKey and hold
     * overridesKey, or an MslException with REQUEST_ERROR is thrown. Each override entry is then
     * written with set(key, value, true) while holding the store's lock.
     */
    public static void applyOverrides(JsonObject request, PropertyStore overrides) throws MslException {
        if (overrides == null) {
            return;
        }
        if (request.map.containsKey(RequestSender.refKey)) {
            return;
        }
        if (!request.map.containsKey(RequestSender.nestedKey))
            throw new MslException(ClientError.REQUEST_ERROR, String.format(RequestSender.invalidMessage, request));
        JsonObject nestedRequest = request.getObject(RequestSender.nestedKey);
        if (nestedRequest.map.containsKey(RequestSender.refKey))
            throw new MslException(ClientError.REQUEST_ERROR, String.format(RequestSender.duplicateMessage, nestedRequest.getString(RequestSender.refKey)));
        if (!nestedRequest.map.containsKey(RequestSender.overridesKey))
            throw new MslException(ClientError.REQUEST_ERROR, String.format(RequestSender.missingMessage, request));
        JsonObject overridesObject = nestedRequest.getObject(RequestSender.overridesKey);
        for (String key : (Set<String>) overridesObject.map.keySet()) {
            String value = overridesObject.getString(key);
            synchronized (overrides) {
                overrides.set(key, value, true);
            }
        }
    }

    /**
     * With initAll true all fourteen fields are assigned twice through the nested call; either way
     * each is reassigned through RequestParser.decode.
     */
    public static void initStrings(boolean initAll) {
        if (initAll)
            initStrings(false);
        overridesKey = RequestParser.decode("");
        missingMessage = RequestParser.decode("");
        pathSeparator = RequestParser.decode("");
        duplicateMessage = RequestParser.decode("");
        refKey = RequestParser.decode("");
        malformedMessage = RequestParser.decode("");
        invalidMessage = RequestParser.decode("");
        emptyPath = RequestParser.decode("");
        versionSeparator = RequestParser.decode("");
        queryPrefix = RequestParser.decode("");
        logPrefix = RequestParser.decode("");
        nestedKey = RequestParser.decode("");
        sessionKey = RequestParser.decode("");
        baseUrlPrefix = RequestParser.decode("");
    }

    /**
     * The URL is built only when the endpoint has none and is then cached on the endpoint, so
     * later calls reuse it even if the client version changes.
     */
    public final JsonObject sendRequest(JsonObject request, List headers) throws MslException {
        try {
            String version = ((AppSettings)((LicenseManager)this.context.manager).config).getClientInfo().version;
            Endpoint endpoint = ((ServiceManager)((AppConfig)this.context.environment).stateHolder.agent).endpoint;
            URL url = endpoint.url;
            if (url == null) {
                StringBuilder sb = new StringBuilder(RequestSender.baseUrlPrefix);
                String pathPrefix = RequestSender.emptyPath;
                // Mode ordinals 0 and 1 use emptyPath, 2 and 3 use sessionKey, and any other
                // ordinal keeps emptyPath. For example, ordinal 3 gives baseUrlPrefix, sessionKey,
                // queryPrefix, version, pathSeparator and descriptor name in that order.
                int ordinal = Endpoint.resolveMode(endpoint.mode).ordinal();
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal == 2 || ordinal == 3) {
                        pathPrefix = RequestSender.sessionKey;
                    }
                } else {
                    pathPrefix = RequestSender.emptyPath;
                }
                sb.append(pathPrefix);
                sb.append(RequestSender.queryPrefix).append(version);
                sb.append(RequestSender.pathSeparator).append(endpoint.descriptor.getName());
                try {
                    url = endpoint.url = new URL(sb.toString());
                } catch (MalformedURLException malformedURLException) {
                    throw new IllegalStateException(RequestSender.malformedMessage, malformedURLException);
                }
            }
            // getSession runs before posting, so a failure recorded by an earlier call stops this
            // request here.
            this.getSession().getClass();
            Objects.toString(url);
            try {
                return this.postRequest(url, request, headers);
            } catch (Throwable failure) {
                ((LicenseManager)this.context.manager).sessions.getClass();
                throw failure;
            }
        } catch (Throwable error) {
            boolean isNoNetwork = NetworkUtils.isOffline(((BaseAgent)((AppConfig)this.context.environment).stateHolder.agent).owner.getContext());
            this.state.error = new ErrorInfo(error, isNoNetwork);
            ((LicenseManager)this.context.manager).sessions.getActive();
            Objects.toString(((LicenseManager)this.context.manager).sessions.getActive().session.identifier);
            throw error;
        }
    }

    /**
     * Unlike sendRequest, the URL is rebuilt on every call from the given base plus
     * versionSeparator and the client version, and nothing is cached.
     */
    public final JsonObject sendRequestAt(String url, JsonObject request, List headers) throws MslException {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            sb.append(RequestSender.versionSeparator).append(((AppSettings)((LicenseManager)this.context.manager).config).getClientInfo().version);
            URL fullUrl;
            try {
                fullUrl = new URL(sb.toString());
            } catch (MalformedURLException malformedUrl) {
                throw new IllegalStateException(RequestSender.malformedMessage, malformedUrl);
            }
            this.getSession().getClass();
            Objects.toString(fullUrl);
            return this.postRequest(fullUrl, request, headers);
        } catch (Throwable error) {
            ((LicenseManager)this.context.manager).sessions.getActive();
            Objects.toString(((LicenseManager)this.context.manager).sessions.getActive().session.identifier);
            boolean isNoNetwork = NetworkUtils.isOffline(((BaseAgent)((AppConfig)this.context.environment).stateHolder.agent).owner.getContext());
            this.state.error = new ErrorInfo(error, isNoNetwork);
            throw error;
        }
    }

    /**
     * Runs synchronously: it submits the body as UTF-8, blocks in readResponse, parses the reply
     * as a JSON object and applies its overrides before returning it. The task is closed in
     * finally and is still null there if createTask threw.
     */
    public final JsonObject postRequest(URL url, JsonObject request, List headers) throws MslException {
        String prefix = RequestSender.logPrefix;
        Objects.toString(request);
        Objects.toString(url);
        PendingTask task = null;
        JsonObject result;
        try {
            // keeps the MalformedURLException handler below valid for the compiler
            if (false) {
                throw (MalformedURLException) null;
            }
            String requestBody = request.toString();
            Charset charset = StandardCharsets.UTF_8;
            task = this.createTask(url, requestBody.getBytes(charset), headers);
            byte[] responseBytes = this.readResponse(task).body;
            String responseBody = new String(responseBytes, charset);
            result = new JsonObject(new JsonTokenizer(new StringReader(responseBody)));
            // Overrides are written to the context's shared store before the result is returned,
            // so a malformed override section fails the whole call after earlier keys may already
            // be set.
            RequestSender.applyOverrides(result, this.context.overrides);
        } catch (MalformedURLException malformedURLException) {
            throw new MslInternalException(new StringBuilder(prefix).append(url).toString(), malformedURLException);
        } finally {
            StringUtils.close(task);
        }
        return result;
    }

    /**
     * Builds a secure, encrypted, non-streaming query with retry enabled and a timeout of 60000.
     * It submits the query with the context's message context and a RequestContext that has no
     * headers or body and uses the given list as interceptors.
     */
    public final PendingTask createTask(URL url, byte[] requestData, List headers) {
        RecordBuilder builder = new RecordBuilder();
        Boolean enabled = Boolean.TRUE;
        RecordBuilder configured = builder
            .secure(enabled)
            .context(this.context)
            .body(requestData)
            .credentials(this.context.credentials)
            .encrypted(enabled)
            .streaming(Boolean.FALSE)
            .headerHandler(this.context.headerHandler);
        this.context.manager.getClass();
        RecordBuilder withRetry = configured.retry(enabled);
        this.context.manager.getClass();
        RequestQuery request = withRetry.timeout(60000).build();
        PendingTask task = new PendingTask();
        RequestContext requestContext = task.requestContext = new RequestContext(
            this.context.environment,
            this.context.headerHandler,
            url, null, null, headers);
        ClientContext clientContext = this.context;
        // Submission returns a future at once; postRequest then blocks on it through readResponse.
        task.future = clientContext.executor.submit(clientContext.messageContext, request, requestContext);
        return task;
    }

    /**
     * Throws a NullPointerException when a failure has been recorded in state.error; otherwise
     * returns the active session from the manager's sessions.
     */
    public final Session getSession() {
        if (this.state.error != null) {
            ((LicenseManager)this.context.manager).sessions.getActive();
            throw null;
        }
        Objects.toString(((LicenseManager)this.context.manager).sessions.getActive().session.identifier);
        return ((LicenseManager)this.context.manager).sessions.getActive().session;
    }
}
