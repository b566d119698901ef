package com.lormerix.attachit.confluence.license;

import de.schlichtherle.license.LicenseContentException;

/**
 * A licence that is refused; its message is the i18n key of the reason.
 */
public class AttachitLicenseException extends LicenseContentException {

	public AttachitLicenseException(String messageKey) {
		super(messageKey);
	}

}
