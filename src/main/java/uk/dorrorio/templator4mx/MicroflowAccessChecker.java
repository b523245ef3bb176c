/*
 * Decides whether a session's user may run a given microflow. It posts an executeaction request to
 * the application's own xas endpoint under that session's cookie and CSRF token, then inspects the
 * error reply. checkAccess consults a shared cache keyed by microflow name and role names, runs
 * the probe on a miss, and throws when access is denied or the probe fails. getMicroflowRequest
 * builds the body, executeRequestWithSession sends it, and checkAccessInternal reads the outcome.
 */
package uk.dorrorio.templator4mx;

import com.mendix.core.Core;
import com.mendix.systemwideinterfaces.core.ISession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum MicroflowAccessChecker {
	INSTANCE;
	
	/**
	 * Entries are only ever added here, so a stored result lasts as long as the singleton does.
	 */
	public Map<MicroflowAccessPOJO, Boolean> cache = new ConcurrentHashMap<MicroflowAccessPOJO, Boolean>();
	public void checkAccess(String microflowName, ISession session) throws Exception {
		MicroflowAccessPOJO mapojo = new MicroflowAccessPOJO(microflowName, session.getUserRolesNames());
		boolean hasAccess = cache.getOrDefault(mapojo, true);
		// On a cache hit the stored result from the line above decides; on a miss the live probe
		// replaces the default.
		if(!cache.containsKey(mapojo)) {
			try {
				hasAccess = checkAccessInternal(microflowName, session);
				// In development mode nothing is stored, so every call probes again.
				if(!Core.isInDevelopment()) {
					cache.put(mapojo, hasAccess);
				}
			} catch(Throwable t) {
				// the check itself failed; access is denied and nothing is cached
				throw new Exception("Could not verify whether user " + session.getUserName() + " with roles " + session.getUserRolesNames() + " has rights to execute microflow " + microflowName, t);
			}
		}
		if(!hasAccess) {
			throw new Exception("User " + session.getUserName() +" with roles " + session.getUserRolesNames() + " does not have rights to execute microflow "+microflowName);	
		}
	}
	
	private boolean checkAccessInternal(String microflowName, ISession session) throws IOException {
			
		String request = getMicroflowRequest(microflowName);
		HttpURLConnection connection = executeRequestWithSession(request, session);

		StringBuilder response = new StringBuilder();
        try {
	        // A successful status leaves the response empty, which makes the result false; only an
	        // error body can grant access.
	        connection.getInputStream().close();
	
	      } catch (IOException e) {
	        final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
	        try {
		        String line;
		        while ((line = reader.readLine()) != null) {
		          response.append(line);
		        }
	        }
	        finally {
	            if (reader != null) {
	                reader.close();
	            }
	        }	
	      }
        
		// access is granted when the error response reports "Invalid JSONRequest"
		return response.toString().contains("Invalid JSONRequest");
	}

	/**
	 * The guid "-1" refers to no object, so the runtime answers about the request itself.
	 */
	private String getMicroflowRequest(String microflowName) {
		return "{"
				+"    \"action\": \"executeaction\","
				+"    \"changes\": {},"
				+"    \"context\": [],"
				+"    \"objects\": [],"
				+"    \"params\": {"
				+"        \"actionname\": \""+microflowName+"\","
				+"        \"applyto\": \"selection\","
				+"        \"guids\": \"-1\""
				+"    }"
				+"}";
	}

	private HttpURLConnection executeRequestWithSession(String request, ISession session) throws IOException {
		String rootURL = Core.getConfiguration().getApplicationRootUrl();
	    // Ensures "xas/" is appended after a slash, for example "app" becomes "app/xas/".
	    if(!rootURL.endsWith("/")) {
	    	rootURL = rootURL + "/";
	    }
	    
		URL url = new URL(rootURL+"xas/");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8;");
		// The session id in the cookie and the CSRF header make the runtime treat the probe as
		// coming from that user's session.
		connection.setRequestProperty("Cookie", "DeviceType=Desktop; Hybrid=false; SessionTimeZoneOffset=-120; Profile=Responsive; originURI=/login.html;XASSESSIONID=" + session.getId() + ";");
		connection.setRequestProperty("x-csrf-token", session.getCsrfToken());
		// Two-second connect and read limits keep a stalled probe from blocking the caller for
		// long.
		connection.setConnectTimeout(2000);
		connection.setReadTimeout(2000);
		
	    
		OutputStream outputStream = connection.getOutputStream();
	    try {
	    	outputStream.write(request.getBytes("UTF-8"));
	    }
	    finally {
	      if (outputStream != null) {
	    	  outputStream.close();
	      }
	    }
	    connection.connect();
		return connection;
	}
}
