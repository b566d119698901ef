package com.lormerix.attachit.confluence.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The configuration page, the licence upload and the server list: the licence check refuses
 * every licence, since no key store comes with the plug-in.
 */
public class LicenseJobsTest {

	/**
	 * Started once for the class: a temporary data folder and a server on a free port, both
	 * removed after the last test.
	 */
	@ClassRule
	public static StandInClient confluence = new StandInClient();

	@After
	public void removeLicenseFile() {
		// Runs after every test; File.delete just returns false when nothing was uploaded.
		new File(confluence.data, "webroot/attachit.lic").delete();
	}

	@Test
	public void configurationPageShowsVersionServerIdAndMissingLicence() throws Exception {
		String page = confluence.get("configure.action").body();
		// The expected id comes from the same static component map that the in-process server
		// registered, so the test needn't hard-code it.
		String sid = ((ConfluenceSidManager) ContainerManager.getComponent("sidManager")).getSid();

		assertTrue(page, page.contains("<td>1.0.0</td>"));
		assertTrue(page, page.contains("<td>" + sid + "</td>"));
		assertTrue(page, page.contains("Not Licensed! No licence is installed"));
	}

	@Test
	public void uploadedLicenceLandsInWebRootUnderItsLastNameAndIsRefused() throws Exception {
		String boundary = "attachitBoundary";
		// A hand-built multipart body whose filename carries ../x/. It checks that only the last
		// name part is used: the file must land as webroot/attachit.lic, and no x folder may
		// appear in the data folder.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"licenseFile\"; filename=\"../x/attachit.lic\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nnot a signed licence\r\n--" + boundary + "--\r\n";
		HttpResponse<String> upload = confluence.send(HttpRequest.newBuilder(confluence.uri("uploadlicense.action"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)));

		// The upload is stored and redirected even though its content is then refused.
		assertEquals(302, upload.statusCode());
		assertEquals("configure.action", upload.headers().firstValue("Location").get());
		assertEquals("not a signed licence", Files.readString(new File(confluence.data, "webroot/attachit.lic").toPath()));
		assertFalse(new File(confluence.data, "x").exists());
		String page = confluence.get("configure.action").body();
		assertTrue(page, page.contains("Not Licensed! The licence file is not a valid Attach-It licence."));
	}

	@Test
	public void serverListShowsOnlyTheLicenceMessage() throws Exception {
		String page = confluence.get("listservers.action?pageId=1").body();

		assertTrue(page, page.contains("<p class=\"error\">No licence is installed: upload the Attach-It licence file.</p>"));
		// Without a licence, the list offers no link to add a server.
		assertFalse(page, page.contains("addserver.action"));
	}
}
