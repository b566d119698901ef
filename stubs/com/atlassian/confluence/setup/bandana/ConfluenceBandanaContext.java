/* Stand-in for Confluence (the host, which no registry serves): a Bandana context named by a key. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public record ConfluenceBandanaContext(String key) implements BandanaContext {
}
