/*
 * Gathers static helpers: a null-or-empty test, disconnecting a task's pending requests, and
 * copying a JSON object's map.
 */
package util;

import client.PendingTask;
import http.HttpRequest;
import json.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Ends the task's exchange: its connections are let go. */
    public static void close(PendingTask task) {
        if (task == null || task.requestContext == null) {
            return;
        }
        List pending = task.requestContext.pendingRequests;
        // Holds the list's lock while looping, so other code locking it can't change it mid-loop.
        synchronized (pending) {
            for (Object request : pending) {
                ((HttpRequest) request).connection.disconnect();
            }
        }
    }

    public static Map toMap(JsonObject json) {
        // The copy keeps the source's iteration order; changing it leaves the JSON object
        // untouched.
        return new LinkedHashMap<>(json.map);
    }
}
