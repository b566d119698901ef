/* Stand-in for Confluence (the host, which no registry serves): Confluence's own licence, of which the plug-in reads the user count. */
package com.atlassian.license;

public class License {

    private final int users;

    public License(int users) {
        this.users = users;
    }

    public int getUsers() {
        return users;
    }
}
