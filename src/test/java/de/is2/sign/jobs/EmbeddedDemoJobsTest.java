/*
 * Covers three paths: the demo start, the hotspot endpoints and the TAN factory's main. The demo
 * calls back into the application over real HTTP, so a local JDK HttpServer receives those calls
 * and forwards them into MockMvc; the test sets the request's local port to that server's port so
 * the calls reach it. The hotspot calls run against a stub helper service that is started and
 * stopped around them. The TAN lines are captured with a log4j appender attached only while main
 * runs.
 */
package de.is2.sign.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

import com.sun.net.httpserver.HttpServer;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.accessor.TransaktionsnummerFactory;
import de.is2.stubs.HotspotServiceStub;

/** Demo start, WLAN hotspot, TAN samples. */
public class EmbeddedDemoJobsTest extends JobTestBase {

	/**
	 * Stands for the servlet container at the port the demo calls back: normalizes the path as it does and
	 * hands the call (JSON or multipart, with its Basic auth) on to MockMvc.
	 */
	private HttpServer ownPort() throws IOException {
		// Port 0 lets the system pick a free port. Backlog 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// normalize removes dot segments from the path before it is passed on.
				String path = exchange.getRequestURI().normalize().getPath();
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				byte[] content = StreamUtils.copyToByteArray(exchange.getRequestBody());
				// By default the raw body is forwarded with its content type. A multipart body is
				// rebuilt below, because MockMvc takes files and parameters separately.
				MockHttpServletRequestBuilder request = post(path).contentType(type).content(content);
				if (type.startsWith("multipart/")) {
					// JavaMail splits the raw body using the boundary in the Content-Type header.
					MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(content, type));
					MockMultipartHttpServletRequestBuilder upload = fileUpload(path);
					for (int i = 0; i < parts.getCount(); i++) {
						BodyPart part = parts.getBodyPart(i);
						// The field name is the name parameter of the part's Content-Disposition
						// header.
						String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
						byte[] value = StreamUtils.copyToByteArray(part.getInputStream());
						// Parts without a file name become string parameters decoded as UTF-8; the
						// others become uploaded files.
						if (part.getFileName() == null) {
							upload.param(name, new String(value, "UTF-8"));
						} else {
							upload.file(new MockMultipartFile(name, part.getFileName(), part.getContentType(), value));
						}
					}
					request = upload;
				}
				// Authorization and Accept are copied so the application sees the caller's Basic
				// credentials and wanted format.
				MockHttpServletResponse response = mvc.perform(request.header("Authorization", exchange.getRequestHeaders().getFirst("Authorization"))
						.header("Accept", exchange.getRequestHeaders().getFirst("Accept"))).andReturn().getResponse();
				byte[] body = response.getContentAsByteArray();
				exchange.getResponseHeaders().set("Content-Type", response.getContentType());
				exchange.sendResponseHeaders(response.getStatus(), body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure answers 500; a length of -1 sends no body.
				exchange.sendResponseHeaders(500, -1);
			} finally {
				// Closing in finally ends the exchange in every case, so the calling side is never
				// left waiting.
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void demoStartEndsOnTheSigningPageOfANewSessionWithItsPdf() throws Exception {
		HttpServer server = ownPort();
		try {
			// The demo builds its callback address from the request's local port, here set to the
			// forwarding server's port.
			String target = mvc.perform(get("/startdemo").session(browser).with(request -> {
				request.setLocalPort(server.getAddress().getPort());
				return request;
			})).andReturn().getResponse().getRedirectedUrl();
			// The redirect is relative: index?sessionid= followed by the new session's id.
			assertTrue(target, target.startsWith("index?sessionid="));
			String answer = mvc.perform(get("/get/documents/full").param("sessionid", target.substring("index?sessionid=".length())).session(browser)
					.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
			// The new session's first document must be dokument1 and must carry a checksum.
			Map<?, ?> document = (Map<?, ?>) ((List<?>) json(answer).get("documents")).get(0);
			assertEquals("dokument1", document.get("docid"));
			assertTrue(answer, document.get("docchecksum") != null);
			// the callback URL the demo gives its session
			mvc.perform(get("/closeinsignwindow")).andExpect(redirectedUrl("/closeinsignwindow.html"));
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/**
	 * Calls GET /hotspot/ plus the action with JSON accepted, and parses the answer into a map.
	 */
	private Map<?, ?> hotspot(String action, String sessionid) throws Exception {
		return json(mvc.perform(get("/hotspot/" + action).param("sessionid", sessionid).session(browser).accept(MediaType.APPLICATION_JSON))
				.andReturn().getResponse().getContentAsString());
	}

	@Test
	public void hotspotCallsChangeTheHelperServiceAndItsAbsenceIsReported() throws Exception {
		String sessionid = configureSession("");
		// no registry here: the port is the default one
		HotspotServiceStub service = HotspotServiceStub.start(HotspotServiceStub.DEFAULT_PORT);
		try {
			// The stub reports unavailable before setup, idle after setup, and active after start.
			assertEquals("wlan_hosted_network_unavailable", hotspot("allinfos", sessionid).get("status"));
			assertEquals("wlan_hosted_network_idle", hotspot("setup", sessionid).get("status"));
			Map<?, ?> started = hotspot("start", sessionid);
			assertEquals(0, started.get("error"));
			// The stub's own status confirms the start reached it.
			assertEquals("wlan_hosted_network_active", service.status());
			assertTrue(hotspot("allinfos", sessionid).get("password") != null);
		} finally {
			service.stop();
		}
		// With the stub stopped, the call still answers JSON: error 500 and the not-reachable
		// message.
		Map<?, ?> absent = hotspot("stop", sessionid);
		assertEquals(500, absent.get("error"));
		assertEquals("Der Hotspot-Dienst ist nicht erreichbar.", absent.get("message"));
	}

	@Test
	public void mainLogsTenTans() throws Exception {
		StringWriter out = new StringWriter();
		// only this thread's lines: the janitor threads log too
		WriterAppender appender = new WriterAppender(new PatternLayout("%t %m%n"), out);
		// The appender is attached only for the duration of main and removed in finally, so later
		// logging does not write into this writer.
		Log.jlog.addAppender(appender);
		try {
			TransaktionsnummerFactory.main(new String[0]);
		} finally {
			Log.jlog.removeAppender(appender);
		}
		String prefix = Thread.currentThread().getName() + " ";
		// Splits on any line break, keeps only lines prefixed with this thread's name, and strips
		// the prefix, leaving the message.
		List<String> tans = Arrays.stream(out.toString().split("\\R")).filter(line -> line.startsWith(prefix))
				.map(line -> line.substring(prefix.length())).collect(Collectors.toList());
		// main must log exactly ten TANs from this thread.
		assertEquals(10, tans.size());
		for (String tan : tans) {
			// Each TAN is five characters from the listed set of digits and capitals.
			assertTrue(tan, tan.matches("[23456789ABCDEFGHJKLMNPRSTUVWXYZ]{5}"));
		}
	}
}
