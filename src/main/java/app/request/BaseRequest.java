/*
 * Turns a submitted request's future into an HttpResponse. readResponse waits for the
 * MessageResult and unwraps execution failures. It passes error headers to a handler chosen by
 * internal code and then throws. Otherwise it drains the message stream into a byte array and
 * pairs it with header fields looked up through the task's RequestContext. Subclasses call
 * readResponse after they have put both a future and a RequestContext on a PendingTask.
 */
package app.request;

import com.netflix.msl.MslErrorException;
import com.netflix.msl.MslException;

import client.ClientContext;
import client.PendingTask;
import handler.Error106030Handler;
import handler.Error106046Handler;
import handler.Error204055Handler;
import handler.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import message.ErrorResponseHeader;
import message.MessageHeader;
import message.MessageResult;
import message.MessageStream;

public abstract class BaseRequest {
    /**
     * Set by initMessages when the class loads, and used as the text of the exception thrown when
     * the future yields a null result.
     */
    static String nullResponseMessage;
    public final ClientContext context;

    static {
        initMessages(false);
    }

    public BaseRequest(ClientContext context) {
        this.context = context;
    }

    /**
     * With initAll true it recurses once with false, so the assignment runs twice; either way the
     * field is reassigned from RequestParser.decode.
     */
    public static void initMessages(boolean initAll) {
        if (initAll) {
            initMessages(false);
        }
        nullResponseMessage = RequestParser.decode("");
    }

    /**
     * Expects task.future and task.requestContext to be set, as both senders do before calling;
     * requestContext is only dereferenced after the body has been read.
     */
    public final HttpResponse readResponse(PendingTask task) {
        try {
            Future<MessageResult> future = task.future;
            MessageStream httpResponse;
            try {
                MessageResult result = future.get();
                if (result == null) {
                    throw new IllegalStateException(nullResponseMessage);
                }
                httpResponse = result.stream;
            } catch (ExecutionException e) {
                Objects.toString(task.requestContext);
                Throwable cause = e.getCause();
                if (cause instanceof MslException) {
                    throw (MslException)cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                }
                throw new RuntimeException(cause);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Objects.toString(task.requestContext);
            MessageHeader header = httpResponse.header;
            ErrorHandler errorHandler = null;
            ErrorResponseHeader errorResponse;
            // Only an ErrorResponseHeader marks a failed exchange; any other header type falls
            // through to reading the body.
            if (header instanceof ErrorResponseHeader) {
                errorResponse = (ErrorResponseHeader)header;
            } else {
                errorResponse = null;
            }
            if (errorResponse != null) {
                ClientContext clientContext = this.context;
                clientContext.getClass();
                errorResponse.responseCode.name();
                errorResponse.responseCode.intValue();
                int errorCategory = errorResponse.internalCode;
                // Three internal codes get a dedicated handler, which runs before the throw; any
                // other code goes straight to the throw, so an error response never returns
                // normally.
                if (errorCategory == 106046) {
                    errorHandler = new Error106046Handler(errorResponse, clientContext);
                } else if (errorCategory == 106030) {
                    errorHandler = new Error106030Handler(errorResponse, clientContext);
                } else if (errorCategory == 204055) {
                    errorHandler = new Error204055Handler(errorResponse, clientContext);
                }
                if (errorHandler != null) {
                    errorHandler.handle();
                }
                throw new MslErrorException(errorResponse);
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Copies the stream in 16384-byte chunks until read returns -1, so the whole body is
            // held in memory before returning.
            byte[] buffer = new byte[16384];
            while (true) {
                int read = httpResponse.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            byte[] data = outputStream.toByteArray();
            RequestContext requestContext = task.requestContext;
            InputStream inputStream = httpResponse.source;
            if (inputStream != null) {
                inputStream.hashCode();
            }
            InputStream errorStream = httpResponse.source;
            // Header fields are looked up under the identity hash of the source stream, or 0 when
            // there is none; getHeaderFields returns an empty map if nothing is stored under that
            // key.
            Map headerFields = requestContext.getHeaderFields(errorStream != null ? errorStream.hashCode() : 0);
            return new HttpResponse(data, headerFields);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions such as MslException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
