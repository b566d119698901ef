/*
 * Adds, edits and deletes servers through the plug-in's form actions, and checks both the pages
 * returned and what was stored. stored() reads the record straight from Bandana, where it is XML
 * under the actions package's context and the key user+serverName, and turns it back into an
 * AttachmentServerBean. The class rule shares one server across tests, so each test signs in with
 * os_username as users of its own and no test sees another's records.
 */
package com.lormerix.attachit.confluence.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.spring.container.ContainerManager;
import com.lormerix.attachit.confluence.beans.AttachmentServerBean;
import com.lormerix.attachit.confluence.beans.ServerType;
import com.lormerix.attachit.confluence.util.EnumConverter;
import com.lormerix.attachit.confluence.util.PluginProperties;
import com.thoughtworks.xstream.XStream;

import java.net.http.HttpResponse;

import org.junit.ClassRule;
import org.junit.Test;

/** Adding, saving and deleting servers, and the rules of the server form. Each test has users of its own. */
public class ServerJobsTest {

	@ClassRule
	public static StandInClient confluence = new StandInClient();

	/**
	 * Always a new server (update=false) on page 1; the user is signed in through the query.
	 */
	private static HttpResponse<String> save(String user, String type, String name, String address, String userName, String password)
			throws Exception {
		return confluence.post("saveserver.action?os_username=" + user, "pageId", "1", "serverType", type, "update", "false",
				"serverName", name, "serverAddress", address, "userName", userName, "password", password);
	}

	private static String editForm(String user, String serverName) throws Exception {
		// update=true with selectedServerName opens the edit form of that user's server.
		return confluence.get("addserver.action?pageId=1&update=true&os_username=" + user + "&selectedServerName=" + serverName).body();
	}

	private static AttachmentServerBean stored(String user, String serverName) {
		BandanaManager bandana = (BandanaManager) ContainerManager.getComponent("bandanaManager");
		String xml = (String) bandana.getValue(new ConfluenceBandanaContext("com.lormerix.attachit.confluence.actions"),
				user + "+" + serverName);
		XStream xStream = new XStream();
		// The high priority puts this converter ahead of XStream's default converters; the alias
		// reads the root element AttachmentServer as this bean.
		xStream.registerConverter(new EnumConverter(), 10000);
		xStream.alias("AttachmentServer", AttachmentServerBean.class);
		// Null when the key has no value, which the tests use to show that nothing was stored.
		return xml == null ? null : (AttachmentServerBean) xStream.fromXML(xml);
	}

	@Test
	public void newServerFormsAskForTheFieldsOfTheirType() throws Exception {
		String webDav = confluence.get("addserver.action?pageId=1&type=webDav").body();
		String boxNet = confluence.get("addserver.action?pageId=1&type=boxNet").body();

		assertTrue(webDav, webDav.contains("name=\"serverType\" value=\"webDav\""));
		assertTrue(webDav, webDav.contains("name=\"serverAddress\""));
		assertTrue(boxNet, boxNet.contains("name=\"serverType\" value=\"boxNet\""));
		// A boxNet form asks for no address; the next test checks where the stored address comes
		// from instead.
		assertFalse(boxNet, boxNet.contains("name=\"serverAddress\""));
		assertTrue(boxNet, boxNet.contains("name=\"userName\"") && boxNet.contains("name=\"password\""));
	}

	@Test
	public void savedServerIsShownFilledInOnTheEditForm() throws Exception {
		HttpResponse<String> saved = save("ann", "webDav", "files", "http://localhost:1/dav", "ann", "secret");
		String form = editForm("ann", "files");

		assertEquals(302, saved.statusCode());
		assertEquals("listservers.action?pageId=1", saved.headers().firstValue("Location").get());
		assertTrue(form, form.contains("name=\"update\" value=\"true\""));
		assertTrue(form, form.contains("name=\"previousServerName\" value=\"files\""));
		assertTrue(form, form.contains("name=\"serverAddress\" value=\"http://localhost:1/dav\""));
		assertTrue(form, form.contains("name=\"userName\" value=\"ann\""));
		assertTrue(form, form.contains("name=\"password\" value=\"secret\""));
	}

	@Test
	public void boxNetServerIsStoredWithTheBoxNetAddress() throws Exception {
		// The empty address is not refused for boxNet: the saved record carries the address from
		// the plug-in properties.
		save("ben", "boxNet", "box", "", "ben@example.org", "secret");
		AttachmentServerBean server = stored("ben", "box");

		assertEquals(ServerType.BOXNET, server.getServerType());
		assertEquals(PluginProperties.getInstance().getBoxNetAddress(), server.getServerAddress());
		assertEquals("ben@example.org", server.getUserName());
	}

	@Test
	public void updateUnderANewNameLeavesOnlyTheNewName() throws Exception {
		save("cid", "webDav", "old", "http://localhost:1/dav", "", "");
		// update=true with previousServerName old renames the server; the record under the old key
		// must be gone.
		confluence.post("saveserver.action?os_username=cid", "pageId", "1", "serverType", "webDav", "update", "true",
				"previousServerName", "old", "serverName", "new", "serverAddress", "http://localhost:1/dav");

		assertNull(stored("cid", "old"));
		assertEquals("http://localhost:1/dav", stored("cid", "new").getServerAddress());
	}

	@Test
	public void formRulesShowTheirMessageAndStoreNothing() throws Exception {
		save("dan", "webDav", "taken", "http://localhost:1/dav", "", "");

		// Each row holds type, name, address, user name, password and expected message. The taken
		// row reuses the name saved above, so its stored check is skipped; the last assert shows
		// the first address was kept rather than replaced by .../other.
		String[][] cases = {
				{ "webDav", "", "http://localhost:1/dav", "u", "p", "Name cannot be empty!" },
				{ "webDav", "taken", "http://localhost:1/other", "u", "p", "This name is already used!" },
				{ "webDav", "noAddress", "", "u", "p", "Address cannot be empty!" },
				{ "boxNet", "noUser", "", "", "p", "User name cannot be empty!" },
				{ "boxNet", "noPassword", "", "u", "", "Password cannot be empty!" } };
		for (String[] c : cases) {
			HttpResponse<String> form = save("dan", c[0], c[1], c[2], c[3], c[4]);
			// The message names the failing row; 200 means the form came back instead of the 302
			// of a save.
			assertEquals(c[5], 200, form.statusCode());
			assertTrue(form.body(), form.body().contains("<p class=\"error\">" + c[5] + "</p>"));
			if (!c[1].equals("taken")) {
				assertNull(c[5], stored("dan", c[1]));
			}
		}
		assertEquals("http://localhost:1/dav", stored("dan", "taken").getServerAddress());
	}

	@Test
	public void aNameIsUsedPerUser() throws Exception {
		save("eve", "webDav", "shared", "http://localhost:1/eve", "", "");
		// The same name under another user is a fresh save, and each user keeps their own address.
		HttpResponse<String> other = save("fay", "webDav", "shared", "http://localhost:1/fay", "", "");

		assertEquals(302, other.statusCode());
		assertEquals("http://localhost:1/eve", stored("eve", "shared").getServerAddress());
		assertEquals("http://localhost:1/fay", stored("fay", "shared").getServerAddress());

		// %2B reaches the server as +, so this user is eve+work. The keys then start alike:
		// eve+work's server work sits under eve+work+work, and eve's under eve+work. The three
		// saves check that neither is taken for the other.
		save("eve%2Bwork", "webDav", "work", "http://localhost:1/work", "", "");
		assertEquals(302, save("eve", "webDav", "work", "http://localhost:1/eve", "", "").statusCode());
		assertTrue(save("eve%2Bwork", "webDav", "work", "http://localhost:1/other", "", "").body().contains("This name is already used!"));
		assertEquals("http://localhost:1/work", stored("eve+work", "work").getServerAddress());
	}

	@Test
	public void deleteRemovesTheSignedInUsersServerOnly() throws Exception {
		save("gus", "webDav", "mine", "http://localhost:1/gus", "", "");
		save("hal", "webDav", "mine", "http://localhost:1/hal", "", "");
		// Deleting by GET as gus; hal's server of the same name must still show on hal's edit
		// form.
		HttpResponse<String> deleted = confluence.get("deleteserver.action?pageId=1&selectedServerName=mine&os_username=gus");

		assertEquals("listservers.action?pageId=1", deleted.headers().firstValue("Location").get());
		assertNull(stored("gus", "mine"));
		assertTrue(editForm("hal", "mine").contains("value=\"http://localhost:1/hal\""));
	}
}
