/*
 * Adapts one HTTP request's HttpURLConnection to the connection interface that the message
 * executor drives. The executor sets the timeout, writes any body, reads the code and then the
 * stream. Every call goes to the same underlying connection.
 */
package app.request;

import connection.Connection;
import http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final class RequestConnection implements Connection {
    private final RequestContext requestContext;
    private final HttpRequest request;

    public RequestConnection(RequestContext requestContext, HttpRequest request) {
        this.requestContext = requestContext;
        this.request = request;
    }

    @Override
    public void setTimeout(int timeoutMs) {
        // One value serves as both the connect and the read timeout, for example 60000 ms for
        // each.
        request.connection.setConnectTimeout(timeoutMs);
        request.connection.setReadTimeout(timeoutMs);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // HttpURLConnection refuses getOutputStream unless output is enabled first. Enabling it
        // turns a default GET into a POST.
        request.connection.setDoOutput(true);
        return request.connection.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return request.connection.getResponseCode();
    }

    // Records the request under the answer's stream, where readResponse looks up its header fields.
    @Override
    public InputStream getInputStream() throws IOException {
        HttpURLConnection connection = request.connection;
        // Codes from 400 up carry their body on the error stream; getInputStream would throw for
        // them.
        InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // getErrorStream can return null when there is no body, so an empty stream is returned
        // instead and callers always have something to read.
        if (stream == null) {
            stream = new ByteArrayInputStream(new byte[0]);
        }
        // The map is locked because exchanges run concurrently on the executor's thread pool.
        synchronized (requestContext.responses) {
            requestContext.responses.put(stream.hashCode(), request);
        }
        return stream;
    }
}
