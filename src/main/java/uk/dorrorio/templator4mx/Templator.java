/*
 * Generates a document through an external endpoint and passes the returned stream to a handler.
 * generateFromTemplate validates the microflow and its parameter, obtains a session, and runs the
 * microflow and object access checks. It then throttles, builds an RSA-encrypted JSON body and
 * sends it, or feeds a mock stream instead. The singleton shares the last-request timestamp and
 * the mock flag across all callers. A session created for one call is destroyed and logged out
 * when that call ends.
 */
package uk.dorrorio.templator4mx;

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.logging.ILogNode;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IDataType;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.mendix.systemwideinterfaces.core.ISession;
import com.mendix.systemwideinterfaces.core.IUser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import uk.dorrorio.document.generation.for_.mendix.org.json.JSONObject;

public enum Templator {
	INSTANCE;
	
	/**
	 * Starting 10 s in the past, which exceeds the 5 s gap, lets the first request go out without
	 * waiting.
	 */
	private long lastRequestSentAt = System.currentTimeMillis() - 10000;
	private static final long TIME_BETWEEN_TWO_REQUESTS = 5000; // millisecond
	
	/**
	 * When set, access checks still run, but the handler receives the bytes "mock" and no remote
	 * call is made.
	 */
	private boolean mockPDFGeneration;

	public void setMockPDFGeneration(boolean toMock) {
		mockPDFGeneration = toMock;
	}
	public void generateFromTemplate(String options, String username, ISession existingSession, String microflowName, IMendixObject parameter, String applicationURLOverride, String endpointURL, String apiKey, boolean pdf, String encryptionKey, TempatorResponseHandler responseHanlder, String functioinKey) throws CoreException {
		// The key is parsed and the parameter validated before the try block. Their exceptions
		// propagate unwrapped, and no session has been created yet at that point.
		AsymetricEncryption encryption = new AsymetricEncryption(encryptionKey);
		validateParameterAndMicroflow(parameter, microflowName);
		
		ISession session = getOrCreateSession(existingSession, username);
		
		try {
			// The microflow probe expects an error reply from the runtime, which may appear in the
			// logs.
			getLogger().warn("Checking microflow access, please ignore the error message belllow");
			MicroflowAccessChecker.INSTANCE.checkAccess(microflowName, session);
			if(parameter != null) {
				// The object id is passed as the decimal text of its long value.
				ObjectAccessChecker.INSTANCE.checkAccess(parameter.getMetaObject().getName(), parameter.getId().toLong() +"", session);
			}
			if(mockPDFGeneration) {
				responseHanlder.handle(new ByteArrayInputStream("mock".getBytes()));
			} else {
				// Throttling happens before the body is built, so the encrypted request is sent
				// right after the wait.
				ensureRequestsAreSentWithcertainDelay(TIME_BETWEEN_TWO_REQUESTS);
				JSONObject requestJson = prepareRequestBody(options, session, microflowName, parameter, applicationURLOverride, apiKey, encryption);
				getLogger().debug("Preparing request to send to "+ endpointURL + " with body " + requestJson);
				sendRequest(endpointURL, requestJson, functioinKey, responseHanlder);
			}
		} catch(SocketTimeoutException timeoutException) {
			// This catch must stay ahead of the Throwable catch so timeouts keep their own
			// message.
			throw new CoreException("Timeout while waiting for the document to be generated ", timeoutException);
		} catch (Throwable t) {
			throw new CoreException("Error during document generation ", t);
		} finally {
			// a session created for this operation is removed again
			if(existingSession == null) {
				session.destroy();
				Core.logout(session);
			}
		}
		
	}
	
	/**
	 * Zero microflow parameters require a null parameter. Exactly one requires a committed,
	 * persistable object whose entity equals, or specializes, the expected Object (not list) type.
	 * For example, a parameter of entity B whose supertypes include A passes when A is expected.
	 */
	public void validateParameterAndMicroflow(IMendixObject parameter, String microflowName) throws CoreException {
		Map<String, IDataType> args = Core.getInputParameters(microflowName);
		if(args.size() == 0 && parameter != null) {
			throw new CoreException("Parameter is provided but microflow does not expect one!");
		}
		
		if(args.size() == 0) {
			return;
		}		
		
		if(args.size() > 1) {
			throw new CoreException("Microflow has two or more parameters while only zero or one are supported!");
		}
		
		if(parameter == null) {
			throw new CoreException("Microflow expects a parameter but none is provided");
		}
		
		if(!parameter.getMetaObject().isPersistable()) {
			throw new CoreException("Parameter is not-persistable but only persistable parameters are supported!");
		}
		
		if(parameter.isNew()) {
			throw new CoreException("Parameter is new but only commited objects are supported.");
		}
		
		// Exactly one entry exists here, so the first value is that parameter's type.
		IDataType dataType = args.values().iterator().next();
		if(dataType.getType() != IDataType.DataTypeEnum.Object) {
			throw new CoreException("Microflow expects a parameter of type "+dataType.getType()+" but only type 'Object' is supported");
		}
		
		if(dataType.isList()) {
			throw new CoreException("Microflow expects a List but only Object is supported");
		}
		
		// Holds the parameter's own entity plus all its generalizations, so a specialization also
		// matches.
		HashSet<String> generalizations = new HashSet<String>();
		generalizations.addAll(Core.getMetaObject(parameter.getType()).getSuperObjects().stream()
				 .map(superType -> superType.getName())
				 .collect(Collectors.toList()));
		generalizations.add(parameter.getType());
		
		if(!generalizations.contains(dataType.getObjectType())) {
			throw new CoreException("Microflow expects a parameter from entity '"+dataType.getObjectType()+"' but the provided object has entity '"+parameter.getType()+"'");
		}
	}

	/**
	 * POSTs the JSON body with the function key header and allows 10 s to connect and 120 s to
	 * read. After the status check and the quota header logging, the connection is disconnected in
	 * the finally block once the handler returns. The handler must therefore consume the stream
	 * inside handle.
	 */
	private void sendRequest(String endpointURL, JSONObject requestJson, String functioinKey, TempatorResponseHandler responseHandler) throws Exception {		
		HttpURLConnection con = null;
	    try {
	        URL url = new URL(endpointURL);
	        con = (HttpURLConnection) url.openConnection();
	        con.setConnectTimeout(10000);
	        con.setReadTimeout(120000);
	        con.setRequestMethod("POST");
	        con.setDoOutput(true);
	        byte[] out = requestJson.toString().getBytes(StandardCharsets.UTF_8);

	        // Fixed-length mode must be set before connecting; the length is the UTF-8 byte count,
	        // not the character count.
	        con.setFixedLengthStreamingMode(out.length);
	        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	        con.setRequestProperty("x-functions-key", functioinKey);
	        
	        con.connect();
	        
	        try(OutputStream os = con.getOutputStream()) {
	            os.write(out);
	        }
	        
	        // A status of 400 or above throws here, before any header is read or the handler runs.
	        parseErrorResponseIfAny(con);
	        	        
	        // A missing header makes Integer.parseInt throw, so quota logging failures are logged
	        // at info and never stop delivery.
	        try {
	            String message = con.getHeaderField("templator-message");
	            if(message != null) {
	            	if(message.contains("NOT_GOOD")) {
	            		getLogger().error(message);
	            	} else {
	            		getLogger().warn(message);
	            	}
	            }
	            
	        	String remainingRequestCountS = con.getHeaderField("templator-remaining-request-count");
		        int remainingRequestCount = Integer.parseInt(remainingRequestCountS);
		        
	        	String remainingPagesCountS = con.getHeaderField("templator-remaining-pages-count");
	        	int remainingPagesCount = Integer.parseInt(remainingPagesCountS);
	        	
		        // The request warning takes precedence; for example, 5 requests and 20 pages left
		        // logs only the request warning.
		        if(remainingRequestCount < 10) {
		        	getLogger().warn("Only "+remainingRequestCount+" requests remaining for this month. Contact us to continue generating documents.");
		        } else if(remainingPagesCount < 50){
		        	getLogger().warn("Only "+remainingPagesCount+" pages remaining for this month. Contact us to continue generating documents.");
		        } else {
		        	getLogger().info("Remaining requests for this month:"+remainingRequestCount+" remaining pages for this month:"+remainingPagesCount);
		        }
	        } catch(Throwable t) {
	        	getLogger().info("Could not parse remaining requests for this month", t);
	        }
	        
	        responseHandler.handle(con.getInputStream());
	    } finally {
	        if(con != null) {
	            con.disconnect(); 
	        }
	    }
	}
	
	private void parseErrorResponseIfAny(HttpURLConnection con) throws HTTPException, IOException {
		// Below 400 nothing is read. Otherwise the error body, if any, ends up in the message, for
		// example "responded with 500 and message x".
		if ( con.getResponseCode() < 400 ) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		if(con.getErrorStream() != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			try {
				String line = null;
				while((line = br.readLine()) != null) {
					builder.append(line);
				}
			} finally {
				br.close();
			}
		}
		
		throw new HTTPException("GenerateDocument service responded with " + con.getResponseCode() + " and message "+ builder.toString());
	}

	/**
	 * Each sensitive field is encrypted separately, while options is sent as plain text. The
	 * trailing slash is stripped from the URL before encryption.
	 */
	private JSONObject prepareRequestBody(String options, ISession session, String microflowName, IMendixObject parameter, String applicationURLOverride, String apiKey, AsymetricEncryption encryption) {
		String projectId = Core.getProjectId().toString();
		JSONObject requestJson = new JSONObject();
		requestJson.put("sessionId", encryption.enryptStringAndEncodeAsBase64(session.getId().toString()));
		requestJson.put("sessionToken", encryption.enryptStringAndEncodeAsBase64(session.getCsrfToken()));
		requestJson.put("microflow", encryption.enryptStringAndEncodeAsBase64(microflowName));
		requestJson.put("projectId", encryption.enryptStringAndEncodeAsBase64(projectId));
		
		// The apiKey field is left out when the key is null or only whitespace.
		if(apiKey != null && !apiKey.trim().isEmpty()) {
			requestJson.put("apiKey",  encryption.enryptStringAndEncodeAsBase64(apiKey));
		}
		
		if(parameter != null) {
			requestJson.put("guid", encryption.enryptStringAndEncodeAsBase64(parameter.getId().toLong()+""));
		}
		requestJson.put("options", options);
		
		String applicationURL = getApplicationURL(applicationURLOverride);
		// remove the trailing '/'
		if(applicationURL.endsWith("/")) {
			// Only one trailing slash is removed, so "app/" becomes "app".
			applicationURL = applicationURL.substring(0, applicationURL.length() - 1);
		}
		
		requestJson.put("url", encryption.enryptStringAndEncodeAsBase64(applicationURL));
		return requestJson;
	}

	private String getApplicationURL(String applicationURLOverride) {
		// An override that is null or only whitespace falls back to the runtime's root URL; a
		// non-blank override is returned untrimmed.
		if(applicationURLOverride != null && !applicationURLOverride.trim().isEmpty()) {
			return applicationURLOverride;
		}
		return Core.getConfiguration().getApplicationRootUrl();
	}

	/**
	 * Returns the caller's session unchanged. Otherwise it looks up the user in a system context
	 * and starts a new session, which generateFromTemplate destroys when it finishes.
	 */
	public ISession getOrCreateSession(ISession existingSession, String username) throws CoreException {
		if(existingSession != null) {
			return existingSession;
		}
		
		IContext sudoContext = Core.createSystemContext();
		IUser user = Core.getUser(sudoContext, username);
		// creates a new session for the user
		return Core.initializeSession(user, null);
		
	}
	
	/**
	 * Synchronized on the singleton, so concurrent callers queue and each waits at least the given
	 * gap after the previous one. For example, if the last request was 2000 ms ago, the thread
	 * sleeps 3000 ms. The loop measures again after every sleep.
	 */
	private synchronized void ensureRequestsAreSentWithcertainDelay(long delayInMilliseconds) throws InterruptedException {
		long timeSinceLastRequest = System.currentTimeMillis() - lastRequestSentAt;
		while(timeSinceLastRequest < delayInMilliseconds) {
			try {
				Thread.sleep(delayInMilliseconds - timeSinceLastRequest);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before rethrowing, so callers can still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw e;
			}
			timeSinceLastRequest = System.currentTimeMillis() - lastRequestSentAt;
		}
		// The timestamp marks when the wait ended, not when the request finished.
		lastRequestSentAt = System.currentTimeMillis();
	}
	
	/**
	 * All messages from this class go to the log node "Templator".
	 */
	public ILogNode getLogger() {
		return Core.getLogger("Templator");
	}
	
}
