/* Stand-in for Confluence (the host, which no registry serves): the user signed in for the request being served; null is anonymous. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<User> user = new ThreadLocal<>();

    public static User getUser() {
        return user.get();
    }

    public static void setUser(User signedIn) {
        user.set(signedIn);
    }
}
