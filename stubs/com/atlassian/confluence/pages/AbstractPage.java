/* Stand-in for Confluence (the host, which no registry serves): a page. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class AbstractPage extends ContentEntityObject {

    public AbstractPage(long id) {
        super(id);
    }
}
