/* Stand-in for Confluence (the host, which no registry serves). */
package com.atlassian.config;

public class ConfigurationException extends Exception {
}
