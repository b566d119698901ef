/*
 * Supplies the license library with this plugin's keystore, alias and passwords, and runs a
 * license check for a given directory. The path constructor hands the instance to a new
 * LicenseController. verify first installs the attachit.lic file found in that directory and, only
 * if that returns no message, verifies the installed license. handleVerifyLicenseFailedEvent logs
 * and prints a notice when no valid license is found.
 */
package com.lormerix.attachit.confluence.license;

import de.schlichtherle.util.ObfuscatedString;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachitLicenseProtection implements LicenseableClass {

	private LicenseController licenseController;
	private Logger logger = LoggerFactory.getLogger(getClass());
	private boolean licenseWasSuccessfullyApplied;

	private static String keystoreFilename = "attachit-publicKeyStore";
	private static String alias = "attachit-publickey";
	/**
	 * Both passwords are computed once, when the class loads, from the long arrays below, and the
	 * getters return them unchanged.
	 */
	private static String publicCertStorePassword = new ObfuscatedString(
			new long[] { -1203139919850343496L, -4263243707986608483L,
					-7829456951354002360L, -7409882176718091533L,
					-733162652923841159L, -6983110911448734726L,
					-4861486145958638985L, 39490807340114146L,
					-4061990605043270811L }).toString();

	private static String cipherParamPassword = new ObfuscatedString(
			new long[] { -4395136318061585351L, -1144534902537332188L,
					6399794945003808873L, 6566784910414244573L,
					-3078749031916007101L, -9068617095924349069L,
					4365564540226783895L, -8233955506449782888L,
					-6398553628384720780L }).toString();
	private String licenseFilename;
	private String realPath;

	public AttachitLicenseProtection() {
	}

	/**
	 * realPath is joined to the file name with no separator, so it must end with one:
	 * "/data/plugins/" gives "/data/plugins/attachit.lic". Only this constructor creates the
	 * controller that verify and productIsLicensed use.
	 */
	public AttachitLicenseProtection(String realPath) {
		this.realPath = realPath;
		this.licenseFilename = realPath + "attachit.lic";
		this.licenseController = new LicenseController(this);
	}

	/**
	 * A non-null message from installLicense is returned directly; otherwise the method returns
	 * the result of verifying the installed license.
	 */
	public AttachitLicenseInfo verify() {
		AttachitLicenseInfo licenseInfo = licenseController
				.installLicense(licenseFilename);
		System.out.println("license info " + licenseInfo.getConfluenceUsers());
		if (licenseInfo.getMessage() != null) {
			return licenseInfo;
		} else {
			return licenseController.verifyLicense();
		}
	}

	@Override
	public String getApplicationName() {
		return "attachit";
	}

	@Override
	public InputStream getPublicKeystoreAsInputStream()
			throws FileNotFoundException {
		String resourceName = keystoreFilename;
		// The name has no leading slash, so the keystore is looked up relative to this class's
		// package on the classpath.
		InputStream in = AttachitLicenseProtection.class
				.getResourceAsStream(resourceName);
		// A missing keystore is reported as FileNotFoundException with the resource name rather
		// than returned as null.
		if (in == null) {
			System.out.println("public is null");
			throw new FileNotFoundException(resourceName);
		} else {
			System.out.println("public is not null");
			return in;
		}
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getPublicKeystorePassword() {
		return publicCertStorePassword;
	}

	@Override
	public String getCipherParamPassword() {
		return cipherParamPassword;
	}

	@Override
	public Class getClassToLicense() {
		return getClass();
	}

	@Override
	public void handleVerifyLicenseFailedEvent() {
		logger.error("No valid license found. Please install a license to continue.");
		System.out
				.println("No valid license found. Please install a license to continue.");
	}

	private AttachitLicenseInfo productIsLicensed() {
		return licenseController.verifyLicense();
	}

	public boolean licenseWasSuccessfullyApplied() {
		return licenseWasSuccessfullyApplied;
	}

	public void setLicenseWasSuccessfullyApplied(
			boolean licenseWasSuccessfullyApplied) {
		this.licenseWasSuccessfullyApplied = licenseWasSuccessfullyApplied;
	}

	/**
	 * Each call builds a new instance and controller, so this class carries no license state
	 * between checks.
	 */
	public static AttachitLicenseInfo checkLicense(String path) {
		AttachitLicenseProtection licenseProtection = new AttachitLicenseProtection(
				path);
		AttachitLicenseInfo licenseInfo = licenseProtection.verify();
		return licenseInfo;
	}

}
