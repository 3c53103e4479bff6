// Stands in for the remote accounting server that de.is2.sign.accounting.AccountingTransmissionJob posts usage
// records to ({accounting.url}/usagereport/send, HTTP Basic): keeps the JSON list of JSONSessionInput and answers its size.
package de.is2.stubs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;

public class AccountingServerStub {

	public static final int DEFAULT_PORT = 18081;
	public static final String PATH = "/usagereport/send";

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final String user;
	private final String password;
	private final List<JSONSessionInput> received = Collections.synchronizedList(new ArrayList<JSONSessionInput>());

	private AccountingServerStub(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		// accounting.url may carry a path of its own, so every path ending in PATH is served
		server = StubHttp.serve(port, "/", this::handle);
	}

	public static AccountingServerStub start(int port, String user, String password) throws IOException {
		AccountingServerStub stub = new AccountingServerStub(port, user, password);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	public List<JSONSessionInput> received() {
		synchronized (received) {
			return new ArrayList<JSONSessionInput>(received);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith(PATH)) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 404, "unknown path " + exchange.getRequestURI().getPath());
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 405, "method " + exchange.getRequestMethod() + " not allowed");
			return;
		}
		if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"accounting\"");
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 401, "unauthorized");
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null || !contentType.toLowerCase().startsWith("application/json")) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 415, "content type must be application/json, was " + contentType);
			return;
		}
		List<JSONSessionInput> records;
		try {
			records = mapper.readValue(StubHttp.readAll(exchange.getRequestBody()), new TypeReference<List<JSONSessionInput>>() {
			});
		} catch (JsonProcessingException e) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 400, "body is not a JSON list of session records: " + e.getOriginalMessage());
			return;
		}
		if (records == null) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 400, "body is not a JSON list of session records: null");
			return;
		}
		received.addAll(records);
		System.out.println("[accounting-stub] " + records.size() + " record(s) from user " + user);
		for (JSONSessionInput record : records) {
			System.out.println("[accounting-stub]   " + mapper.writeValueAsString(record));
		}
		// the caller deletes its rows only when the body is exactly the number of records
		StubHttp.answer(exchange, "text/plain; charset=UTF-8", 200, String.valueOf(records.size()));
	}

	private boolean authorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		String credentials;
		try {
			// the caller encodes "user:password" with the platform charset
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), Charset.defaultCharset());
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = credentials.indexOf(':');
		return colon >= 0 && user.equals(credentials.substring(0, colon)) && password.equals(credentials.substring(colon + 1));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String user = args.length > 1 ? args[1] : "local";
		String password = args.length > 2 ? args[2] : "local";
		start(port, user, password);
		System.out.println("[accounting-stub] listening on port " + port + ", path ..." + PATH + ", user " + user);
	}
}
