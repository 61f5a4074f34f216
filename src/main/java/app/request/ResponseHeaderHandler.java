/*
 * Keeps the latest header map handed to it; the field is volatile, so another thread reading
 * lastHeaders sees the newest map without locking.
 */
package app.request;

import java.util.List;
import java.util.Map;

public class ResponseHeaderHandler implements ResponseHeaderListener {
    public volatile Map<String, List<String>> lastHeaders;

    public void onHeaders(Map<String, List<String>> headers) {
        this.lastHeaders = headers;
    }
}
