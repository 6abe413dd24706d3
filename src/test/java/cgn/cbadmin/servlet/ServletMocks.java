package cgn.cbadmin.servlet;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Test helper: a session that keeps its attributes and a request with the given parameters.
 */
class ServletMocks {

	static HttpSession session(boolean loggedIn) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		HttpSession session = mock(HttpSession.class);
		when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
		doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), org.mockito.ArgumentMatchers.any());
		doAnswer(call -> attributes.remove(call.getArgument(0))).when(session).removeAttribute(anyString());
		if (loggedIn) {
			attributes.put("loggedIn", Boolean.TRUE);
		}
		return session;
	}

	/** parameters: name, value, name, value, ... */
	static HttpServletRequest request(HttpSession session, String... parameters) {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < parameters.length; i += 2) {
			map.put(parameters[i], new String[] {parameters[i + 1]});
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getSession()).thenReturn(session);
		when(request.getSession(anyBoolean())).thenReturn(session);
		when(request.getParameter(anyString())).thenAnswer(call -> {
			String[] values = map.get(call.getArgument(0));
			return values == null ? null : values[0];
		});
		when(request.getParameterValues(anyString())).thenAnswer(call -> map.get(call.getArgument(0)));
		when(request.getParameterMap()).thenReturn(map);
		when(request.getParameterNames()).thenAnswer(call -> Collections.enumeration(map.keySet()));
		return request;
	}
}
