package com.fe.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A request of the browser as DWR hands it to the beans: only its session, which keeps the
 * attributes set on it.
 */
public class FakeRequest {

	/**
	 * @param login the administrator logged in to the session, or null for a session nobody logged in to
	 */
	public static HttpServletRequest create(String login) {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		if (login != null) {
			attributes.put(AdminMgmt.LOGGED_IN_ATTRIBUTE, "true");
			attributes.put(AdminMgmt.LOGGED_IN_USERNAME, login);
		}
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(FakeRequest.class.getClassLoader(),
				new Class[] { HttpSession.class }, new InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getAttribute")) {
							return attributes.get(args[0]);
						} else if (name.equals("setAttribute")) {
							attributes.put((String) args[0], args[1]);
						} else if (name.equals("removeAttribute")) {
							attributes.remove(args[0]);
						}
						return null;
					}
				});
		return (HttpServletRequest) Proxy.newProxyInstance(FakeRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
						if (method.getName().equals("getSession")) {
							return session;
						}
						return null;
					}
				});
	}
}
