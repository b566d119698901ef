/*
 * Supplies LicenseController's license inputs: subject name, public keystore stream, alias, store
 * and cipher passwords, the class whose package selects the preferences node, and a failure
 * callback.
 */
package com.lormerix.attachit.confluence.license;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface LicenseableClass {

    public String getApplicationName();


    public InputStream getPublicKeystoreAsInputStream() throws FileNotFoundException;

    public String getAlias();

    public String getPublicKeystorePassword();

    public String getCipherParamPassword();

    public Class getClassToLicense();

    public void handleVerifyLicenseFailedEvent();
}
