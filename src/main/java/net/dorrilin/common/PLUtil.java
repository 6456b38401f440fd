package net.dorrilin.common;

/**
 * Small helpers shared by the app
 */
public class PLUtil {

    /**
     * @return false for a null or blank string
     */
    public static boolean validateString(String string) {
        // Whitespace-only strings count as blank because they are trimmed first.
        return string != null && string.trim().length() > 0;
    }
}
