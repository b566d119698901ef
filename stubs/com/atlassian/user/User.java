/* Stand-in for Confluence (the host, which no registry serves): a user, known by name. */
package com.atlassian.user;

public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
