package com.lormerix.attachit.confluence.actions;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringJoiner;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

import standin.ConfluenceStandIn;

/**
 * Starts the Confluence stand-in on a free port with a temporary data folder, and talks to it as a browser does.
 */
class StandInClient extends ExternalResource {

	File data;
	String base;
	private Tomcat tomcat;
	/**
	 * Keeps cookies between requests as a browser does. Redirects are not followed, so tests see
	 * the 302 and its Location.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@Override
	protected void before() throws Exception {
		data = Files.createTempDirectory("attachit").toFile();
		// Port 0 lets the system choose a free port; the port in use is read back from the
		// connector.
		tomcat = ConfluenceStandIn.start(0, data);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@Override
	protected void after() {
		try {
			tomcat.stop();
			tomcat.destroy();
			FileUtils.deleteDirectory(data);
		} catch (Exception e) {
			// after() may not throw checked exceptions, so a failed stop or delete is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** GET of an address under the plug-in's namespace, or of an absolute path. */
	HttpResponse<String> get(String address) throws Exception {
		return send(HttpRequest.newBuilder(uri(address)).GET());
	}

	/** POST of a form: name, value, name, value, ... */
	HttpResponse<String> post(String address, String... form) throws Exception {
		StringJoiner body = new StringJoiner("&");
		// Names and values alternate, so form must have an even length; an odd one throws. Values
		// are form-encoded: "sub dir" goes as sub+dir.
		for (int i = 0; i < form.length; i += 2) {
			body.add(URLEncoder.encode(form[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		return send(HttpRequest.newBuilder(uri(address)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	URI uri(String address) {
		// "configure.action" becomes base + "/plugins/attachit/configure.action"; an address
		// starting with / stays under the server root. URI.create throws on characters such as
		// spaces, so callers must encode them.
		return URI.create(base + (address.startsWith("/") ? "" : "/plugins/attachit/") + address);
	}
}
