/*
 * Exercises the servlets that start, stop and configure CICA, the component log settings and the
 * BLF server against the live configuration database, the CICA log and the files under /opt/blf.
 * Each servlet call goes through run, which gives the servlet a fresh logged-in session and
 * returns the ServletResult it left there. The helpers cica, cicaLog and blfConfig read the state
 * back after each step. Several tests save the old values first and put them back in finally
 * blocks. The CICA tests first make sure the CBStarter process answers.
 */
package cgn.cbadmin.servlet;

import static cgn.cbadmin.servlet.ServletMocks.call;
import static cgn.cbadmin.servlet.ServletMocks.refusedWithoutLogin;
import static cgn.cbadmin.servlet.ServletMocks.result;
import static cgn.cbadmin.servlet.ServletMocks.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cgn.cbadmin.bean.BLFBean;
import cgn.cbadmin.bean.BLFConfigBean;
import cgn.cbadmin.bean.CicaRunningBean;
import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.bean.Log4jBean;
import cgn.cbadmin.util.ServletResult;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.entity.Component;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import src.CaUtil;
import src.Log4jComponent;

public class CicaBlfJobsTest {

	/**
	 * A new logged-in session for each call keeps earlier results from leaking in; the result is
	 * null when the servlet stored none.
	 */
	static ServletResult run(HttpServlet servlet, String method, String... parameters) throws Exception {
		HttpSession session = session(true);
		call(servlet, method, session, parameters);
		return result(session);
	}

	/**
	 * Reads CICA's current settings from the configuration database as a name-to-value map, fresh
	 * on each call.
	 */
	static Map<String, String> cica() throws Exception {
		return new ConfigDBClient("CICA").readConfigMap("CICA");
	}

	static String cicaLog() throws Exception {
		File log = new File(CaUtil.HOMEDIRECTORY + "Logs/cica.log");
		// Gives an empty string when the log does not exist, so the contains checks fail instead
		// of throwing.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
	}

	/**
	 * Loads the BLF configuration file anew each time, so it sees values a servlet has just
	 * written.
	 */
	static Properties blfConfig() throws Exception {
		Properties properties = new Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream("/opt/blf/blf_config")) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void startsRestartsAndStopsCica() throws Exception {
		// The start command needs the CBStarter process answering, so it is launched first if
		// nothing listens yet.
		ServletMocks.startCBStarter();
		assertEquals("[CICA successfully started!]", run(new StartStopCicaServlet(), "POST", "action", "start").getInfo().toString());
		assertTrue(CicaRunningBean.isCicaRunning());
		// Starting stores AUTOSTART = 1 in the database; the restart below is sent as GET and must
		// report success the same way.
		assertEquals("1", cica().get("AUTOSTART"));
		assertEquals("[CICA successfully restarted!]", run(new StartStopCicaServlet(), "GET", "action", "restart").getInfo().toString());
		assertTrue(CicaRunningBean.isCicaRunning());
		assertEquals("[CICA successfully stopped!]", run(new StartStopCicaServlet(), "POST", "action", "stop").getInfo().toString());
		assertFalse(CicaRunningBean.isCicaRunning());
		assertEquals("0", cica().get("AUTOSTART"));
	}

	@Test
	public void changesTheCaPortOfCica() throws Exception {
		ServletMocks.startCBStarter();
		// The original ports are read before any change, so the finally block can put them back
		// even after a failed assertion.
		String caPort = cica().get("CA_PORT");
		String adminPort = cica().get("CICA_ADMIN_PORT");
		run(new StartStopCicaServlet(), "POST", "action", "start");
		try {
			// CICA_ADMIN_PORT goes along unchanged with each modify request; only CA_PORT differs.
			assertEquals("[CICA successfully modified]", run(new CicaModifyServlet(), "POST", "CA_PORT", "2999", "CICA_ADMIN_PORT", adminPort).getInfo().toString());
			assertEquals("2999", cica().get("CA_PORT"));
			// The new value also shows up in CICA's log.
			assertTrue(cicaLog().contains("caPort: 2999"));
			// Sending the stored value again is reported as no change rather than as a new
			// modification.
			assertEquals("[Nothing changed!]", run(new CicaModifyServlet(), "POST", "CA_PORT", "2999", "CICA_ADMIN_PORT", adminPort).getInfo().toString());
			String illegal = "[Illegal value provided for port number. Only integer values between 1025 and 30000 are accepted.]";
			// 1024 and 30001 lie just outside the accepted range of 1025 to 30000, so both are
			// refused and CA_PORT stays 2999.
			assertEquals(illegal, run(new CicaModifyServlet(), "POST", "CA_PORT", "1024", "CICA_ADMIN_PORT", adminPort).getError().toString());
			assertEquals(illegal, run(new CicaModifyServlet(), "POST", "CA_PORT", "30001", "CICA_ADMIN_PORT", adminPort).getError().toString());
			assertEquals("2999", cica().get("CA_PORT"));
		} finally {
			run(new CicaModifyServlet(), "POST", "CA_PORT", caPort, "CICA_ADMIN_PORT", adminPort);
			run(new StartStopCicaServlet(), "POST", "action", "stop");
		}
	}

	@Test
	public void changesAndResetsTheCicaLogSettings() throws Exception {
		ServletMocks.startCBStarter();
		String adminPort = cica().get("CICA_ADMIN_PORT");
		run(new StartStopCicaServlet(), "POST", "action", "start");
		try {
			// A session that is not logged in is sent to the login page, even with the full form
			// set.
			refusedWithoutLogin(new CicaModifyLogServlet(), session(false), "LOG_DEFAULT_MAX_FILES", "4", "LOG_DEFAULT_MAX_FILE_SIZE", "2",
					"MaxFileUnitDebug", "MB", "LOG_MSG_MAX_FILES", "3", "LOG_MSG_MAX_FILE_SIZE", "512", "MaxFileUnitTrace", "KB", "LOG_LEVEL", "3");
			assertEquals("[CICA config successfully modified]", run(new CicaModifyLogServlet(), "POST", "LOG_DEFAULT_MAX_FILES", "4",
					"LOG_DEFAULT_MAX_FILE_SIZE", "2", "MaxFileUnitDebug", "MB", "LOG_MSG_MAX_FILES", "3", "LOG_MSG_MAX_FILE_SIZE", "512",
					"MaxFileUnitTrace", "KB", "LOG_LEVEL", "3", "CICA_ADMIN_PORT", adminPort).getInfo().toString());
			Map<String, String> config = cica();
			// 2 with unit MB gives 2 × 1024 × 1024 = 2097152 bytes; 512 with unit KB gives 512 ×
			// 1024 = 524288.
			assertEquals("2097152", config.get("LOG_DEFAULT_MAX_FILE_SIZE"));
			assertEquals("524288", config.get("LOG_MSG_MAX_FILE_SIZE"));
			assertEquals("3", config.get("LOG_LEVEL"));
			assertTrue(cicaLog().contains("maxMsgLogFileSize: 524288"));
			// A request with only LOG_LEVEL lacks the size and count fields, so it is refused as a
			// whole.
			assertEquals("[All fields are mandatory parameters.]", run(new CicaModifyLogServlet(), "POST", "LOG_LEVEL", "3").getError().toString());

			// Reset is a GET with reset=yes and needs no other field; the defaults are 5242880
			// bytes (5 MB), 10 message log files and level 0.
			assertEquals("[CICA Log properties was set to default successfully!]", run(new CicaModifyLogServlet(), "GET", "reset", "yes").getInfo().toString());
			config = cica();
			assertEquals("5242880", config.get("LOG_DEFAULT_MAX_FILE_SIZE"));
			assertEquals("10", config.get("LOG_MSG_MAX_FILES"));
			assertEquals("0", config.get("LOG_LEVEL"));
		} finally {
			// Stops CICA whether or not the assertions passed.
			run(new StartStopCicaServlet(), "POST", "action", "stop");
		}
	}

	/**
	 * Searches all log4j components one by one and returns null when no name matches, so a
	 * caller's getComponent() then throws a NullPointerException.
	 */
	static Log4jComponent log4j(String name) {
		for (Log4jComponent component : new Log4jBean().getAllLog4jPropertiesComponents()) {
			if (component.getComponent().getName().equals(name)) {
				return component;
			}
		}
		return null;
	}

	@Test
	public void changesAndResetsTheComponentLogSettings() throws Exception {
		// Form fields carry the component id as a suffix, so the fields for each component stay
		// apart, e.g. level12 for the component with id 12.
		String cbadmin = String.valueOf(log4j("cbadmin").getComponent().getId());
		String jss = String.valueOf(log4j("jss").getComponent().getId());
		// A null session stands for a client that has none at all; it must still be sent to log
		// in.
		refusedWithoutLogin(new Log4jModifyServlet(), null, "reset", "yes", "componentName" + cbadmin, "cbadmin");
		assertEquals("[CSTA components log properties modified successfully.]", run(new Log4jModifyServlet(), "POST", "level" + cbadmin, "DEBUG",
				"MaxBackupIndex" + cbadmin, "7", "MaxFileSize" + cbadmin, "2048", "MaxFileUnit" + cbadmin, "KB").getInfo().toString());
		Log4jComponent component = log4j("cbadmin");
		assertEquals("DEBUG", component.getLogLevel());
		assertEquals(7, component.getMaxBackupIndex());
		// 2048 KB is read back as 2 MB, while the stored raw value stays "2048KB", as checked
		// below.
		assertEquals(2, component.getMaxFileSize());
		assertEquals("MB", component.getMaxFileUnit());
		List<String> values = new ArrayList<String>();
		for (cgn.csta.configdbclient.entity.Configuration configuration : component.getComponent().getConfigurations()) {
			values.add(configuration.getValue());
		}
		// The raw configuration rows hold the level followed by ", R", the size with its unit, and
		// the backup count.
		assertTrue(values.containsAll(Arrays.asList("DEBUG, R", "2048KB", "7")));

		// Reset names each component to reset as a componentName<id> pair. cbadmin returns to
		// TRACE with 5 backups and size 5, and jss to 3 backups and size 1.
		assertEquals("[CSTA components log properties was set to default successfully!]", run(new Log4jModifyServlet(), "POST", "reset", "yes",
				"componentName" + cbadmin, "cbadmin", "componentName" + jss, "jss").getInfo().toString());
		component = log4j("cbadmin");
		assertEquals("TRACE", component.getLogLevel());
		assertEquals(5, component.getMaxBackupIndex());
		assertEquals(5, component.getMaxFileSize());
		component = log4j("jss");
		assertEquals(3, component.getMaxBackupIndex());
		assertEquals(1, component.getMaxFileSize());

		// a database that another writer holds
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + CaUtil.getCoreDbNameAndPath())) {
			// begin exclusive holds the lock until the connection closes at the end of this block,
			// so the bean's read fails and the bean must return an empty list rather than throw.
			connection.createStatement().execute("begin exclusive");
			assertTrue(new Log4jBean().getAllLog4jPropertiesComponents().isEmpty());
		}
	}

	@Test
	public void startsAndStopsTheBlfServer() throws Exception {
		// Starting writes server_enabled = 1 to the BLF config file and leaves BLF running;
		// stopping writes 0.
		assertEquals("[BLF successfully started!]", run(new EnableDisableBLFServlet(), "POST", "action", "start").getInfo().toString());
		assertEquals("1", blfConfig().getProperty("server_enabled"));
		assertTrue(CommandRunnerBean.isBLFRunning(false));
		assertEquals("[BLF successfully stopped!]", run(new EnableDisableBLFServlet(), "POST", "action", "stop").getInfo().toString());
		assertEquals("0", blfConfig().getProperty("server_enabled"));
		assertFalse(new BLFConfigBean().getBlfRunning());
	}

	@Test
	public void changesTheBlfConfiguration() throws Exception {
		BLFBean before = new BLFConfigBean().getBLFConfig();
		// The current port and SSL flag, sent back unchanged, make up a request that changes
		// nothing.
		String[] unchanged = {"CA_PORT", String.valueOf(before.getCstaport()), "SSL_ENABLED", before.isSslEnabled() ? "1" : "0"};
		// Identical values are reported as already present, not as an update.
		assertEquals("[BLF configuration already present]", run(new BLFModifyServlet(), "POST", unchanged).getInfo().toString());
		refusedWithoutLogin(new BLFModifyServlet(), null, "CA_PORT", "2301", "SSL_ENABLED", "1");
		// The refused request must not have touched the file.
		assertEquals(String.valueOf(before.getCstaport()), blfConfig().getProperty("cstaport"));
		try {
			// With srv_overwrite and time_overwrite set, BLF_PORT and the sync time are applied as
			// well; SYNC_HOUR 03 and SYNC_MINUTE 15 are joined into sync_time "03:15".
			assertEquals("[BLF configuration updated]", run(new BLFModifyServlet(), "POST", "CA_PORT", "2301", "srv_overwrite", "on",
					"BLF_PORT", "5071", "time_overwrite", "on", "SYNC_HOUR", "03", "SYNC_MINUTE", "15", "SSL_ENABLED", "1").getInfo().toString());
			Properties config = blfConfig();
			assertEquals("2301", config.getProperty("cstaport"));
			assertEquals("5071", config.getProperty("listenport"));
			assertEquals("03:15", config.getProperty("sync_time"));
			assertEquals("1", config.getProperty("ssl_enabled"));
			// A port that is not a number fails the whole update.
			assertEquals("[Error occurred while updating the BLF configuration]",
					run(new BLFModifyServlet(), "POST", "CA_PORT", "x", "SSL_ENABLED", "0").getError().toString());
		} finally {
			// Puts back every value read before the test, the sync time included, whatever the
			// assertions did.
			run(new BLFModifyServlet(), "POST", "CA_PORT", String.valueOf(before.getCstaport()), "srv_overwrite", "on",
					"BLF_PORT", String.valueOf(before.getListenport()), "time_overwrite", "on", "SYNC_HOUR", before.getSyncHour(),
					"SYNC_MINUTE", before.getSyncMinute(), "SSL_ENABLED", before.isSslEnabled() ? "1" : "0");
		}
	}

	@Test
	public void changesAndResetsTheBlfLogSettings() throws Exception {
		// A post from a session that is not logged in must be refused before any log setting
		// changes.
		refusedWithoutLogin(new BLFModifyLogServlet(), session(false), "BLF_LOG_LEVEL", "0");
		// The test expects BLF logging to be enabled at the start; the reset at the end leaves it
		// enabled again.
		assertEquals("1", blfConfig().getProperty("enabled"));
		assertEquals("[BLF log properties updated successfully!]", run(new BLFModifyLogServlet(), "POST", "BLF_LOG_DEFAULT_MAX_FILE_SIZE", "512",
				"MaxFileUnitDebug", "KB", "BLF_LOG_LEVEL", "4").getInfo().toString());
		// 512 KB is stored in bytes as fsize, 512 × 1024 = 524288; the next request's 2 MB gives
		// 2097152.
		assertEquals("524288", blfConfig().getProperty("fsize"));
		assertEquals("[BLF log properties updated successfully!]", run(new BLFModifyLogServlet(), "POST", "BLF_LOG_DEFAULT_MAX_FILE_SIZE", "2",
				"MaxFileUnitDebug", "MB", "BLF_LOG_LEVEL", "4").getInfo().toString());
		Properties config = blfConfig();
		assertEquals("2097152", config.getProperty("fsize"));
		assertEquals("4", config.getProperty("level"));
		// Level 0 alone is accepted and turns logging off by setting enabled to 0. Level 3 alone,
		// below, lacks the size fields and is refused.
		assertEquals("[BLF logging was disabled!]", run(new BLFModifyLogServlet(), "POST", "BLF_LOG_LEVEL", "0").getInfo().toString());
		assertEquals("0", blfConfig().getProperty("enabled"));
		assertEquals("[All fields are mandatory parameters.]", run(new BLFModifyLogServlet(), "POST", "BLF_LOG_LEVEL", "3").getError().toString());

		// Reset via GET restores fsize 10485760 (10 MB), level 5 and enabled logging.
		assertEquals("[BLF log properties were set to default successfully!]", run(new BLFModifyLogServlet(), "GET", "reset", "yes").getInfo().toString());
		config = blfConfig();
		assertEquals("10485760", config.getProperty("fsize"));
		assertEquals("5", config.getProperty("level"));
		assertEquals("1", config.getProperty("enabled"));
	}

	@Test
	public void synchronizesTheBlfDeviceData() throws Exception {
		File data = new File("/opt/blf/persport.txt");
		// The data file is removed first, so its presence afterwards proves that this sync wrote
		// it.
		data.delete();
		refusedWithoutLogin(new BLFSyncServlet(), session(false), "sync_now", "yes");
		// The refused request must not have run a sync.
		assertFalse(data.exists());
		assertEquals("[BLF synchronization with Assistant database was successfull!]",
				run(new BLFSyncServlet(), "POST", "sync_now", "yes").getInfo().toString());
		// The written data names the sync user taken from the BLF config.
		assertTrue(new String(Files.readAllBytes(data.toPath()), "UTF-8").contains("synchronized as " + blfConfig().getProperty("sync_username")));
	}

	@Test
	public void downloadsAndClearsTheBlfLogs() throws Exception {
		// Puts a known log file in place so the diagnostics download has something to contain.
		Files.write(new File("/opt/blf/Log/blf_log.1").toPath(), "a BLF log line\n".getBytes("UTF-8"));
		// The servlet writes the zip to the response output stream, which Call.bytes captures;
		// zipEntries then lists the entry names.
		List<String> entries = AdapterToolJobsTest.zipEntries(call(new BLFSysdiagServlet(), "POST", session(true)).bytes.toByteArray());
		// The entry list serves as the failure message, to show what the zip did hold.
		assertTrue(entries.toString(), entries.contains("Log/blf_log.1"));
		// clear is sent as GET and must leave the Log directory with no entries at all.
		assertEquals("[BLF Logs were cleared successfully!]", run(new BLFSysdiagServlet(), "GET", "action", "clear").getInfo().toString());
		assertEquals(0, new File("/opt/blf/Log").list().length);
	}
}
