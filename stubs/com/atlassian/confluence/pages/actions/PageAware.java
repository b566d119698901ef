/* Stand-in for Confluence (the host, which no registry serves): an action that Confluence hands the page of the request's pageId. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

public interface PageAware {

    AbstractPage getPage();

    void setPage(AbstractPage page);
}
