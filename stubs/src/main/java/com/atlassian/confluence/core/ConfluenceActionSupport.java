// Stand-in for Confluence's XWork action base: action errors and message texts.
package com.atlassian.confluence.core;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collection;

public class ConfluenceActionSupport {

    private Collection<String> actionErrors = new ArrayList<>();
    private I18nResolver i18nResolver;

    public void setActionErrors(Collection<String> actionErrors) {
        this.actionErrors = actionErrors;
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    /**
     * Throws NullPointerException until setI18nResolver is called; Confluence's getText needs no
     * such setter.
     */
    public String getText(String key) {
        return i18nResolver.getText(key);
    }
}
