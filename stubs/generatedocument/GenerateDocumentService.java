// Stand-in for the remote GenerateDocument service, a renderer that can't be had here: an HTTP server on loopback
// that decrypts the request with its own RSA key and answers with a plain-text document of what it was sent.
package generatedocument;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class GenerateDocumentService {
	private static final String[] ENCRYPTED_FIELDS = { "sessionId", "sessionToken", "microflow", "projectId", "url", "guid", "apiKey" };
	private final String functionKey;
	private final KeyPair keys;
	private final HttpServer server;
	private int remainingRequests;
	private int remainingPages;

	public GenerateDocumentService(String functionKey, int remainingRequests, int remainingPages) throws Exception {
		this.functionKey = functionKey;
		this.remainingRequests = remainingRequests;
		this.remainingPages = remainingPages;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/GenerateDocument";
	}

	public synchronized int getRemainingRequests() {
		return remainingRequests;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			if(!functionKey.equals(exchange.getRequestHeaders().getFirst("x-functions-key"))) {
				status = 401;
				answer = "Invalid function key";
			} else {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				StringBuilder document = new StringBuilder("Document\n");
				for(String field : ENCRYPTED_FIELDS) {
					if(request.has(field)) {
						document.append(field).append(": ").append(decrypt(request.getString(field))).append('\n');
					}
				}
				answer = document.append("options: ").append(request.optString("options")).append('\n').toString();
				exchange.getResponseHeaders().set("templator-remaining-request-count", "" + --remainingRequests);
				exchange.getResponseHeaders().set("templator-remaining-pages-count", "" + --remainingPages);
			}
		} catch(Exception e) {
			status = 400;
			answer = "Bad request: " + e.getMessage();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String decrypt(String base64) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}
}
