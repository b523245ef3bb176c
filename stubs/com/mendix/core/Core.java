// Stand-in for the Mendix runtime API, which the host app supplies: only the members this library calls,
// and the setup members with which the tests and the example describe an app. Its client API (xas/) runs on loopback.
package com.mendix.core;

import com.mendix.core.conf.Configuration;
import com.mendix.logging.ILogNode;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IDataType;
import com.mendix.systemwideinterfaces.core.IMendixIdentifier;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.mendix.systemwideinterfaces.core.ISession;
import com.mendix.systemwideinterfaces.core.IUser;
import com.mendix.systemwideinterfaces.core.meta.IMetaObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Core {
	private static final UUID projectId = UUID.randomUUID();
	private static final Map<String, User> users = new HashMap<>();
	private static final Map<String, Entity> entities = new HashMap<>();
	private static final Map<String, Map<String, IDataType>> microflowParameters = new HashMap<>();
	private static final Map<String, Set<String>> microflowRoles = new ConcurrentHashMap<>();
	private static final List<MendixObject> objects = new ArrayList<>();
	private static final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
	private static boolean inDevelopment;
	private static HttpServer server;
	private static String applicationRootUrl;

	// setup: the app's model, users and data

	public static void addUser(String name, String... roles) {
		users.put(name, new User(name, Set.of(roles)));
	}

	public static void addEntity(String name, boolean persistable, String generalization) {
		entities.put(name, new Entity(name, persistable, generalization));
	}

	public static void addMicroflow(String name, Map<String, IDataType> parameters, String... roles) {
		microflowParameters.put(name, parameters);
		microflowRoles.put(name, Set.of(roles));
	}

	public static IMendixObject addObject(String entity, long id, boolean isNew, String... readRoles) {
		MendixObject object = new MendixObject(entity, id, isNew, Set.of(readRoles));
		objects.add(object);
		return object;
	}

	public static void setInDevelopment(boolean value) {
		inDevelopment = value;
	}

	// setup: serves the client API (xas/) on loopback, where the application root URL points
	public static synchronized void startRuntime() throws IOException {
		if(server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/xas/", Core::handleClientRequest);
			server.start();
			applicationRootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
	}

	public static synchronized void stopRuntime() {
		server.stop(0);
		server = null;
	}

	// the runtime's API

	public static Map<String, IDataType> getInputParameters(String microflowName) {
		Map<String, IDataType> parameters = microflowParameters.get(microflowName);
		if(parameters == null) {
			throw new IllegalArgumentException("No microflow named " + microflowName);
		}
		return parameters;
	}

	public static IMetaObject getMetaObject(String entityName) {
		return entities.get(entityName);
	}

	public static UUID getProjectId() {
		return projectId;
	}

	public static Configuration getConfiguration() {
		return () -> applicationRootUrl;
	}

	public static boolean isInDevelopment() {
		return inDevelopment;
	}

	public static ILogNode getLogger(String name) {
		return new Log(name);
	}

	public static IContext createSystemContext() {
		return new Context(null);
	}

	public static IUser getUser(IContext context, String name) throws CoreException {
		return users.get(name);
	}

	public static ISession initializeSession(IUser user, String currentSessionId) throws CoreException {
		if(user == null) {
			throw new CoreException("Cannot initialize a session: no such user");
		}
		Session session = new Session((User) user);
		sessions.put(session.id, session);
		return session;
	}

	public static void logout(ISession session) {
		sessions.remove(session.getId());
	}

	public static Collection<? extends ISession> getActiveSessions() {
		return List.copyOf(sessions.values());
	}

	// counts the objects of an entity (or a specialisation) with an id that the context may read
	public static Long retrieveXPathQueryAggregate(IContext context, String xpathQuery) throws CoreException {
		// Only queries of the form count(//Entity[id=N]) are understood here, and any other XPath
		// throws a CoreException, whereas the Mendix runtime evaluates general XPath queries.
		Matcher query = Pattern.compile("count\\(//([\\w.]+)\\[id=(-?\\d+)\\]\\)").matcher(xpathQuery);
		if(!query.matches()) {
			throw new CoreException("Unsupported XPath query " + xpathQuery);
		}
		Session session = ((Context) context).session;
		// Read access comes from the role set each object was given in addObject rather than from
		// entity access rules. A context with no session, as from createSystemContext, counts
		// every match.
		return objects.stream().filter(o -> o.id == Long.parseLong(query.group(2))
				&& (o.type.equals(query.group(1)) || o.getMetaObject().getSuperObjects().stream().anyMatch(e -> e.getName().equals(query.group(1))))
				&& (session == null || !Collections.disjoint(o.readRoles, session.user.roles))).count();
	}

	// the client API: runs a microflow for a live session whose roles allow it; here always on guid -1, which no object has
	private static void handleClientRequest(HttpExchange exchange) throws IOException {
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		String token = exchange.getRequestHeaders().getFirst("x-csrf-token");
		JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("params");
		String microflow = params.getString("actionname");
		boolean allowed = sessions.values().stream().anyMatch(s -> cookie.contains("XASSESSIONID=" + s.id) && s.csrfToken.equals(token)
				&& !Collections.disjoint(s.user.roles, microflowRoles.getOrDefault(microflow, Set.of())));
		// Unlike the Mendix client API, a permitted request never executes the microflow and
		// always gets 400. Any other request gets 403.
		byte[] body = (allowed ? "Invalid JSONRequest: no object with guid " + params.getString("guids")
				: "Access denied to microflow " + microflow).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(allowed ? 400 : 403, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static class DataType implements IDataType {
		private final DataTypeEnum type;
		private final boolean list;
		private final String objectType;

		public DataType(DataTypeEnum type, boolean list, String objectType) {
			this.type = type;
			this.list = list;
			this.objectType = objectType;
		}

		public DataTypeEnum getType() { return type; }
		public boolean isList() { return list; }
		public String getObjectType() { return objectType; }
	}

	private static class User implements IUser {
		final String name;
		final Set<String> roles;

		User(String name, Set<String> roles) {
			this.name = name;
			this.roles = roles;
		}
	}

	private static class Session implements ISession {
		final User user;
		final UUID id = UUID.randomUUID();
		final String csrfToken = UUID.randomUUID().toString();

		Session(User user) {
			this.user = user;
		}

		public UUID getId() { return id; }
		public String getCsrfToken() { return csrfToken; }
		public String getUserName() { return user.name; }
		public Set<String> getUserRolesNames() { return user.roles; }
		public IContext createContext() { return new Context(this); }
		public void destroy() { sessions.remove(id); }
	}

	private static class Context implements IContext {
		final Session session;

		Context(Session session) {
			this.session = session;
		}
	}

	private static class Entity implements IMetaObject {
		final String name;
		final boolean persistable;
		final String generalization;

		Entity(String name, boolean persistable, String generalization) {
			this.name = name;
			this.persistable = persistable;
			this.generalization = generalization;
		}

		public String getName() { return name; }
		public boolean isPersistable() { return persistable; }
		public Collection<? extends IMetaObject> getSuperObjects() {
			List<Entity> supers = new ArrayList<>();
			for(Entity e = entities.get(generalization); e != null; e = entities.get(e.generalization)) {
				supers.add(e);
			}
			return supers;
		}
	}

	private static class MendixObject implements IMendixObject {
		final String type;
		final long id;
		final boolean isNew;
		final Set<String> readRoles;

		MendixObject(String type, long id, boolean isNew, Set<String> readRoles) {
			this.type = type;
			this.id = id;
			this.isNew = isNew;
			this.readRoles = readRoles;
		}

		public IMendixIdentifier getId() { return () -> id; }
		public IMetaObject getMetaObject() { return entities.get(type); }
		public String getType() { return type; }
		public boolean isNew() { return isNew; }
	}

	private static class Log implements ILogNode {
		final String name;

		Log(String name) {
			this.name = name;
		}

		private void log(String level, Object message) {
			// Every level, debug included, is printed to standard error with the node name,
			// instead of going through the Mendix log subsystem.
			System.err.println(level + " " + name + ": " + message);
		}

		public void debug(Object message) { log("DEBUG", message); }
		public void info(Object message) { log("INFO", message); }
		public void info(Object message, Throwable t) { log("INFO", message + ": " + t); }
		public void warn(Object message) { log("WARN", message); }
		public void error(Object message) { log("ERROR", message); }
	}
}
