package nz.co.lindesay.common.text;

/**
 * Replacement for a small text utility that is not served.
 */
public final class LEStringHelper {

    /**
     * Keeps the digits and the Latin letters a-z and A-Z, in order: "Don't Stop (Live)" gives
     * "DontStopLive".
     */
    public static String stringToDigitsAndLatinCharacters(String text) {
        StringBuilder kept = new StringBuilder();
        if (text != null) {
            for (char c : text.toCharArray()) {
                if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    kept.append(c);
                }
            }
        }
        return kept.toString();
    }
}
