// Stand-in for Confluence's general string helpers.
package com.atlassian.confluence.util;

public final class GeneralUtil {

    private GeneralUtil() {
    }

    /**
     * Cuts a text longer than maxLength down to maxLength characters, the last three being "...".
     */
    public static String shortenString(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - 3) + "...";
    }
}
