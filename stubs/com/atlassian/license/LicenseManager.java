/* Stand-in for Confluence (the host, which no registry serves): holds the licence of each Atlassian product installed here. */
package com.atlassian.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseManager {

    private static final LicenseManager instance = new LicenseManager();

    private final Map<String, License> licenses = new ConcurrentHashMap<>();

    public static LicenseManager getInstance() {
        return instance;
    }

    public License getLicense(String product) {
        return licenses.get(product);
    }

    public void setLicense(String product, License license) {
        licenses.put(product, license);
    }
}
