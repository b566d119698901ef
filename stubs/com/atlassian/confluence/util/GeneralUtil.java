/* Stand-in for Confluence (the host, which no registry serves): encoding helpers, and Confluence's own texts for the attachment checks. */
package com.atlassian.confluence.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class GeneralUtil {

    /**
     * Only these three keys have texts here, fixed in English; Confluence looks its texts up in
     * bundles for the user's locale.
     */
    private static final I18NBean i18n = new I18NBean(Map.of(
            "fileName.invalid", "The file name {0} is not valid: a file name may not hold &amp;, +, ?, | or =.",
            "fileName.does.not.match.uploaded.file", "The file name {0} does not match any uploaded file.",
            "attachment.comment.too.long", "The comment of {0} is longer than 255 characters."));

    public static String htmlEncode(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    public static String urlEncode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static I18NBean getI18n() {
        return i18n;
    }

    public static class I18NBean {

        private final Map<String, String> texts;

        I18NBean(Map<String, String> texts) {
            this.texts = texts;
        }

        public String getText(String key, Object[] args) {
            return MessageFormat.format(texts.getOrDefault(key, key), args);
        }
    }
}
