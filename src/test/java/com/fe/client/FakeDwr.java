package com.fe.client;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.directwebremoting.Container;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * What DWR gives a bean during a call, faked with java.lang.reflect.Proxy: WebContextFactory.get()
 * answers the request of one browser session (attributes kept in a map) and its parameters.
 */
public class FakeDwr {

	/** Session attributes of the faked browser session. */
	public final Map<String, Object> session = new HashMap<String, Object>();

	/** Request parameters (for the JSP helpers). */
	public final Map<String, String> parameters = new HashMap<String, String>();

	/** Headers set on the response. */
	public final Map<String, String> headers = new HashMap<String, String>();

	/** Body written to the response. */
	public final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public final HttpSession httpSession = (HttpSession) proxy(HttpSession.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getAttribute":
			return session.get(a[0]);
		case "setAttribute":
			return session.put((String) a[0], a[1]);
		case "removeAttribute":
			return session.remove(a[0]);
		default:
			return null;
		}
	});

	public final HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getSession":
			return httpSession;
		case "getParameter":
			return parameters.get(a[0]);
		default:
			return null;
		}
	});

	public final HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, (p, m, a) -> {
		switch (m.getName()) {
		case "setHeader":
			return headers.put((String) a[0], (String) a[1]);
		case "setContentType":
			return headers.put("Content-Type", (String) a[0]);
		case "setStatus":
			return headers.put("status", String.valueOf(a[0]));
		case "getOutputStream":
			return new ServletOutputStream() {
				public void write(int b) {
					body.write(b);
				}

				public boolean isReady() {
					return true;
				}

				public void setWriteListener(WriteListener l) {
				}
			};
		default:
			return null;
		}
	});

	/**
	 * @param login the administrator logged in to the session, or null for a session nobody logged in to
	 * @return the request of a new faked session, as the beans are given it
	 */
	public static HttpServletRequest requestOf(String login) {
		FakeDwr dwr = new FakeDwr();
		if (login != null) {
			dwr.session.put(AdminMgmt.LOGGED_IN_ATTRIBUTE, "true");
			dwr.session.put(AdminMgmt.LOGGED_IN_USERNAME, login);
		}
		return dwr.request;
	}

	/**
	 * Makes this the session of every DWR call from now on.
	 */
	public FakeDwr attach() {
		final WebContext context = (WebContext) proxy(WebContext.class,
				(p, m, a) -> m.getName().equals("getHttpServletRequest") ? request : null);
		final WebContextFactory.WebContextBuilder builder = (WebContextFactory.WebContextBuilder) proxy(
				WebContextFactory.WebContextBuilder.class, (p, m, a) -> m.getName().equals("get") ? context : null);
		WebContextFactory.attach((Container) proxy(Container.class, (p, m, a) -> builder));
		return this;
	}

	private static Object proxy(Class<?> type, java.lang.reflect.InvocationHandler handler) {
		return Proxy.newProxyInstance(FakeDwr.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
