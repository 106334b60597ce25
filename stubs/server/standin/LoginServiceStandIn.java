/*
 * Stand-in for the login service (a sign-in service this machine can't reach). A small HTTP server on
 * 127.0.0.1, reached by the app through the JVM's http.proxyHost/http.proxyPort, so it answers the service's
 * absolute URLs. Given a data file of accounts, one per line: user <TAB> MD5 of the password <TAB> camera list,
 * httpLogin.html?user=..&psw=.. answers a known user with the right password "#70 " and the account's list,
 * anything else "0".
 *
 * Run: java -cp target/test-classes standin.LoginServiceStandIn <port> <accounts file>
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class LoginServiceStandIn {
	private final HttpServer server;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();

	public LoginServiceStandIn(int port, Path accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (fields.length == 3)
				accounts.put(fields[0], new String[] { fields[1], fields[2] });
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/httpLogin.html", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			exchange.getRequestBody().readAllBytes();
			String[] account = accounts.get(query.get("user"));
			String answer = account != null && account[0].equals(query.get("psw")) ? "#70 " + account[1] : "0";
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	public static void main(String[] args) throws Exception {
		LoginServiceStandIn service = new LoginServiceStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("login service stand-in on 127.0.0.1:" + service.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// points the JVM's HTTP proxy setting at this stand-in
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port());
	}

	public void close() {
		server.stop(0);
	}
}
