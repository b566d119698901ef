/* Stand-in for Confluence (the host, which no registry serves): Confluence's own attach helper, named here only as a logger's category. */
package com.atlassian.confluence.util;

public class AttachFileHelper {
}
