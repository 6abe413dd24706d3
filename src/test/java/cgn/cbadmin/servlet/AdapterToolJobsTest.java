/*
 * Integration tests for the per-adapter tools: applications, statistics, device updates, the
 * driver log, trace modes, offered mode and diagnostics downloads. CA4000_tjobs on link 40 and
 * sub-app 22 is added and started for the whole class, and its admin port is kept in port. Tests
 * that need an empty application list or a stopped adapter add their own on a free pair and remove
 * it in finally. Applications added to CA4000_tjobs are deleted again, because
 * givesAndClearsTheStatistics expects exactly one there.
 */
package cgn.cbadmin.servlet;

import static cgn.cbadmin.servlet.AdapterJobsTest.add;
import static cgn.cbadmin.servlet.AdapterJobsTest.config;
import static cgn.cbadmin.servlet.AdapterJobsTest.dashboard;
import static cgn.cbadmin.servlet.AdapterJobsTest.remove;
import static cgn.cbadmin.servlet.AdapterJobsTest.startStop;
import static cgn.cbadmin.servlet.ServletMocks.call;
import static cgn.cbadmin.servlet.ServletMocks.result;
import static cgn.cbadmin.servlet.ServletMocks.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import cgn.cbadmin.bean.GetCaConfigBean;
import cgn.cbadmin.formData.StatisticsData;
import cgn.cbadmin.util.ServletResult;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import src.CADescriptor;
import src.CaUtil;

public class AdapterToolJobsTest {

	private static final String CA = "CA4000_tjobs";
	/**
	 * The admin port of CA4000_tjobs as a string, read after start and passed as caPort,
	 * cbDriverPort or TCP_PORT.
	 */
	private static String port;

	@BeforeClass
	public static void addRunningAdapter() throws Exception {
		ServletMocks.startCBStarter();
		add("tjobs", "40", "22", "default");
		startStop(CA, "start");
		port = String.valueOf(dashboard(CA).getCaPort());
	}

	@AfterClass
	public static void removeAdapter() throws Exception {
		remove(CA);
	}

	/**
	 * Posts the add-application form with USE_EXTERNAL_DNIS always 1 and returns the ServletResult
	 * left in the session.
	 */
	static ServletResult addApp(String caName, String caPort, String name, String tcpPort, String ip) throws Exception {
		HttpSession session = session(true);
		call(new AddNewCAAppServlet(), "POST", session, "newApp_caName", caName, "newApp_caPort", caPort, "APP_NAME", name,
				"USE_EXTERNAL_DNIS", "1", "TCP_PORT", tcpPort, "TCP_ALLOWED_IP", ip);
		return result(session);
	}

	static ServletResult modifyApp(String tcpPort, String ip) throws Exception {
		HttpSession session = session(true);
		call(new CaAppModifyServlet(), "POST", session, "editApp_caName", "CA4000_tmod", "editApp_caPort", String.valueOf(dashboard("CA4000_tmod").getCaPort()),
				"appId", "APP_NAME_1", "APP_NAME", "First", "old_APP_NAME", "First", "TCP_PORT", tcpPort, "old_TCP_PORT", "9201",
				"TCP_ALLOWED_IP", ip, "old_TCP_ALLOWED_IP", "127.0.0.1", "USE_EXTERNAL_DNIS", "0", "old_USE_EXTERNAL_DNIS", "1");
		return result(session);
	}

	/**
	 * The whole cbdriver.log of the adapter as UTF-8, used to see which requests reached the
	 * driver.
	 */
	static String log(String caName) throws Exception {
		return new String(Files.readAllBytes(new File(CaUtil.HOMEDIRECTORY + "Logs/Connections/" + caName + "/cbdriver.log").toPath()), "UTF-8");
	}

	static StatisticsData statistics() throws Exception {
		return new Gson().fromJson(call(new GetStatisticsDataServlet(), "POST", session(true), "caName", CA, "cbDriverPort", port).body.toString(),
				StatisticsData.class);
	}

	@Test
	public void addsApplicationsToTheNextFreeSlot() throws Exception {
		add("tadd", "39", "21", "default");
		try {
			startStop("CA4000_tadd", "start");
			String caPort = String.valueOf(dashboard("CA4000_tadd").getCaPort());
			// The first application takes slot 1. The name App One is stored as AppOne,
			// PRIV_DATA_VERSION_1 is 410 without being sent, and the driver log shows that the
			// driver was told of the change.
			assertEquals("[Application successfully added]", addApp("CA4000_tadd", caPort, "App One", "9101", "127.0.0.1").getInfo().toString());
			Map<String, String> config = config("CA4000_tadd");
			assertEquals("AppOne", config.get("APP_NAME_1"));
			assertEquals("9101", config.get("TCP_PORT_1"));
			assertEquals("127.0.0.1", config.get("TCP_ALLOWED_IP_1"));
			assertEquals("1", config.get("USE_EXTERNAL_DNIS_1"));
			assertEquals("410", config.get("PRIV_DATA_VERSION_1"));
			assertTrue(log("CA4000_tadd").contains("CONFIG_CHANGE_REQUEST"));

			// A taken port, a non-numeric port and a three-part address are each refused without
			// using a slot. The loop then fills slots 2 to 4 with ports 9102 to 9104, and a fifth
			// application is refused.
			assertEquals("[TCP Port is already in use, please use an other one!]", addApp("CA4000_tadd", caPort, "Two", "9101", "0.0.0.0").getError().toString());
			assertEquals("[TCP Port format is incorrect!]", addApp("CA4000_tadd", caPort, "Two", "x", "0.0.0.0").getError().toString());
			assertEquals("[Invalid IP address provided for allowed IP!]", addApp("CA4000_tadd", caPort, "Two", "9102", "1.2.3").getError().toString());
			for (int slot = 2; slot <= 4; slot++) {
				addApp("CA4000_tadd", caPort, "App" + slot, "910" + slot, "0.0.0.0");
			}
			assertEquals("9104", config("CA4000_tadd").get("TCP_PORT_4"));
			assertEquals("[The maximum size of applications is reached!]", addApp("CA4000_tadd", caPort, "Five", "9105", "0.0.0.0").getError().toString());
		} finally {
			remove("CA4000_tadd");
		}
	}

	@Test
	public void changesAnApplication() throws Exception {
		add("tmod", "38", "20", "default");
		try {
			startStop("CA4000_tmod", "start");
			String caPort = String.valueOf(dashboard("CA4000_tmod").getCaPort());
			addApp("CA4000_tmod", caPort, "First", "9201", "127.0.0.1");
			addApp("CA4000_tmod", caPort, "Second", "9202", "127.0.0.1");
			HttpSession session = session(true);
			// The GET variant loads the slot's attributes into the session under appAttribs, with
			// keys that keep the slot suffix.
			call(new CaAppModifyServlet(), "GET", session, "caName", "CA4000_tmod", "appId", "APP_NAME_1");
			assertEquals("9201", ((Map<?, ?>) session.getAttribute("appAttribs")).get("TCP_PORT_1"));

			// Port 9202 belongs to slot 2, and 300 is out of range for an IPv4 part. After the
			// valid change, slot 2 still keeps 9202.
			assertEquals("[TCP Port is already in use, please use another one!]", modifyApp("9202", "127.0.0.1").getError().toString());
			assertEquals("[TCP Port format is incorrect!]", modifyApp("x", "127.0.0.1").getError().toString());
			assertEquals("[Invalid IP address provided for allowed IP!]", modifyApp("9203", "300.0.0.1").getError().toString());
			assertEquals("[Application successfully modified]", modifyApp("9203", "127.0.0.1").getInfo().toString());
			Map<String, String> config = config("CA4000_tmod");
			assertEquals("9203", config.get("TCP_PORT_1"));
			assertEquals("0", config.get("USE_EXTERNAL_DNIS_1"));
			assertEquals("9202", config.get("TCP_PORT_2"));
		} finally {
			remove("CA4000_tmod");
		}
	}

	@Test
	public void deletesAnApplication() throws Exception {
		addApp(CA, port, "Keep", "9301", "0.0.0.0");
		addApp(CA, port, "Drop", "9302", "0.0.0.0");
		HttpSession session = session(true);
		// Deleting slot 2 removes its keys rather than blanking them and leaves slot 1. The last
		// call removes Keep too, so the next test finds no applications.
		call(new CaAppDeleteServlet(), "GET", session, "caName", CA, "appId", "APP_NAME_2", "caPort", port);
		assertEquals("[Application successfully deleted!]", result(session).getInfo().toString());
		Map<String, String> config = config(CA);
		assertFalse(config.containsKey("APP_NAME_2"));
		assertFalse(config.containsKey("TCP_PORT_2"));
		assertEquals("Keep", config.get("APP_NAME_1"));
		call(new CaAppDeleteServlet(), "GET", session(true), "caName", CA, "appId", "APP_NAME_1", "caPort", port);
	}

	@Test
	public void givesAndClearsTheStatistics() throws Exception {
		addApp(CA, port, "Stats", "9401", "0.0.0.0");
		try {
			// With one application added, the statistics list it as Disconnected, show N for PBX
			// layer 2, and count more than one received TCP data frame.
			StatisticsData statistics = statistics();
			assertEquals("N", statistics.getLink_status().get("pbxL2"));
			assertTrue(statistics.getOsi_tcp_received().get("data_frames") > 1);
			assertEquals(1, statistics.getAppStatData().size());
			assertEquals("Stats", statistics.getAppStatData().get(0).getAppName());
			assertEquals("Disconnected", statistics.getAppStatData().get(0).getMainData().get("link_status"));

			HttpSession session = session(true);
			call(new ClearStatsServlet(), "GET", session, "cbDriverPort", port);
			assertEquals("[The statistics were successfullly deleted!]", result(session).getInfo().toString());
			// After clearing, the next read reports 1 data frame instead of the earlier larger
			// count.
			assertEquals(Integer.valueOf(1), statistics().getOsi_tcp_received().get("data_frames"));

			// a driver that does not answer
			ServletMocks.Call call = call(new GetStatisticsDataServlet(), "POST", session(true), "caName", CA, "cbDriverPort", "1");
			verify(call.response).setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} finally {
			// Deleting slot 1 here keeps CA4000_tjobs free of applications for the other tests.
			call(new CaAppDeleteServlet(), "GET", session(true), "caName", CA, "appId", "APP_NAME_1", "caPort", port);
		}
	}

	@Test
	public void tellsTheAdapterThatTheDevicesChanged() throws Exception {
		HttpSession session = session(true);
		// The driver log shows SWITCHING_DEVICES_CHANGED_REQUEST. Port 1 then yields the CBStarter
		// connection error in the same session.
		call(new UpdateDeviceListServlet(), "POST", session, "caName", CA, "TCP_PORT", port);
		assertEquals("[Update successfully finished!]", result(session).getInfo().toString());
		assertTrue(log(CA).contains("SWITCHING_DEVICES_CHANGED_REQUEST"));
		call(new UpdateDeviceListServlet(), "POST", session, "caName", CA, "TCP_PORT", "1");
		assertEquals("[Error occured during updating devices! No connection to CBStarter.]", result(session).getError().toString());
	}

	@Test
	public void readsAndClearsTheLog() throws Exception {
		HttpSession session = session(true);
		// Without ajax the servlet returns the whole log as a JSON string, including the start
		// line with the admin port. With ajax, after a statistics request, it returns only the
		// newer lines, so the start line is absent.
		String first = new Gson().fromJson(call(new LogServlet(), "GET", session, "logId", "0", "caName", CA, "ajax", "false").body.toString(), String.class);
		assertTrue(first.contains("started on admin port " + port));
		statistics();
		String next = call(new LogServlet(), "GET", session, "logId", "0", "caName", CA, "ajax", "true").body.toString();
		assertTrue(next.contains("STATS_STATUS_REQUEST"));
		assertFalse(next.contains("started on admin port"));

		// The clear action empties cbdriver.log but keeps the file, since log then reads an empty
		// string.
		call(new LogServlet(), "GET", session, "logId", "0", "caName", CA, "action", "clear", "caPort", port);
		assertEquals("[Log successfully cleared!]", result(session).getInfo().toString());
		assertEquals("", log(CA));
	}

	/**
	 * Maps the descriptor's flags to the three GUI modes: a permanent trace wins as bind, then a
	 * stopped trace as stop, otherwise auto; null when the adapter is not listed.
	 */
	static String traceMode(String caName) throws Exception {
		for (CADescriptor ca : new GetCaConfigBean().getAllCAAppList()) {
			if (ca.getCaName().equals(caName)) {
				return ca.getPermanentTrace() ? "bind" : ca.getStoppedTrace() ? "stop" : "auto";
			}
		}
		return null;
	}

	static ServletResult switchTrace(String caName, String caPort, String from, String to) throws Exception {
		HttpSession session = session(true);
		// For CA4000_ttrace on port 8700, t*CA4000_ttrace#8700 holds the mode the GUI showed, and
		// t*CA4000_ttrace#8700*trace_selection holds the wanted mode.
		String key = "t*" + caName + "#" + caPort;
		call(new PermanentTraceControlServlet(), "POST", session, key, from, key + "*trace_selection", to);
		return result(session);
	}

	@Test
	public void switchesTraceModesOfRunningAndStoppedAdapters() throws Exception {
		add("ttrace", "37", "19", "default");
		try {
			// Runs each of the six ordered moves between the three modes once, on the running
			// CA4000_tjobs and on the never-started CA4000_ttrace. Each step sends the previous
			// mode as the shown one.
			for (String caName : new String[] {CA, "CA4000_ttrace"}) {
				String caPort = String.valueOf(dashboard(caName).getCaPort());
				String mode = "auto";
				for (String next : new String[] {"bind", "stop", "auto", "stop", "bind", "auto"}) {
					assertEquals(mode + "->" + next, "[Update succeeded]", switchTrace(caName, caPort, mode, next).getInfo().toString());
					assertEquals(next, traceMode(caName));
					mode = next;
				}
				// After the cycle the mode is auto, so claiming bind is stale and gets the
				// synchronisation error.
				assertEquals("[The GUI was not synchronized with the actual tracing status. Please try again.]",
						switchTrace(caName, caPort, "bind", "stop").getError().toString());
			}
		} finally {
			remove("CA4000_ttrace");
		}
	}

	@Test
	public void refusesMoreThanFourBoundAdapters() throws Exception {
		// Five adapters that do not exist, each on port 0, are all asked in one request to move
		// from auto to bind. The request is refused without login and gets the synchronisation
		// error with login.
		List<String> parameters = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			parameters.add("t*CA4000_tbound" + i + "#0");
			parameters.add("auto");
			parameters.add("t*CA4000_tbound" + i + "#0*trace_selection");
			parameters.add("bind");
		}
		ServletMocks.refusedWithoutLogin(new PermanentTraceControlServlet(), null, parameters.toArray(new String[0]));
		HttpSession session = session(true);
		call(new PermanentTraceControlServlet(), "POST", session, parameters.toArray(new String[0]));
		assertEquals("[The GUI was not synchronized with the actual tracing status. Please try again.]", result(session).getError().toString());
	}

	@Test
	public void readsAndSetsTheOfferedMode() throws Exception {
		// Uses the class adapter's pair 40/22: each set returns the new status as JSON, and the
		// following get reads the same. Link 100 gives the not-defined warning; a non-numeric
		// sub-app or a missing link gives an HTML error span.
		assertEquals("{\"status\":\"ON\"}", call(new OfferedModeServlet(), "POST", session(true), "link", "40", "subApp", "22", "offeredMode", "ON").body.toString());
		assertEquals("{\"status\":\"ON\"}", call(new OfferedModeServlet(), "GET", session(true), "link", "40", "subApp", "22").body.toString());
		assertEquals("{\"status\":\"OFF\"}", call(new OfferedModeServlet(), "POST", session(true), "link", "40", "subApp", "22", "offeredMode", "OFF").body.toString());
		assertEquals("{\"status\":\"OFF\"}", call(new OfferedModeServlet(), "GET", session(true), "link", "40", "subApp", "22").body.toString());
		assertEquals("<span class=\"warning\">Link or subapp link isn't defined.</span>",
				call(new OfferedModeServlet(), "GET", session(true), "link", "100", "subApp", "22").body.toString());
		assertEquals("<span class=\"error\">Error: SubApp is not a number.</span>",
				call(new OfferedModeServlet(), "GET", session(true), "link", "40", "subApp", "x").body.toString());
		assertEquals("<span class=\"error\">Error: Link is null or empty.</span>",
				call(new OfferedModeServlet(), "POST", session(true), "subApp", "22").body.toString());
	}

	/**
	 * Entry names of a zip in stream order, read without extracting any content.
	 */
	static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	@Test
	public void downloadsTheDiagnostics() throws Exception {
		// With caName the download covers that adapter, with its log under its own name and the
		// CICA properties. A GET without caName covers the host, with logs under Logs/Connections.
		// A caName of ../.. is answered with 400.
		List<String> adapter = zipEntries(call(new SysdiagServlet(), "POST", session(true), "caName", CA).bytes.toByteArray());
		assertTrue(adapter.toString(), adapter.containsAll(Arrays.asList("config/keystore.jks", CA + "/cbdriver.log",
				"ca4000/" + CA + ".properties", "CICA/CICA.properties")));
		List<String> host = zipEntries(call(new SysdiagServlet(), "GET", session(true)).bytes.toByteArray());
		assertTrue(host.toString(), host.containsAll(Arrays.asList("config/keystore.jks", "Logs/Connections/" + CA + "/cbdriver.log",
				"ca4000/" + CA + ".properties")));
		verify(call(new SysdiagServlet(), "POST", session(true), "caName", "../..").response).sendError(HttpServletResponse.SC_BAD_REQUEST);
	}
}
