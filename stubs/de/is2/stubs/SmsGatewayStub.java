// Stands in for the HTTP SMS gateway that de.is2.sign.sms.HttpGatewayConnector sends to (settings sms.gateway.*):
// takes id/pw/sender/dest/body as GET query or urlencoded POST form, keeps the message and answers "OK <number>".
package de.is2.stubs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGatewayStub {

	public static final int DEFAULT_PORT = 18080;
	public static final String PATH = "/sms-sink";

	private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset=\"?([^\";]+)");
	private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9][0-9 /()-]*");

	/** One received SMS. */
	public static class Sms {
		private final String recipient;
		private final String sender;
		private final String text;

		Sms(String recipient, String sender, String text) {
			this.recipient = recipient;
			this.sender = sender;
			this.text = text;
		}

		public String getRecipient() {
			return recipient;
		}

		public String getSender() {
			return sender;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return "SMS from " + sender + " to " + recipient + ": " + text;
		}
	}

	private final HttpServer server;
	private final String accountId;
	private final String accountPw;
	private final List<Sms> received = Collections.synchronizedList(new ArrayList<Sms>());

	private SmsGatewayStub(int port, String accountId, String accountPw) throws IOException {
		this.accountId = accountId;
		this.accountPw = accountPw;
		server = StubHttp.serve(port, PATH, this::handle);
	}

	public static SmsGatewayStub start(int port) throws IOException {
		return start(port, "local", "local");
	}

	public static SmsGatewayStub start(int port, String accountId, String accountPw) throws IOException {
		SmsGatewayStub stub = new SmsGatewayStub(port, accountId, accountPw);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	public List<Sms> received() {
		synchronized (received) {
			return new ArrayList<Sms>(received);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		if (!"GET".equals(method) && !"POST".equals(method)) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 405, "ERROR method " + method + " not allowed");
			return;
		}
		if (!PATH.equals(exchange.getRequestURI().getPath())) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 404, "ERROR unknown path " + exchange.getRequestURI().getPath());
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		// form data without charset parameter is UTF-8 (sms.gateway.encoding)
		String charset = "UTF-8";
		if (contentType != null) {
			Matcher m = CHARSET.matcher(contentType);
			if (m.find()) {
				charset = m.group(1).trim();
			}
		}
		Map<String, String> params = new HashMap<String, String>();
		try {
			Charset.forName(charset);
			// the URL template may carry parameters as well, so the query is read for POST too
			parse(exchange.getRequestURI().getRawQuery(), charset, false, params);
			if ("POST".equals(method)) {
				if (contentType == null || !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
					StubHttp.answer(exchange, "text/plain; charset=UTF-8", 415, "ERROR content type must be application/x-www-form-urlencoded, was " + contentType);
					return;
				}
				parse(new String(StubHttp.readAll(exchange.getRequestBody()), charset), charset, true, params);
			}
		} catch (IllegalArgumentException e) {
			// bad percent escape or unknown charset
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 400, "ERROR malformed request: " + e.getMessage());
			return;
		}
		for (String name : new String[] { "id", "pw", "dest", "body" }) {
			if (params.get(name) == null || params.get(name).isEmpty()) {
				StubHttp.answer(exchange, "text/plain; charset=UTF-8", 400, "ERROR missing parameter " + name);
				return;
			}
		}
		if (!accountId.equals(params.get("id")) || !accountPw.equals(params.get("pw"))) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 401, "ERROR unknown account or wrong password");
			return;
		}
		// the caller splits recipient lists at ',' or ';' and keeps the blanks around each number
		String dest = params.get("dest").trim();
		if (!PHONE_NUMBER.matcher(dest).matches()) {
			StubHttp.answer(exchange, "text/plain; charset=UTF-8", 400, "ERROR invalid recipient " + dest);
			return;
		}
		Sms sms = new Sms(dest, params.get("sender"), params.get("body"));
		int number;
		synchronized (received) {
			received.add(sms);
			number = received.size();
		}
		System.out.println("[sms-gateway-stub] #" + number + " " + sms);
		// no line break: the caller matches the whole body against sms.gateway.response.ok.regex
		StubHttp.answer(exchange, "text/plain; charset=UTF-8", 200, "OK " + number);
	}

	/** form: the body is form encoded (URLEncoder, '+' for a blank); the query is percent-encoded only (UriComponents, '+' stays '+'). */
	private static void parse(String encoded, String charset, boolean form, Map<String, String> params) throws UnsupportedEncodingException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		if (!form) {
			encoded = encoded.replace("+", "%2B");
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
			params.put(name, value);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String id = args.length > 1 ? args[1] : "local";
		String pw = args.length > 2 ? args[2] : "local";
		start(port, id, pw);
		System.out.println("[sms-gateway-stub] listening on port " + port + " path " + PATH);
	}
}
