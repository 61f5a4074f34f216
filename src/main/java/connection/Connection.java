/*
 * The four steps an exchange needs from a connection, which the message executor calls in order:
 * set a timeout, write the body, read the status code, then read the answer stream.
 */
package connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
    void setTimeout(int timeoutMs);

    OutputStream getOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    InputStream getInputStream() throws IOException;
}
