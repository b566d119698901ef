/* Stand-in for Confluence (the host, which no registry serves): the server id of this Confluence. */
package com.atlassian.confluence.core;

import com.atlassian.config.ConfigurationException;

public class ConfluenceSidManager {

    private final String sid;

    public ConfluenceSidManager(String sid) {
        this.sid = sid;
    }

    public String getSid() throws ConfigurationException {
        return sid;
    }
}
