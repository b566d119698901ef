/* Stand-in for Confluence (the host, which no registry serves): a piece of content, known by its id. */
package com.atlassian.confluence.core;

public class ContentEntityObject {

    private final long id;

    public ContentEntityObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
