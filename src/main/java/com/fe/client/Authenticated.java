package com.fe.client;

import javax.servlet.http.HttpServletRequest;

import org.directwebremoting.WebContextFactory;

/**
 * Superclass of the beans that act for the user logged in to the session.
 */
public class Authenticated {

	private HttpServletRequest request = null;

	private boolean isremote = false;

	public Authenticated() throws Exception {
	}

	public Authenticated(boolean isremote) throws Exception {
		this.isremote = isremote;
	}

	public Authenticated(HttpServletRequest request) throws Exception {
		this.request = request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Get request object, falling back to the request of the current DWR context
	 */
	protected HttpServletRequest getRequest() throws Exception {
		if (request == null && !isremote && WebContextFactory.get() != null) {
			return WebContextFactory.get().getHttpServletRequest();
		}
		return request;
	}

	/**
	 * @return the login of the user logged in to the session
	 * @throws Exception when nobody is logged in
	 */
	public String getAuthenticatedUser() throws Exception {
		HttpServletRequest req = getRequest();
		String user = null;
		if (req != null && "true".equals(req.getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE))) {
			user = (String) req.getSession().getAttribute(AdminMgmt.LOGGED_IN_USERNAME);
		}
		if (user == null) {
			throw new Exception("Not logged in");
		}
		return user;
	}
}
