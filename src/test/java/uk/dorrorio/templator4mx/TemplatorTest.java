/*
 * Drives Templator against the Mendix Core runtime and the loopback GenerateDocument service. Both
 * are started once in app() and shared as static state by every test, along with the users,
 * entities, microflows and objects defined there. generate() is the common path: it renders
 * Shop.Print for order 1 as alice and returns the rendered text followed by the live session count
 * seen inside the callback. The other tests cover mock generation, service errors, checking a
 * microflow's parameter against an object, and the microflow and object access checks.
 */
package uk.dorrorio.templator4mx;

import static org.junit.jupiter.api.Assertions.*;

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.systemwideinterfaces.core.IDataType;
import com.mendix.systemwideinterfaces.core.IDataType.DataTypeEnum;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.mendix.systemwideinterfaces.core.ISession;

import generatedocument.GenerateDocumentService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplatorTest {
	/**
	 * Parameters of a microflow that takes one Shop.Order object named Order. It is reused for
	 * Shop.Print, for Shop.Archive and as the type of both parameters of Shop.TwoParameters.
	 */
	static final Map<String, IDataType> ORDER = Map.of("Order", new Core.DataType(DataTypeEnum.Object, false, "Shop.Order"));
	static GenerateDocumentService service;
	static IMendixObject order, specialOrder, newOrder, draft, customer;

	@BeforeAll
	static void app() throws Exception {
		Core.startRuntime();
		service = new GenerateDocumentService("function-key", 100, 500);
		Core.addUser("alice", "User");
		Core.addUser("bob", "Guest");
		Core.addEntity("Shop.Order", true, null);
		// Shop.SpecialOrder specialises Shop.Order, so it passes where an Order is expected.
		// Shop.Draft is not persistable, and Shop.Customer is unrelated to Order.
		Core.addEntity("Shop.SpecialOrder", true, "Shop.Order");
		Core.addEntity("Shop.Draft", false, null);
		Core.addEntity("Shop.Customer", true, null);
		Core.addMicroflow("Shop.Print", ORDER, "User");
		Core.addMicroflow("Shop.NoParameter", Map.of(), "User");
		Core.addMicroflow("Shop.TwoParameters", Map.of("a", ORDER.get("Order"), "b", ORDER.get("Order")), "User");
		Core.addMicroflow("Shop.Text", Map.of("s", new Core.DataType(DataTypeEnum.String, false, null)), "User");
		Core.addMicroflow("Shop.List", Map.of("l", new Core.DataType(DataTypeEnum.Object, true, "Shop.Order")), "User");
		// Ids 1 to 5 are readable by the User role only, so bob, who has only Guest, can read none
		// of them. newOrder is the only object marked new.
		order = Core.addObject("Shop.Order", 1, false, "User");
		specialOrder = Core.addObject("Shop.SpecialOrder", 2, false, "User");
		newOrder = Core.addObject("Shop.Order", 3, true, "User");
		draft = Core.addObject("Shop.Draft", 4, false, "User");
		customer = Core.addObject("Shop.Customer", 5, false, "User");
	}

	/**
	 * Logs a named user in through the system context. The session stays among the active sessions
	 * until it is destroyed.
	 */
	static ISession session(String username) throws CoreException {
		return Core.initializeSession(Core.getUser(Core.createSystemContext(), username), null);
	}

	static String generate(ISession session, String urlOverride, String apiKey, String functionKey) throws CoreException {
		StringBuilder document = new StringBuilder();
		// The callback reads the whole stream as UTF-8 and then appends the active session count.
		// A session made for the username during generation therefore shows up as one more than
		// the count before the call.
		Templator.INSTANCE.generateFromTemplate("landscape", "alice", session, "Shop.Print", order, urlOverride, service.getUrl(), apiKey, true,
				service.getPublicKey(), stream -> document.append(new String(stream.readAllBytes(), StandardCharsets.UTF_8))
						.append(Core.getActiveSessions().size()), functionKey);
		return document.toString();
	}

	@Test
	void generatesByUsernameInASessionMadeAndRemovedAgain() throws Exception {
		int sessions = Core.getActiveSessions().size();
		String document = generate(null, "https://orders.example/", "api-key", "function-key");
		assertEquals(sessions, Core.getActiveSessions().size());
		// The count seen inside the callback is one higher, so a session for alice existed during
		// generation, and the check above shows it was removed again.
		assertTrue(document.endsWith("\n" + (sessions + 1)), document);
		for(String line : new String[] { "microflow: Shop.Print", "guid: 1", "options: landscape", "url: https://orders.example\n", "apiKey: api-key" }) {
			assertTrue(document.contains(line), line);
		}
	}

	@Test
	void generatesInAGivenSessionAndKeepsIt() throws Exception {
		ISession session = session("alice");
		String document = generate(session, null, null, "function-key");
		assertTrue(document.contains("sessionId: " + session.getId() + "\nsessionToken: " + session.getCsrfToken()), document);
		assertTrue(document.contains("url: " + Core.getConfiguration().getApplicationRootUrl().replaceAll("/$", "\n")), document);
		// A null API key leaves the apiKey field out of the request altogether.
		assertFalse(document.contains("apiKey"));
		assertTrue(Core.getActiveSessions().contains(session));
		session.destroy();
	}

	@Test
	void mockGenerationSendsNothing() throws Exception {
		int remaining = service.getRemainingRequests();
		ISession session = session("alice");
		Templator.INSTANCE.setMockPDFGeneration(true);
		try {
			// In mock mode the callback gets the text "mock" and no session is added, because one
			// is passed in.
			assertEquals("mock" + Core.getActiveSessions().size(), generate(session, null, null, "function-key"));
		} finally {
			// The flag is reset in finally because Templator.INSTANCE is shared by every test.
			Templator.INSTANCE.setMockPDFGeneration(false);
		}
		// In mock mode nothing reaches the service, so its request counter is unchanged.
		assertEquals(remaining, service.getRemainingRequests());
	}

	@Test
	void serviceErrorsReachTheCaller() throws Exception {
		// The service answers 401 to a function key it does not hold, and the status arrives on
		// the cause of the CoreException.
		CoreException e = assertThrows(CoreException.class, () -> generate(null, null, null, "wrong-key"));
		assertTrue(e.getCause().getMessage().startsWith("GenerateDocument service responded with 401"));
		// Fields encrypted under a fresh key cannot be decrypted by the service, which answers 400
		// with its "Bad request" message.
		String otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		e = assertThrows(CoreException.class, () -> Templator.INSTANCE.generateFromTemplate("", "alice", null, "Shop.Print", order, null,
				service.getUrl(), null, true, otherKey, stream -> {}, "function-key"));
		assertTrue(e.getCause().getMessage().startsWith("GenerateDocument service responded with 400 and message Bad request"));
	}

	@Test
	void validatesParameterAndMicroflow() throws Exception {
		Templator.INSTANCE.validateParameterAndMicroflow(order, "Shop.Print");
		Templator.INSTANCE.validateParameterAndMicroflow(specialOrder, "Shop.Print");
		Templator.INSTANCE.validateParameterAndMicroflow(null, "Shop.NoParameter");
		// Each row is a microflow, an object and a fragment of the expected message. For example,
		// Shop.Print with customer fails because Shop.Customer is neither Shop.Order nor a
		// specialisation of it.
		Object[][] refused = { { "Shop.NoParameter", order, "does not expect one" }, { "Shop.TwoParameters", order, "two or more" },
				{ "Shop.Print", null, "none is provided" }, { "Shop.Print", draft, "not-persistable" }, { "Shop.Print", newOrder, "is new" },
				{ "Shop.Text", order, "type String" }, { "Shop.List", order, "expects a List" }, { "Shop.Print", customer, "entity 'Shop.Customer'" } };
		for(Object[] c : refused) {
			String message = assertThrows(CoreException.class, () -> Templator.INSTANCE.validateParameterAndMicroflow((IMendixObject) c[1], (String) c[0])).getMessage();
			assertTrue(message.contains((String) c[2]), message);
		}
	}

	@Test
	void checksMicroflowAccessCachedOutsideDevelopmentOnly() throws Exception {
		// Outside development, the refusal from the first check of Shop.Archive is kept, so adding
		// Guest afterwards still denies bob. In development, the new roles count at once.
		for(boolean inDevelopment : new boolean[] { true, false }) {
			Core.setInDevelopment(inDevelopment);
			Core.addMicroflow("Shop.Archive", ORDER, "User");
			assertThrows(Exception.class, () -> MicroflowAccessChecker.INSTANCE.checkAccess("Shop.Archive", session("bob")));
			Core.addMicroflow("Shop.Archive", ORDER, "User", "Guest");
			if(inDevelopment) {
				MicroflowAccessChecker.INSTANCE.checkAccess("Shop.Archive", session("bob"));
			} else {
				assertThrows(Exception.class, () -> MicroflowAccessChecker.INSTANCE.checkAccess("Shop.Archive", session("bob")));
			}
		}
	}

	@Test
	void checksObjectAccess() throws Exception {
		// Order 1 is readable by alice's User role but not by bob's Guest role.
		ObjectAccessChecker.INSTANCE.checkAccess("Shop.Order", "1", session("alice"));
		assertThrows(Exception.class, () -> ObjectAccessChecker.INSTANCE.checkAccess("Shop.Order", "1", session("bob")));
	}
}
