/*
 * Writes the message to the Android log at debug level, tagged "Logger".
 */
package common;

public final class Logger {
    public static void log(String message) {
        android.util.Log.d(Logger.class.getSimpleName(), message);
    }
}
