/* Stand-in for Confluence (the host, which no registry serves): the label manager that Confluence hands to actions. */
package com.atlassian.confluence.labels;

public interface LabelManager {
}
