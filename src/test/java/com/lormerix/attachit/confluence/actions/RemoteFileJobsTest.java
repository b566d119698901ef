package com.lormerix.attachit.confluence.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Browsing and attaching remote files, and attaching from a web address, against the local
 * WebDAV server, which serves the data folder's webdav/.
 */
public class RemoteFileJobsTest {

	@ClassRule
	public static StandInClient confluence = new StandInClient();
	private static String top;

	@BeforeClass
	public static void serveFiles() throws Exception {
		// The space in sub dir and the & in a&b.txt test how addresses are encoded and how a file
		// name is refused.
		File webDav = new File(confluence.data, "webdav/sub dir");
		webDav.mkdirs();
		Files.writeString(new File(webDav, "inner.txt").toPath(), "inner bytes");
		Files.writeString(new File(confluence.data, "webdav/my file.txt").toPath(), "my bytes");
		Files.writeString(new File(confluence.data, "webdav/a&b.txt").toPath(), "refused");
		top = confluence.base + "/webdav";
		// Stored for user ivy; the browse and attach requests name the same user so they find this
		// server.
		confluence.post("saveserver.action?os_username=ivy", "pageId", "1", "serverType", "webDav", "update", "false",
				"serverName", "local", "serverAddress", top);
	}

	private static String link(String page, String text) {
		// Finds the href of the anchor whose text is exactly the given text, then undoes HTML
		// escaping. For example, href="b.action?p=1&amp;q=2">sub dir/< gives b.action?p=1&q=2,
		// which uri() puts under the plug-in's namespace.
		Matcher link = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "<").matcher(page);
		assertTrue(page, link.find());
		return link.group(1).replace("&amp;", "&");
	}

	private static HttpResponse<String> attach(String pageId, String... files) throws Exception {
		// Four fixed fields, then one selectedFileData pair per file: two files give eight
		// entries, and the repeated name sends them as one multi-valued field.
		String[] form = new String[4 + 2 * files.length];
		System.arraycopy(new String[] { "pageId", pageId, "serverName", "local" }, 0, form, 0, 4);
		for (int i = 0; i < files.length; i++) {
			form[4 + 2 * i] = "selectedFileData";
			form[5 + 2 * i] = files[i];
		}
		return confluence.post("attachremote.action?os_username=ivy", form);
	}

	private static byte[] attachment(String pageId, String name) throws Exception {
		return Files.readAllBytes(new File(confluence.data, "attachments/" + pageId + "/" + name).toPath());
	}

	@Test
	public void browseListsTheTopFolderEntries() throws Exception {
		String page = confluence.get("browse.action?pageId=1&selectedServerName=local&os_username=ivy").body();

		// The checkbox value is the percent-encoded address, while the cell shows the plain name;
		// 8 bytes is the length of "my bytes".
		assertTrue(page, page.contains("<input type=\"checkbox\" name=\"selectedFileData\" value=\"" + top + "/my%20file.txt\"></td><td>my file.txt</td><td>8 bytes</td><td>20"));
		assertTrue(page, page.contains(">sub dir/</a>"));
		// The listed folder is not an entry of itself, and the top folder has no up link.
		assertFalse(page, page.contains(">webdav/</a>"));
		assertFalse(page, page.contains("Up one folder"));
	}

	@Test
	public void subFolderWithSpacesOpensAndLinksBackUp() throws Exception {
		String browse = confluence.get("browse.action?pageId=1&selectedServerName=local&os_username=ivy").body();
		// Follows the rendered link, so the test checks the address the page really builds.
		String sub = confluence.get(link(browse, "sub dir/")).body();

		assertTrue(sub, sub.contains("value=\"" + top + "/sub%20dir/inner.txt\"></td><td>inner.txt</td><td>11 bytes</td>"));
		assertFalse(sub, sub.contains("my file.txt"));
		String up = confluence.get(link(sub, "Up one folder")).body();
		assertTrue(up, up.contains("<td>my file.txt</td>"));
		assertFalse(up, up.contains("Up one folder"));
	}

	@Test
	public void tickedFilesAreAttachedToThePage() throws Exception {
		// A same-named file with other bytes in the working directory; it must be unchanged after
		// the attach.
		File local = new File("my file.txt");
		Files.writeString(local.toPath(), "local bytes");
		HttpResponse<String> attached;
		try {
			attached = attach("2", top + "/my%20file.txt", top + "/sub%20dir/inner.txt");
			assertEquals("local bytes", Files.readString(local.toPath()));
		} finally {
			local.delete();
		}

		assertEquals("/pages/viewpageattachments.action?pageId=2", attached.headers().firstValue("Location").get());
		assertArrayEquals("my bytes".getBytes(), attachment("2", "my file.txt"));
		assertArrayEquals("inner bytes".getBytes(), attachment("2", "inner.txt"));
		// Starts with /, so uri() requests it outside the plug-in's namespace.
		String list = confluence.get("/pages/viewpageattachments.action?pageId=2").body();
		assertTrue(list, list.contains("<li>my file.txt (8 bytes)</li>") && list.contains("<li>inner.txt (11 bytes)</li>"));
	}

	@Test
	public void refusedFileNameIsNotAttached() throws Exception {
		HttpResponse<String> refused = attach("3", top + "/a&b.txt");

		// A refused name shows the page again with 200 instead of redirecting, and the name is
		// HTML-escaped in the message.
		assertEquals(200, refused.statusCode());
		assertTrue(refused.body(), refused.body().contains("<p class=\"error\">The file name a&amp;b.txt is not valid"));
		assertFalse(new File(confluence.data, "attachments/3/a&b.txt").exists());
		// Nothing is left in the working directory either.
		assertFalse(new File("a&b.txt").exists());
		assertTrue(attach("3", top + "/gone.txt").body().contains("<p class=\"error\">The file could not be downloaded.</p>"));
	}

	@Test
	public void fileFromAWebAddressIsAttached() throws Exception {
		// The whole address is encoded as one query value: %20 becomes %2520, which the server
		// decodes back to %20 once.
		String url = URLEncoder.encode(top + "/sub%20dir/inner.txt", StandardCharsets.UTF_8);
		HttpResponse<String> attached = confluence.get("attachurl.action?pageId=4&fileAddressUrl=" + url);

		assertEquals("/pages/viewpageattachments.action?pageId=4", attached.headers().firstValue("Location").get());
		assertArrayEquals("inner bytes".getBytes(), attachment("4", "inner.txt"));
	}

	@Test
	public void failedAttachFromAWebAddressShowsItsErrors() throws Exception {
		String missing = confluence.get("attachurl.action?pageId=5&fileAddressUrl=" + URLEncoder.encode(top + "/gone.txt", StandardCharsets.UTF_8)).body();
		// %26 keeps the & inside the remote path; the message still names the decoded a&b.txt.
		String refused = confluence.get("attachurl.action?pageId=5&fileAddressUrl=" + URLEncoder.encode(top + "/a%26b.txt", StandardCharsets.UTF_8)).body();

		assertTrue(missing, missing.contains("<p class=\"error\">The file could not be downloaded.</p>"));
		assertTrue(refused, refused.contains("<p class=\"error\">The file name a&amp;b.txt is not valid"));
		// Neither failure creates the page's attachment folder.
		assertFalse(new File(confluence.data, "attachments/5").exists());
	}
}
