package common;

public final class Logger2 {
    public static void log(String message) {
        android.util.Log.d(Logger2.class.getSimpleName(), message);
    }
}
