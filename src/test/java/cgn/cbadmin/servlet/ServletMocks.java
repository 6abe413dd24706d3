/*
 * Builds Mockito fakes that let servlets run outside a container: sessions backed by a plain map,
 * requests that answer from a parameter list, and responses that capture the text and bytes
 * written to them. call ties these together: it initialises the servlet with a mocked config and
 * passes one request through service, which picks doGet or doPost from the method name. Servlets
 * leave their outcome in the session attribute servletResult, which result reads back, so a test
 * passes the same session to both. startCBStarter launches the CBStarter process only when nothing
 * answers on port 8600 yet.
 */
package cgn.cbadmin.servlet;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cgn.cbadmin.util.ServletResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test helper: sessions that keep their attributes, requests with given parameters, calls of a
 * servlet as the container makes them, and the stand-in CBStarter the start command runs.
 */
class ServletMocks {

	/**
	 * Holds the launched process so a shutdown hook can end it when the JVM exits; stays null when
	 * a process was already answering.
	 */
	private static Process cbStarter;

	/** Starts the stand-in CBStarter on its default port unless one answers there. */
	static synchronized void startCBStarter() throws Exception {
		// A successful connect means one is already listening; synchronized keeps two callers from
		// both finding the port closed and starting two processes.
		try (Socket socket = new Socket("127.0.0.1", 8600)) {
			return;
		} catch (IOException notRunning) {
			// started below
		}
		// A separate JVM with the test class path runs standin.CBStarter and writes its output to
		// target/cbstarter.log.
		cbStarter = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "standin.CBStarter")
				.redirectErrorStream(true).redirectOutput(new File("target/cbstarter.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(cbStarter::destroy));
		// Polls up to 100 times at 100 ms, about ten seconds, and returns without an error even if
		// the port never answers.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8600)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	static HttpSession session(boolean loggedIn) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		HttpSession session = mock(HttpSession.class);
		// Attributes live in a HashMap that the answers close over, so what one servlet stores is
		// seen by later calls on the same session.
		when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
		doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), any());
		doAnswer(call -> attributes.remove(call.getArgument(0))).when(session).removeAttribute(anyString());
		if (loggedIn) {
			// loggedIn = TRUE is what lets the servlets accept this session as logged in.
			attributes.put("loggedIn", Boolean.TRUE);
		}
		return session;
	}

	/** parameters: name, value, name, value, ...; a name given twice has both values. */
	static HttpServletRequest request(String method, HttpSession session, String... parameters) {
		// A LinkedHashMap keeps the order in which names first appear, which getParameterNames
		// returns. A repeated name appends its value, e.g. (a,1,a,2) gives a → [1, 2]. The list
		// must have an even length.
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < parameters.length; i += 2) {
			List<String> values = new ArrayList<String>();
			if (map.containsKey(parameters[i])) {
				Collections.addAll(values, map.get(parameters[i]));
			}
			values.add(parameters[i + 1]);
			map.put(parameters[i], values.toArray(new String[0]));
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getSession()).thenReturn(session);
		// Both forms of getSession return the given session, null included, so a null session
		// stands for a client without one.
		when(request.getSession(anyBoolean())).thenReturn(session);
		when(request.getParameter(anyString())).thenAnswer(call -> {
			String[] values = map.get(call.getArgument(0));
			// getParameter answers with the first value, as a servlet container does for repeated
			// names.
			return values == null ? null : values[0];
		});
		when(request.getParameterValues(anyString())).thenAnswer(call -> map.get(call.getArgument(0)));
		when(request.getParameterMap()).thenReturn(map);
		when(request.getParameterNames()).thenAnswer(call -> Collections.enumeration(map.keySet()));
		return request;
	}

	/** A servlet call's response and what was written to it. */
	static class Call {
		final HttpServletResponse response = mock(HttpServletResponse.class);
		final StringWriter body = new StringWriter();
		/**
		 * Collects the bytes written through getOutputStream, such as the zip downloads.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}

	static Call call(HttpServlet servlet, String method, HttpSession session, String... parameters) throws Exception {
		Call call = new Call();
		// The writer and the stream are fixed before the call, so every getWriter or
		// getOutputStream call returns the same sink.
		when(call.response.getWriter()).thenReturn(new PrintWriter(call.body, true));
		when(call.response.getOutputStream()).thenReturn(new ServletOutputStream() {
			@Override
			public void write(int b) {
				call.bytes.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		});
		ServletConfig config = mock(ServletConfig.class);
		// The context is a bare mock, so every context call gets Mockito's default answers.
		when(config.getServletContext()).thenReturn(mock(ServletContext.class));
		servlet.init(config);
		// service dispatches on the request's method string to doGet or doPost.
		servlet.service(request(method, session, parameters), call.response);
		return call;
	}

	/** Posts to the servlet from a session that is not logged in, or from none, and checks that it sends the client to log in. */
	static void refusedWithoutLogin(HttpServlet servlet, HttpSession session, String... parameters) throws Exception {
		// verify fails unless this exact redirect, message included, was sent once.
		verify(call(servlet, "POST", session, parameters).response).sendRedirect("index.jsp?errorMsg=Log in please!");
	}

	static ServletResult result(HttpSession session) {
		// null when the servlet stored no result in this session.
		return (ServletResult) session.getAttribute("servletResult");
	}
}
