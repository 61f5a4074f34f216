/*
 * Forwards the emptiness check to util.StringUtils, so both classes give the same answer.
 */
package common;

public final class StringUtils {
    public static boolean isEmpty(String s) {
        return util.StringUtils.isEmpty(s);
    }
}
