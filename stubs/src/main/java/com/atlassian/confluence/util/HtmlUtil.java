// Stand-in for Confluence's HTML helpers.
package com.atlassian.confluence.util;

import org.apache.commons.text.StringEscapeUtils;

public final class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * Encodes a text for use in HTML content and quoted attributes; null becomes "".
     */
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        return StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
    }
}
