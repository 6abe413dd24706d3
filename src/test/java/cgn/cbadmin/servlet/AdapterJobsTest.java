/*
 * Integration tests that drive the adapter servlets through ServletMocks against a CBStarter
 * started once per class. They check the outcome in the configuration database, the CBStarter
 * adapter list and the dashboard bean. Form names get the prefix CA4000_. A shared adapter on link
 * 41 and sub-app 31 lives for the whole class. Every other test adds its own adapter on a link and
 * sub-app pair no other test uses, and removes it in finally so names and pairs stay free.
 * AdapterToolJobsTest reuses the static helpers.
 */
package cgn.cbadmin.servlet;

import static cgn.cbadmin.servlet.ServletMocks.call;
import static cgn.cbadmin.servlet.ServletMocks.result;
import static cgn.cbadmin.servlet.ServletMocks.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.CommandRunnerBean;
import cgn.cbadmin.bean.GetAllCaConfigBean;
import cgn.cbadmin.bean.GetCaListBean;
import cgn.cbadmin.bean.GetVersionBean;
import cgn.cbadmin.formData.NewCAFormData;
import cgn.cbadmin.util.LinkPair;
import cgn.cbadmin.util.State;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.csta.proto.admin.CBStarterClient;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import src.CaConfig;
import src.CaUtil;

public class AdapterJobsTest {

	/**
	 * Full name of the shared adapter: the prefix CA4000_ plus the name tshared that
	 * addSharedAdapter submits.
	 */
	private static final String SHARED = "CA4000_tshared";

	@BeforeClass
	public static void addSharedAdapter() throws Exception {
		// CBStarter must be up before the first servlet call. The empty error list "[]" proves the
		// shared adapter exists, and later tests rely on its link 41 and sub-app 31 being taken.
		ServletMocks.startCBStarter();
		assertEquals("[]", add("tshared", "41", "31", "default").getError().toString());
	}

	@AfterClass
	public static void removeSharedAdapter() throws Exception {
		remove(SHARED);
	}

	/**
	 * Posts the new-adapter form with a logged-in session and returns the ServletResult the
	 * servlet left in that session, for getError or getInfo checks. Link and sub-app are strings,
	 * as a browser sends them.
	 */
	static cgn.cbadmin.util.ServletResult add(String name, String link, String subApp, String profile) throws Exception {
		HttpSession session = session(true);
		call(new AddNewCAServlet(), "POST", session, "newCA_name", name, "newCA_link", link, "newCA_subapp", subApp,
				"newCA_profile", profile);
		return result(session);
	}

	/**
	 * The servlet's result messages are not read, so a removal that reports an error goes
	 * unnoticed.
	 */
	static void remove(String caName) throws Exception {
		call(new RemoveCaServlet(), "POST", session(true), "caName", caName);
	}

	static void startStop(String caName, String action) throws Exception {
		call(new StartStopCaServlet(), "POST", session(true), "caName", caName, "action", action);
	}

	/**
	 * Reads the ca4000 section straight from the configuration database; it throws
	 * ConfigDBException once the adapter is deleted, which the deletion test relies on.
	 */
	static Map<String, String> config(String caName) throws ConfigDBException {
		return new ConfigDBClient(caName).readConfigMap("ca4000");
	}

	/**
	 * Exact-name lookup in the dashboard list; null when absent, so a caller that chains
	 * getRunning then throws a NullPointerException.
	 */
	static CaConfig dashboard(String caName) throws Exception {
		for (CaConfig ca : new GetAllCaConfigBean().getAllCaConfig()) {
			if (ca.getCaName().equals(caName)) {
				return ca;
			}
		}
		return null;
	}

	static List<String> adapterNames() throws Exception {
		List<String> names = new ArrayList<String>();
		for (AdminMessagesC.CaEntry entry : new GetCaListBean().getCAList()) {
			names.add(entry.getName());
		}
		return names;
	}

	@Test
	public void selectsAnAdapter() throws Exception {
		HttpSession session = session(true);
		// A logged-in session gets the adapter stored under caName and a redirect to the
		// dashboard. A session(false) session has no login and is sent to index.jsp with the login
		// message in the query.
		verify(call(new GetConfigRequestServlet(), "POST", session, "caName", SHARED).response).sendRedirect("dashboard.jsp");
		assertEquals(SHARED, session.getAttribute("caName"));
		verify(call(new GetConfigRequestServlet(), "POST", session(false), "caName", SHARED).response)
				.sendRedirect("index.jsp?errorMsg=Log in please!");
	}

	@Test
	public void listsAdaptersAsJson() throws Exception {
		// The servlet answers with a JSON array of CaConfig. The shared adapter is stopped here
		// and has no applications; its port is only checked against the lower bound 8700.
		CaConfig[] adapters = new Gson().fromJson(call(new GetCaDataAsyncServlet(), "POST", session(true)).body.toString(), CaConfig[].class);
		CaConfig shared = Arrays.stream(adapters).filter(ca -> ca.getCaName().equals(SHARED)).findFirst().get();
		assertEquals(false, shared.getRunning());
		assertEquals("Stopped", shared.getStatus());
		assertEquals("Default", shared.getProfileName());
		assertEquals(41, shared.getGwLink());
		assertTrue(shared.getCaPort() >= 8700);
		assertTrue(shared.getCaApps().isEmpty());

		// Without login this JSON servlet sets status 401 instead of redirecting.
		verify(call(new GetCaDataAsyncServlet(), "POST", session(false)).response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// Pointing cbstarter.port at port 1 makes the CBStarter connection fail, which gives 503
		// with the noCBStarterConnection text. The finally block clears the property so later
		// calls reach CBStarter again.
		System.setProperty("cbstarter.port", "1");
		try {
			ServletMocks.Call call = call(new GetCaDataAsyncServlet(), "POST", session(true));
			verify(call.response).setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			assertTrue(call.body.toString().contains(CaUtil.noCBStarterConnection));
		} finally {
			System.clearProperty("cbstarter.port");
		}
	}

	@Test
	public void listsAdapterConfigurationsInNameOrder() throws Exception {
		// Adds a second adapter on link 49 and sub-app 23 so that the list has at least two
		// entries to order.
		add("TA_second", "49", "23", "default");
		try {
			List<String> names = new ArrayList<String>();
			for (Map<?, ?> entry : new Gson().fromJson(call(new GetAllCADataServlet(), "POST", session(true)).body.toString(), Map[].class)) {
				names.add((String) entry.get("caName"));
				if (entry.get("caName").equals(SHARED)) {
					assertEquals("41", ((Map<?, ?>) entry.get("map")).get("GW_LINK_ID"));
				}
			}
			List<String> sorted = new ArrayList<String>(names);
			// Sorting a copy case-insensitively and comparing checks the servlet's order.
			// CA4000_TA_second must precede CA4000_tshared because, after the common CA4000_t, a
			// comes before s.
			sorted.sort(String.CASE_INSENSITIVE_ORDER);
			assertEquals(sorted, names);
			assertTrue(names.containsAll(Arrays.asList(SHARED, "CA4000_TA_second")));
		} finally {
			remove("CA4000_TA_second");
		}
	}

	@Test
	public void givesTheNewAdapterFormData() throws Exception {
		// The form data lists the names, links and sub-apps already in use, so 41 and 31 appear.
		// The offered-mode map holds 1 for the CloudLink profile and 0 for default.
		NewCAFormData data = new Gson().fromJson(call(new GetNewCAFormDataServlet(), "GET", session(true)).body.toString(), NewCAFormData.class);
		assertTrue(data.getCaNames().contains(SHARED));
		assertTrue(data.getPbxLinks().contains("41"));
		assertTrue(data.getPbxSubApps().contains("31"));
		assertEquals(Arrays.asList("default", "profile_cloudlink"), data.getProfileTables());
		assertEquals("CloudLink", data.getProfileMap().get("profile_cloudlink"));
		assertEquals(Integer.valueOf(1), data.getProfileOfferedModeMap().get("profile_cloudlink"));
		assertEquals(Integer.valueOf(0), data.getProfileOfferedModeMap().get("default"));
	}

	@Test
	public void addsACloudLinkAdapter() throws Exception {
		try {
			// The CloudLink profile yields three info messages in this order. It puts the
			// CloudLink proxy in slot 1 at a port not below CLOUDLINK_preferredPortNumber, and
			// switches on the offered mode of 42/30, read back through the host script.
			cgn.cbadmin.util.ServletResult result = add("tcloud", "42", "30", "profile_cloudlink");
			assertEquals("[Connectivity Adapter successfully added!, Profile CloudLink was applied., Offered mode enabled!]",
					result.getInfo().toString());
			assertTrue(adapterNames().contains("CA4000_tcloud"));
			Map<String, String> config = config("CA4000_tcloud");
			assertEquals("42", config.get("GW_LINK_ID"));
			assertEquals("30", config.get("GW_SUBAPPL_ID"));
			assertEquals("CloudLink", config.get("PROFILE_NAME"));
			assertEquals("CloudLink_CSTAProxy", config.get("APP_NAME_1"));
			assertTrue(Integer.parseInt(config.get("TCP_PORT_1")) >= CaUtil.CLOUDLINK_preferredPortNumber);
			assertEquals(State.ON, new LinkPair(42, 30).getOfferedMode());
		} finally {
			remove("CA4000_tcloud");
		}
	}

	@Test
	public void refusesInvalidAdapters() throws Exception {
		HttpSession session = session(true);
		// Leaving out newCA_link entirely yields the mandatory-parameter error, read from the same
		// session.
		call(new AddNewCAServlet(), "POST", session, "newCA_name", "tmissing", "newCA_subapp", "29", "newCA_profile", "default");
		assertEquals("[Link or sub app link is empty. These are mandatory parameters.]", result(session).getError().toString());
		// Each refusal changes one value from the valid pair 43/29: a 41-character name, the taken
		// name tshared, the shared link 41 or sub-app 31, link 50 outside 1-49, and sub-app 33
		// outside 17-32.
		assertEquals("[Error occured during adding Connectivity Adapter! Name is too long!]",
				add("t1234567890123456789012345678901234567890", "43", "29", "default").getError().toString());
		assertEquals("[Error occured during adding Connectivity Adapter!<br>This Connectivity Adapter Name is in use!]",
				add("tshared", "43", "29", "default").getError().toString());
		assertEquals("[PBX Link Number is in use, please use an other one!]", add("trefused", "41", "29", "default").getError().toString());
		assertEquals("[PBX Sub-App Number is in use, please use an other one!]", add("trefused", "43", "31", "default").getError().toString());
		assertEquals("[PBX Link Number is not in allowed range. (1-49)]", add("trefused", "50", "29", "default").getError().toString());
		assertEquals("[PBX Sub-App Number is not in allowed range. (17-32)]", add("trefused", "43", "33", "default").getError().toString());
		verify(call(new AddNewCAServlet(), "POST", session(false), "newCA_name", "trefused", "newCA_link", "43", "newCA_subapp", "29",
				"newCA_profile", "default").response).sendRedirect("index.jsp?errorMsg=Log in please!");
		assertFalse(adapterNames().contains("CA4000_trefused"));
		try {
			// a refused adapter leaves nothing behind, so the same name can be added right after
			assertEquals("[]", add("trefused", "43", "29", "default").getError().toString());
		} finally {
			remove("CA4000_trefused");
		}
	}

	@Test
	public void refusesAdaptersBeyondTheMaximum() throws Exception {
		List<String> fillers = new ArrayList<String>();
		try {
			// Fills CBStarter up to allowedCbdriverNum with ADD_CA_REQUEST messages sent straight
			// to it, which skips the servlet's checks; the loop adds nothing if the list is
			// already full. Each name is recorded before its request, so finally deletes every
			// filler that may exist.
			for (int i = adapterNames().size(); i < CommandRunnerBean.allowedCbdriverNum(); i++) {
				fillers.add("CA4000_tfill" + i);
				new CBStarterClient().sendMessage(AdminMessagesC.AdminMessage.newBuilder().setMessageType(AdminMessagesC.MessageType.ADD_CA_REQUEST)
						.setAddCaRequest(AdminMessagesC.AddCaRequest.newBuilder().setName("CA4000_tfill" + i)).build());
			}
			assertEquals("[Maximum number of connectivity adapters reached. Please delete one before creating a new!]",
					add("tmax", "43", "29", "default").getError().toString());
		} finally {
			for (String filler : fillers) {
				new CBStarterClient().sendMessage(AdminMessagesC.AdminMessage.newBuilder().setMessageType(AdminMessagesC.MessageType.DELETE_CA_REQUEST)
						.setDeleteCaRequest(AdminMessagesC.DeleteCaRequest.newBuilder().setName(filler)).build());
			}
		}
	}

	@Test
	public void deletesAnAdapterWithItsTraceLockAndLogs() throws Exception {
		// The adapter is started and given a permanent trace, so deletion has a trace setting and
		// logs to clean up.
		add("tdelete", "44", "28", "default");
		startStop("CA4000_tdelete", "start");
		CommandRunnerBean.setPermanentTrace("CA4000_tdelete");
		// A session without login and no session at all (null) are both refused. The checks after
		// them show the adapter and its configuration untouched.
		verify(call(new RemoveCaServlet(), "POST", session(false), "caName", "CA4000_tdelete").response)
				.sendRedirect("index.jsp?errorMsg=Log in please!");
		verify(call(new RemoveCaServlet(), "POST", null, "caName", "CA4000_tdelete").response).sendRedirect("index.jsp?errorMsg=Log in please!");
		assertTrue(adapterNames().contains("CA4000_tdelete"));
		assertEquals("44", config("CA4000_tdelete").get("GW_LINK_ID"));
		HttpSession session = session(true);
		// After a logged-in removal the adapter is gone from CBStarter and getTraceType reports 4.
		// Its Logs/Connections directory is deleted, and reading its configuration throws.
		call(new RemoveCaServlet(), "POST", session, "caName", "CA4000_tdelete");
		assertEquals("[Connectivity Adapter successfully deleted!]", result(session).getInfo().toString());
		assertFalse(adapterNames().contains("CA4000_tdelete"));
		assertEquals(4, CommandRunnerBean.getTraceType("CA4000_tdelete"));
		assertFalse(new File(CaUtil.HOMEDIRECTORY + "Logs/Connections/CA4000_tdelete").exists());
		try {
			config("CA4000_tdelete");
			fail("the configuration stays");
		} catch (ConfigDBException expected) {
		}
	}

	@Test
	public void startsStopsAndRestartsAnAdapter() throws Exception {
		add("tstart", "45", "27", "default");
		try {
			// Each step is checked through the dashboard's running flag. The second start makes
			// forceStop act on a running adapter.
			startStop("CA4000_tstart", "start");
			assertTrue(dashboard("CA4000_tstart").getRunning());
			startStop("CA4000_tstart", "stop");
			assertFalse(dashboard("CA4000_tstart").getRunning());
			startStop("CA4000_tstart", "start");
			startStop("CA4000_tstart", "forceStop");
			assertFalse(dashboard("CA4000_tstart").getRunning());

			HttpSession session = session(true);
			// Restart arrives as a GET. The ct and c parameters pass into the redirect to
			// advanced.jsp, and the adapter runs again afterwards.
			ServletMocks.Call restart = call(new StartStopCaServlet(), "GET", session, "action", "restart", "caName", "CA4000_tstart", "ct", "1", "c", "2");
			verify(restart.response).sendRedirect("advanced.jsp?ct=1&c=2");
			assertEquals("[Connectivity Adapter successfully restarted!]", result(session).getInfo().toString());
			assertTrue(dashboard("CA4000_tstart").getRunning());
		} finally {
			remove("CA4000_tstart");
		}
	}

	@Test
	public void changesLinkAndProfileOfARunningAdapter() throws Exception {
		add("tinit", "46", "26", "default");
		try {
			startStop("CA4000_tinit", "start");
			HttpSession session = session(true);
			// Link 0 is below the range 1-49, so this change is refused.
			call(new ModifyCAInitCfgServlet(), "POST", session, "editCA_name", "CA4000_tinit", "editCA_link", "0", "editCA_subapp", "25",
					"editCA_profile", "default", "editCA_profileChange", "no");
			assertEquals("[PBX Link Number is not in allowed range. (1-49)]", result(session).getError().toString());

			// Moving to 47/25 with a profile change to CloudLink gives four info messages in
			// order, the last a restart. It sets E164_NUMBER_FORMAT to 1 and switches on the
			// offered mode of the new pair.
			call(new ModifyCAInitCfgServlet(), "POST", session, "editCA_name", "CA4000_tinit", "editCA_link", "47", "editCA_subapp", "25",
					"editCA_profile", "profile_cloudlink", "editCA_profileChange", "yes");
			assertEquals("[Connectivity Adapter successfully modified!, Profile successfully modified!, Offered mode enabled!, "
					+ "Connectivity Adapter successfully restarted!]", result(session).getInfo().toString());
			Map<String, String> config = config("CA4000_tinit");
			assertEquals("47", config.get("GW_LINK_ID"));
			assertEquals("25", config.get("GW_SUBAPPL_ID"));
			assertEquals("CloudLink", config.get("PROFILE_NAME"));
			assertEquals("1", config.get("E164_NUMBER_FORMAT"));
			assertEquals(State.ON, new LinkPair(47, 25).getOfferedMode());
			assertTrue(dashboard("CA4000_tinit").getRunning());
		} finally {
			remove("CA4000_tinit");
		}
	}

	@Test
	public void changesExtendedFunctionalityAndMarksTheProfileChanged() throws Exception {
		add("text", "48", "24", "default");
		try {
			startStop("CA4000_text", "start");
			HttpSession session = session(true);
			// extFunctionality repeats once per checked option, and each old_ parameter carries
			// the previous value. Switching ONS_MONITORING and E164_NUMBER_FORMAT from 0 to 1 on a
			// Default adapter sets both and marks PROFILE_CHANGED.
			call(new ModifyCAExtCfgServlet(), "POST", session, "caName", "CA4000_text", "profileName", "Default",
					"extFunctionality", "ONS_MONITORING", "extFunctionality", "E164_NUMBER_FORMAT", "old_E164_NUMBER_FORMAT", "0",
					"old_OFFERED_TO_BOTH_SIDE", "0", "old_DIVERTED_TO_BOTH_SIDE", "0", "old_ONS_MONITORING", "0", "old_MAP_REMOTE_FEATURE", "0");
			assertEquals("[Connectivity Adapter successfully modified, Connectivity Adapter successfully restarted!]",
					result(session).getInfo().toString());
			assertTrue(dashboard("CA4000_text").getRunning());
			Map<String, String> config = config("CA4000_text");
			assertEquals("1", config.get("ONS_MONITORING"));
			assertEquals("1", config.get("E164_NUMBER_FORMAT"));
			assertEquals("1", config.get("PROFILE_CHANGED"));

			// This request checks no option, and the old_ values describe the state the first
			// request left; afterwards PROFILE_CHANGED is 0 again.
			call(new ModifyCAExtCfgServlet(), "POST", session, "caName", "CA4000_text", "profileName", "Default",
					"old_E164_NUMBER_FORMAT", "1", "old_OFFERED_TO_BOTH_SIDE", "0", "old_DIVERTED_TO_BOTH_SIDE", "0", "old_ONS_MONITORING", "1",
					"old_MAP_REMOTE_FEATURE", "0");
			assertEquals("0", config("CA4000_text").get("PROFILE_CHANGED"));
		} finally {
			remove("CA4000_text");
		}
	}

	@Test
	public void showsTheVersions() throws Exception {
		// The shared adapter is started so that its driver can be asked for versions through the
		// TCP_PORT entry put into caProps. It is stopped in finally, because listsAdaptersAsJson
		// expects it to be Stopped.
		startStop(SHARED, "start");
		try {
			GetVersionBean versions = new GetVersionBean();
			HashMap<String, HashMap<String, String>> caProps = new HashMap<String, HashMap<String, String>>();
			caProps.put(SHARED, new HashMap<String, String>());
			caProps.get(SHARED).put("TCP_PORT", String.valueOf(dashboard(SHARED).getCaPort()));
			versions.setCaPropsList(caProps);
			versions.setCaName(SHARED);
			assertEquals("stand-in 1.0", versions.getCbStarterVersion());
			assertEquals("stand-in 1.0", versions.getCbDriverVersion());
			assertEquals("Unify OpenScape 4000 Unknown Version", versions.getHiPathVersion());
			assertEquals("package CSTA is not installed", versions.getMainVersion());
			// The admin version is the Specification-Version of /META-INF/MANIFEST.MF in the
			// servlet context, mocked here to read 2.5.
			ServletContext context = mock(ServletContext.class);
			when(context.getResourceAsStream("/META-INF/MANIFEST.MF"))
					.thenReturn(new ByteArrayInputStream("Manifest-Version: 1.0\nSpecification-Version: 2.5\n".getBytes("UTF-8")));
			versions.setServletContext(context);
			assertEquals("2.5", versions.getCbAdminVersion());
		} finally {
			startStop(SHARED, "stop");
		}
	}
}
