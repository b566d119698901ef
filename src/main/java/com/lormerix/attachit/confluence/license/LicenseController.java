/*
 * Installs and verifies a product license through the TrueLicense library for a LicenseableClass,
 * which supplies the application name, public keystore, alias and passwords. The constructor
 * clears the system preferences node for the licensed class's package and builds three parameter
 * objects once. The license parameters then hand that node, the keystore parameters and the cipher
 * parameters to each AttachitLicenseManager created per call. installLicense and verifyLicense
 * both run the manager under the library's context class loader, turn each failure into an
 * AttachitLicenseInfo carrying a message key, and keep the last good LicenseContent.
 */
package com.lormerix.attachit.confluence.license;

import com.lormerix.attachit.confluence.util.AttachitMessage;
import com.lormerix.attachit.confluence.util.AttachmentUtil;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.license.NoLicenseInstalledException;
import de.schlichtherle.xml.GenericCertificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseController {
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Source of every name, stream and password the parameter objects return; it is asked each
     * time the library calls a getter, not copied up front.
     */
    LicenseableClass licenseableClass;
    private KeyStoreParam publicKeyStoreParam;
    private CipherParam cipherParam;
    private LicenseParam licenseParam;

    /**
     * Set only when install or verify returns without throwing; a later failure leaves the
     * previous content in place.
     */
    private LicenseContent licenseContent;

    /**
     * Reset to an empty string by doInitWork and set to exception text only by verifyLicense's
     * catch-all branch.
     */
    private String errorMessage;

    public LicenseController(LicenseableClass lc) {
        licenseableClass = lc;
        try {
            // Clearing removes every key stored directly in this node, the same node
            // getPreferences returns below, so each construction starts with nothing stored there;
            // a backing-store failure is only printed and construction continues.
            Preferences.systemNodeForPackage(licenseableClass.getClassToLicense()).clear();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        doInitWork();
    }

    public LicenseContent getLicenseContent() {
        return licenseContent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private void initKeyStoreParam() {
        publicKeyStoreParam = new KeyStoreParam() {

            public InputStream getStream() throws IOException {
                // Called whenever the library needs the keystore, so each read gets a fresh stream
                // from the licensed class.
                return licenseableClass.getPublicKeystoreAsInputStream();
            }


            public String getAlias() {
                return licenseableClass.getAlias();
            }


            public String getStorePwd() {
                return licenseableClass.getPublicKeystorePassword();
            }


            public String getKeyPwd() {
                return null;
            }
        };
    }

    private void initCipherParam() {
        cipherParam = new CipherParam() {

            public String getKeyPwd() {
                return licenseableClass.getCipherParamPassword();
            }
        };
    }

    private void initLicenseParam() {
        licenseParam = new LicenseParam() {

            public String getSubject() {
                return licenseableClass.getApplicationName();
            }


            public Preferences getPreferences() {
                // The node is chosen by the package of the licensed class, matching the node
                // cleared in the constructor.
                Preferences prefs = Preferences.systemNodeForPackage(licenseableClass.getClassToLicense());
                return prefs;
            }


            public KeyStoreParam getKeyStoreParam() {
                return publicKeyStoreParam;
            }


            public CipherParam getCipherParam() {
                return cipherParam;
            }

        };
    }

    /**
     * Fills only the parameter objects that are still null, so repeated calls keep the existing
     * ones; errorMessage is reset on every call.
     */
    private void doInitWork() {
        errorMessage = "";

        if (null == publicKeyStoreParam) {
            initKeyStoreParam();
        }
        if (null == cipherParam) {
            initCipherParam();
        }
        if (null == licenseParam) {
            initLicenseParam();
        }
    }

    public AttachitLicenseInfo installLicense(final String licenseFilename) {
        AttachitLicenseInfo licenseInfo = new AttachitLicenseInfo();
        // Builds any missing parameters and clears errorMessage before the manager is created from
        // licenseParam.
        doInitWork();
        AttachitLicenseManager licenseManager =
                new AttachitLicenseManager(licenseParam);
        File licenseFile = new File(licenseFilename);
        System.out.println("license file info "+licenseFile.getName()+" "+licenseFile.getPath());

        // The current context class loader is saved and restored in finally, so the switch to the
        // library's loader lasts only for the install call, even when it throws.
        ClassLoader originalClassLoader =
                Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(GenericCertificate.class.getClassLoader());
            licenseContent = licenseManager.install(licenseFile);
            // On success none of the info setters are called, so the returned info holds only what
            // its constructor sets.
            return licenseInfo;
        } catch (FileNotFoundException e) {
            // Catch order matters: the file and license-specific cases must come before the
            // catch-all Exception, which would otherwise absorb them.
            licenseInfo.setMessage(new AttachitMessage("action.error.license.notfound"));
            e.printStackTrace();
            logger.error("File not found: " + e.getMessage());
            System.out.println("License file not found");
        } catch (AttachitLicenseException e) {
            // The license exception's message is used directly as the message key, and the
            // manager's user count and update expiry are still copied into the info.
            licenseInfo.setMessage(new AttachitMessage(e.getMessage()));
            licenseInfo.setConfluenceUsers(licenseManager.getUserCount());
            licenseInfo.setUpdateExpiryDate(licenseManager.getUpdateExpiryDate());
            logger.error(e.getClass() + ":");
            logger.error(e.getMessage());
        } catch (Exception e) {
            licenseInfo.setMessage(new AttachitMessage("action.error.license.notvalid"));
            licenseInfo.setConfluenceUsers(licenseManager.getUserCount());
            licenseInfo.setUpdateExpiryDate(licenseManager.getUpdateExpiryDate());
            e.printStackTrace();
            logger.error(e.getClass() + ":");
            logger.error(e.getMessage());
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        return licenseInfo;
    }

    /**
     * Unlike installLicense it does not call doInitWork and uses the parameters built by the
     * constructor; a missing installed license gets the not-found key before the general cases.
     */
    public AttachitLicenseInfo verifyLicense() {
        AttachitLicenseInfo licenseInfo = new AttachitLicenseInfo();
        AttachitLicenseManager licenseManager =
                new AttachitLicenseManager(licenseParam);

        ClassLoader originalClassLoader =
                Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(GenericCertificate.class.getClassLoader());
            licenseContent = licenseManager.verify();


            System.out.println("licensecontent " + licenseContent.getConsumerAmount() + "\n" +licenseContent.getConsumerType()+"\n"
                    +licenseContent.getInfo()+"\n"+licenseContent.getSubject()+"\n"+licenseContent.getHolder().getName()+"\n"+
                    AttachmentUtil.formatDate(licenseContent.getIssued())+"\n"+licenseContent.getIssuer().getName()+"\n"+"\n"+
                    AttachmentUtil.formatDate(licenseContent.getNotAfter())+"\n"+
                    AttachmentUtil.formatDate(licenseContent.getNotBefore()));
        } catch (NoLicenseInstalledException e) {
            licenseInfo.setMessage(new AttachitMessage("action.error.license.notfound"));
            logger.error("License Error: No License Installed");
            return licenseInfo;
        } catch (AttachitLicenseException e) {
            licenseInfo.setMessage(new AttachitMessage(e.getMessage()));
            licenseInfo.setConfluenceUsers(licenseManager.getUserCount());
            licenseInfo.setUpdateExpiryDate(licenseManager.getUpdateExpiryDate());
            logger.error(e.getClass() + ":");
            logger.error(e.getMessage());
            return licenseInfo;
        } catch (Exception e) {
            licenseInfo.setMessage(new AttachitMessage("action.error.license.notvalid"));
            licenseInfo.setConfluenceUsers(licenseManager.getUserCount());
            licenseInfo.setUpdateExpiryDate(licenseManager.getUpdateExpiryDate());
            logger.error(e.getClass() + ":");
            logger.error("License Error: " + e.getMessage());
            // Only this branch records the exception text in errorMessage, readable afterwards
            // through getErrorMessage.
            errorMessage = e.getMessage();
            return licenseInfo;
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
        // Every failure branch returns early, so reaching here means verify succeeded; the
        // manager's update expiry, user count and server id are then copied into the info.
        if(licenseInfo.getMessage()==null){
            licenseInfo.setUpdateExpiryDate(licenseManager.getUpdateExpiryDate());
            licenseInfo.setConfluenceUsers(licenseManager.getUserCount());
            licenseInfo.setServerId(licenseManager.getServerId());
        }
        return licenseInfo;
    }
}
