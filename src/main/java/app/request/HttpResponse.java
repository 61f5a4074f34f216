/*
 * Holds a response's body bytes and header fields as given, without copying; the raw Map leaves
 * its key and value types unchecked.
 */
package app.request;

import java.util.Map;

public final class HttpResponse {
    public final byte[] body;
    public final Map headerFields;

    public HttpResponse(byte[] body, Map headerFields) {
        this.body = body;
        this.headerFields = headerFields;
    }
}
