/* Stand-in for Confluence (the host, which no registry serves): the base of Confluence's actions, on XWork's real ActionSupport. */
package com.atlassian.confluence.core;

import com.opensymphony.xwork.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {
}
