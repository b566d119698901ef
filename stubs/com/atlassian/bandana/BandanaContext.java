/* Stand-in for Confluence (the host, which no registry serves): the scope of Bandana values. */
package com.atlassian.bandana;

public interface BandanaContext {
}
