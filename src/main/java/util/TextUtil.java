package util;

public final class TextUtil {
    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }
}
