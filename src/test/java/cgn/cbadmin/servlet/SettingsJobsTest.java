/*
 * Runs the settings servlets against the live configuration database and files. It covers password
 * change and login, trusted addresses, the single sign-on hand-over, the advanced configuration
 * editor, export and import of a configuration zip, and the keystore view. Helpers build each
 * request as the pages would and read the ServletResult from the session afterwards. Tests that
 * change the admin password, components or adapters put them back or delete them in finally
 * blocks. One test holds an exclusive SQLite transaction on the core database to check that a
 * locked database is reported as an error.
 */
package cgn.cbadmin.servlet;

import static cgn.cbadmin.servlet.ServletMocks.call;
import static cgn.cbadmin.servlet.ServletMocks.result;
import static cgn.cbadmin.servlet.ServletMocks.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cgn.cbadmin.bean.AdvancedConfigBean;
import cgn.cbadmin.bean.GetKeystoreContent;
import cgn.cbadmin.bean.GetTrustedIpsBean;
import cgn.cbadmin.util.ServletResult;
import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import src.CaUtil;

public class SettingsJobsTest {

	static ServletResult changePassword(String current, String next) throws Exception {
		HttpSession session = session(true);
		call(new ChangePasswordServlet(), "POST", session, "actpassword", current, "password", next);
		return result(session);
	}

	/**
	 * Logged in means AuthServlet set the loggedIn attribute to TRUE on the fresh session.
	 */
	static boolean logsIn(String password) throws Exception {
		HttpSession session = session(false);
		call(new AuthServlet(), "POST", session, "password", password);
		return Boolean.TRUE.equals(session.getAttribute("loggedIn"));
	}

	@Test
	public void changesThePassword() throws Exception {
		// The default password cbadmin becomes secret; the outer finally block changes it back so
		// later tests can still log in.
		assertEquals("[Password successfully changed!]", changePassword("cbadmin", "secret").getInfo().toString());
		try {
			assertTrue(logsIn("secret"));
			assertFalse(logsIn("cbadmin"));
			// Reusing the current password is refused, and so is a wrong current password.
			assertEquals("[The new password is the same!]", changePassword("secret", "secret").getError().toString());
			assertEquals("[The entered password is invalid!]", changePassword("wrong", "other").getError().toString());
			// While config/serverLock.sem exists, the servlet refuses to write; the inner finally
			// block removes the file either way.
			File lock = new File(CaUtil.HOMEDIRECTORY + "config/serverLock.sem");
			lock.createNewFile();
			try {
				// Only the end of the message is compared, so any leading text is allowed.
				assertTrue(changePassword("secret", "other").getError().get(0).endsWith("Database is locked, configuration cannot be updated!"));
			} finally {
				lock.delete();
			}
		} finally {
			changePassword("secret", "cbadmin");
		}
		// Confirms that the restore itself worked.
		assertTrue(logsIn("cbadmin"));
	}

	static ServletResult setTrustedAddresses(String... parameters) throws Exception {
		HttpSession session = session(true);
		call(new ModifyTrustedAddresses(), "POST", session, parameters);
		return result(session);
	}

	@Test
	public void setsTheTrustedAddresses() throws Exception {
		ConfigDBClient client = new ConfigDBClient("cbadmin");
		try {
			// Drops the trusted_hosts component named redirect so the test starts empty; if it is
			// missing, the ConfigDBException is ignored.
			client.deleteComponent(client.getComponent("trusted_hosts", "redirect").getIdComponent());
		} catch (ConfigDBException missing) {
		}
		// One address of each accepted form: a plain address, a prefix length, an address with a
		// dotted mask, and a host name.
		List<String> addresses = Arrays.asList("10.0.0.1", "10.1.0.0/16", "10.2.0.0/255.255.0.0", "host-1.example");
		assertEquals("[Modifications saved.]", setTrustedAddresses("address_0", addresses.get(0), "address_1", addresses.get(1),
				"address_2", addresses.get(2), "address_3", addresses.get(3)).getInfo().toString());
		// The database copy is compared as a set, the trusted_ips file in the order sent.
		assertEquals(new HashSet<String>(addresses), new HashSet<String>(new GetTrustedIpsBean().getIps()));
		assertEquals(addresses, Files.readAllLines(new File(CaUtil.HOMEDIRECTORY + "config/trusted_ips").toPath()));

		String refused = "[Trusted addresses input is invalid. Wrong format!]";
		// The refused requests each carry one fault: a field not named address_N, an upper-case
		// host, a /31 prefix, or an empty entry.
		assertEquals(refused, setTrustedAddresses("address_0", "10.0.0.9", "other", "10.0.0.8").getError().toString());
		assertEquals(refused, setTrustedAddresses("address_0", "10.0.0.9", "address_1", "Host.example").getError().toString());
		assertEquals(refused, setTrustedAddresses("address_0", "10.0.0.9", "address_1", "10.0.0.0/31").getError().toString());
		assertEquals(refused, setTrustedAddresses("address_0", "").getError().toString());
		// None of the refused requests changed the stored four, though each but the last starts
		// with a valid address_0.
		assertEquals(4, new GetTrustedIpsBean().getIps().size());

		// A single address replaces the whole list rather than adding to it.
		setTrustedAddresses("address_0", "10.0.0.9");
		assertEquals("[10.0.0.9]", new GetTrustedIpsBean().getIps().toString());

		// a database that another writer holds
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + CaUtil.getCoreDbNameAndPath())) {
			connection.createStatement().execute("begin exclusive");
			// While another connection holds the lock, the save is reported as not done, and the
			// file below keeps the previous list.
			assertEquals("[Modifications were not saved.]", setTrustedAddresses("address_0", "10.0.0.7").getError().toString());
			// The rollback releases the lock before the connection closes.
			connection.createStatement().execute("rollback");
		}
		assertEquals("[10.0.0.9]", Files.readAllLines(new File(CaUtil.HOMEDIRECTORY + "config/trusted_ips").toPath()).toString());
	}

	@Test
	public void handsOverToSingleSignOn() throws Exception {
		HttpSession session = session(true);
		HttpServletResponse response = call(new RedirectToSsoXCIServlet(), "GET", session).response;
		ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
		// The captor records the target of the single redirect.
		verify(response).sendRedirect(location.capture());
		String secureString;
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + CaUtil.getCoreDbNameAndPath());
				ResultSet rs = connection.createStatement().executeQuery("select value from tbl_configuration where name = 'securestring' order by rowid desc")) {
			// The newest securestring row, by descending rowid, is the one the expected code uses.
			rs.next();
			secureString = rs.getString(1);
		}
		StringBuilder code = new StringBuilder();
		// The expected code is the MD5 of "cbadmin" followed by the secure string in the platform
		// charset, and each byte becomes one or two hex digits because toHexString does not pad.
		for (byte b : MessageDigest.getInstance("MD5").digest(("cbadmin" + secureString).getBytes())) {
			code.append(Integer.toHexString(0xFF & b));
		}
		assertEquals("../XCI_GUI/SsoXCIServlet?code=" + code, location.getValue());
	}

	static int typeId(String name) throws ConfigDBException {
		return new ConfigDBClient("cbadmin").getComponentTypeId(name);
	}

	/** The form of advanced.jsp for the component, as the page builds it, with the extra parameters. */
	static ServletResult saveAdvanced(int ct, int c, String... extra) throws Exception {
		HttpSession session = session(true);
		List<ConfigMsg.ConfigurationEntry> entries = new AdvancedConfigBean().getConfigurations(String.valueOf(c), String.valueOf(ct));
		// The entries are put in the session under configurationEntries, where the page would
		// leave them for the servlet.
		session.setAttribute("configurationEntries", entries);
		Map<String, String> changes = new LinkedHashMap<String, String>();
		for (int i = 0; i < extra.length; i += 2) {
			changes.put(extra[i], extra[i + 1]);
		}
		List<String> parameters = new ArrayList<String>(Arrays.asList("ct", String.valueOf(ct), "c", String.valueOf(c)));
		for (ConfigMsg.ConfigurationEntry entry : entries) {
			String key = entry.getIdConfigEntry() + "*" + entry.getName();
			// An extra named configuration*<id>*<name> overrides that entry's value and is removed
			// from changes. For example, configuration*12*A = 9 sends 9 for entry 12 named A.
			// Every other entry is sent back with its current value.
			String value = changes.containsKey("configuration*" + key) ? changes.remove("configuration*" + key) : entry.getValue();
			// type*<key> carries the entry's flags along with each value.
			parameters.addAll(Arrays.asList("configuration*" + key, value, "type*" + key, String.valueOf(entry.getFlags())));
		}
		// What remains, such as name0/value0 pairs for new entries or delete=<key>, is appended
		// after the entries.
		for (Map.Entry<String, String> change : changes.entrySet()) {
			parameters.addAll(Arrays.asList(change.getKey(), change.getValue()));
		}
		call(new AdvancedConfigServlet(), "POST", session, parameters.toArray(new String[0]));
		return result(session);
	}

	/**
	 * Returns an entry of component c as <id>*<name>, the key the form fields use; null if no
	 * entry has that name.
	 */
	static String entryKey(int c, String name) throws ConfigDBException {
		for (ConfigMsg.ConfigurationEntry entry : new ConfigDBClient("cbadmin").getAllConfiguration(c, null)) {
			if (entry.getName().equals(name)) {
				return entry.getIdConfigEntry() + "*" + name;
			}
		}
		return null;
	}

	@Test
	public void addsAComponentAndChangesItsConfiguration() throws Exception {
		int ct = typeId("trusted_hosts");
		// A null session must be sent to log in before anything is added.
		verify(call(new AddComponentServlet(), "POST", null, "ct", String.valueOf(ct), "name", "tadvanced").response)
				.sendRedirect("index.jsp?errorMsg=Log in please!");
		HttpSession session = session(true);
		call(new AddComponentServlet(), "POST", session, "ct", String.valueOf(ct), "name", "tadvanced");
		assertEquals("[Component added.]", result(session).getInfo().toString());
		ConfigDBClient client = new ConfigDBClient("tadvanced");
		int c = client.getComponent("trusted_hosts", "tadvanced").getIdComponent();
		try {
			// New entries come as numbered name/value pairs, so two pairs give two additions.
			assertEquals("Modify was successful, 2 value(s) added", saveAdvanced(ct, c, "name0", "A", "value0", "1", "name1", "B", "value1", "2").getInfo().get(0));
			// One request changes A to 9, deletes B and adds C = 3; the message counts each kind,
			// and the change also brings a restart alert.
			ServletResult result = saveAdvanced(ct, c, "configuration*" + entryKey(c, "A"), "9", "delete", entryKey(c, "B"), "name0", "C", "value0", "3");
			assertEquals("Modify was successful, 1 value(s) changed, 1 value(s) added, 1 value(s) deleted", result.getInfo().get(0));
			assertEquals("[Config changed. For changes to take effect, CSTA must be restarted.]", result.getAlert().toString());
			Map<String, String> config = client.readConfigMap("trusted_hosts");
			assertEquals("{A=9, C=3}", config.toString());

			result = saveAdvanced(ct, c, "name0", "", "value0", "x", "name1", "A", "value1", "x");
			// An empty name and an existing name are each refused with their own message, and the
			// map stays {A=9, C=3}.
			assertEquals("[Configuration 'A' already exists, it wasn't added again., New configuration with empty name wasn't added.]", result.getError().toString());
			assertEquals("{A=9, C=3}", client.readConfigMap("trusted_hosts").toString());
		} finally {
			// The component is deleted even if an assertion fails.
			client.deleteComponent(c);
		}
	}

	@Test
	public void asksForARestartAndMarksTheProfileChangedForAnAdapter() throws Exception {
		ServletMocks.startCBStarter();
		AdapterJobsTest.add("tadv", "35", "17", "default");
		try {
			int ct = typeId("ca4000");
			int c = new ConfigDBClient("cbadmin").getComponent("ca4000", "CA4000_tadv").getIdComponent();
			// For the adapter's ca4000 component, the save asks to confirm a restart through
			// StartStopCaServlet and sets PROFILE_CHANGED to 1.
			ServletResult result = saveAdvanced(ct, c, "configuration*" + entryKey(c, "ONS_MONITORING"), "1");
			assertEquals("StartStopCaServlet?action=restart&caName=CA4000_tadv&ct=" + ct + "&c=" + c, result.getConfirm().getUrl());
			assertEquals("[Profile changed!]", result.getWarning().toString());
			assertEquals("1", AdapterJobsTest.config("CA4000_tadv").get("PROFILE_CHANGED"));
			// Setting the value back returns PROFILE_CHANGED to 0.
			saveAdvanced(ct, c, "configuration*" + entryKey(c, "ONS_MONITORING"), "0");
			assertEquals("0", AdapterJobsTest.config("CA4000_tadv").get("PROFILE_CHANGED"));
		} finally {
			// The adapter is removed whatever the assertions did.
			AdapterJobsTest.remove("CA4000_tadv");
		}
	}

	static ServletResult importZip(byte[] zip, String contentType, boolean keep) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Template for one multipart part. For keep it yields --XB, then Content-Disposition:
		// form-data; name="keep", then an empty line, then yes.
		String part = "--XB\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n%s\r\n";
		if (keep) {
			body.write(String.format(part, "keep", "", "\r\nyes").getBytes("UTF-8"));
		}
		// The file part ends with its Content-Type line and the blank line; the zip bytes follow,
		// then CRLF and the closing boundary --XB--.
		body.write(String.format(part, "importFile", "; filename=\"config.zip\"", "Content-Type: " + contentType + "\r\n").getBytes("UTF-8"));
		body.write(zip);
		body.write("\r\n--XB--\r\n".getBytes("UTF-8"));
		HttpSession session = session(true);
		HttpServletRequest request = ServletMocks.request("POST", session);
		ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
		// The declared boundary XB and length must match the body built above.
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=XB");
		when(request.getContentLength()).thenReturn(body.size());
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				// Reports finished once every byte has been read.
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		});
		// service is called directly with a mock response and without init, and only the session
		// result is returned.
		new ImportAdvancedConfigServlet().service(request, mock(HttpServletResponse.class));
		return result(session);
	}

	@Test
	public void exportsAndImportsConfiguration() throws Exception {
		int ct = typeId("trusted_hosts");
		ConfigDBClient client = new ConfigDBClient("timport");
		// A new component timport gets A = 1 and B = 2, which the export captures.
		client.addComponent("timport", ct);
		int c = client.getComponent("trusted_hosts", "timport").getIdComponent();
		try {
			client.setConfiguration(Arrays.asList(ConfigMsg.ConfigurationEntry.newBuilder().setName("A").setValue("1").build(),
					ConfigMsg.ConfigurationEntry.newBuilder().setName("B").setValue("2").build()), ConfigMsg.SetMode.SET_MODE_KEEP, c);
			ServletMocks.Call export = call(new ExportAdvancedConfigServlet(), "POST", session(true), "ct", String.valueOf(ct), "c", String.valueOf(c));
			// The export comes as a download named config.zip.
			verify(export.response).setHeader("Content-Disposition", "attachment; filename=\"config.zip\"");
			byte[] zip = export.bytes.toByteArray();

			// The configuration is then changed to A = 5 and X = 7 before the import.
			client.setConfiguration(Arrays.asList(ConfigMsg.ConfigurationEntry.newBuilder().setName("A").setValue("5").build(),
					ConfigMsg.ConfigurationEntry.newBuilder().setName("X").setValue("7").build()), ConfigMsg.SetMode.SET_MODE_DELETE, c);
			// Importing with keep restores A and B from the zip and leaves X in place.
			assertEquals("[Import was successful.]", importZip(zip, "application/zip", true).getInfo().toString());
			assertEquals("{A=1, X=7, B=2}", client.readConfigMap("trusted_hosts").toString());
			// Without keep, X goes and only the zip's entries remain.
			importZip(zip, "application/zip", false);
			assertEquals("{A=1, B=2}", client.readConfigMap("trusted_hosts").toString());

			// After the component is deleted, the import creates it anew, so its id is read again
			// for the finally block.
			client.deleteComponent(c);
			// The content type application/x-zip-compressed is accepted as well.
			importZip(zip, "application/x-zip-compressed", false);
			c = client.getComponent("trusted_hosts", "timport").getIdComponent();
			assertEquals("{A=1, B=2}", client.readConfigMap("trusted_hosts").toString());

			// A plain text file is refused as a failed import.
			assertEquals("[File import failed.]", importZip("a = b".getBytes("UTF-8"), "text/plain", false).getError().toString());
			HttpSession session = session(true);
			// A post with no multipart body yields the upload error and no info message.
			call(new ImportAdvancedConfigServlet(), "POST", session);
			assertEquals("[File upload unsuccessful.]", result(session).getError().toString());
			assertTrue(result(session).getInfo().isEmpty());
		} finally {
			// Deletes whichever id c holds, which after the re-import is the recreated component.
			client.deleteComponent(c);
		}
	}

	@Test
	public void showsTheCertificatesOfTheKeystore() {
		GetKeystoreContent keystore = new GetKeystoreContent();
		// The keystore holds exactly one alias, cbadmin, which is also the alias in use, and its
		// first certificate's subject begins with CN=localhost.
		assertEquals("[cbadmin]", keystore.getAliases().toString());
		assertEquals("cbadmin", keystore.getUsedAlias());
		assertEquals("cbadmin", keystore.getCertificates().get(0).getName());
		assertTrue(keystore.getCertificates().get(0).getValue().startsWith("CN=localhost"));
	}
}
