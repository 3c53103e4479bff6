package de.is2.sign.jobs;

import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.ProfileFromPropertiesInitalizer;

/**
 * Loads the Spring XML that web.xml loads and calls the handlers through the same filters, as a
 * client would: HTTP Basic for the controller API, a browser session (MockHttpSession) for the pages.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration(locations = "classpath:spring/applicationContext.xml", initializers = ProfileFromPropertiesInitalizer.class)
public abstract class JobTestBase {

	protected static final ObjectMapper JSON = new ObjectMapper();
	protected static final ResultMatcher REFUSED = status().is(599);
	/** the signature field of the sample PDF */
	protected static final String FIELD = "Unterschrift_Kunde";

	@Autowired
	protected WebApplicationContext context;

	protected MockMvc mvc;

	/** the browser session of the adviser who opens the signing pages */
	protected MockHttpSession browser;

	@Before
	public void setUpMvc() {
		// the filters of web.xml, in its order
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(filter("balancingFilter"), filter("disableURLFilter"), filter("contentSecurityPolicyFilter"),
						filter("springSecurityFilterChain"))
				.build();
		browser = new MockHttpSession();
	}

	private Filter filter(String name) {
		return context.getBean(name, Filter.class);
	}

	protected static RequestPostProcessor controller() {
		return basic("controller", "CONTROLLER_PASSWORD");
	}

	protected static RequestPostProcessor admin() {
		return basic("admin", "local-admin");
	}

	protected static RequestPostProcessor basic(final String user, final String password) {
		return request -> {
			request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
			return request;
		};
	}

	/** Performs the request asking for JSON and reads the JSON answer. */
	protected Map<?, ?> call(MockHttpServletRequestBuilder request) throws Exception {
		return json(mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
	}

	/** the bean itself behind its proxies, for setting a field in a test */
	protected <T> T target(Class<T> type) {
		return AopTestUtils.getUltimateTargetObject(context.getBean(type));
	}

	protected static Map<?, ?> json(String body) throws Exception {
		return JSON.readValue(body, Map.class);
	}

	/** waits until the condition holds, at most 15 s, for what a job or watcher does in its own thread */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("job gave no result within 15 s");
			}
			Thread.sleep(100);
		}
	}

	protected static byte[] samplePdf() throws Exception {
		return StreamUtils.copyToByteArray(JobTestBase.class.getResourceAsStream("/beispiel_haft.pdf"));
	}

	/** Configures a session with one document "doc1" through the controller API; returns its id. */
	protected String configureSession(String extraJson) throws Exception {
		String body = "{\"foruser\":\"berater1\",\"userFullName\":\"Berta Berater\",\"displayname\":\"Vorgang\","
				+ "\"callbackURL\":\"http://localhost/zurueck?sid=#sessionid#\",\"documents\":[{\"id\":\"doc1\",\"displayname\":\"Antrag\",\"mustbesigned\":true}]"
				+ (extraJson.isEmpty() ? "" : "," + extraJson) + "}";
		String answer = mvc.perform(post("/configure/session").with(controller()).contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		Object sessionid = json(answer).get("sessionid");
		if (sessionid == null) {
			throw new AssertionError("configure failed: " + answer);
		}
		return sessionid.toString();
	}

	/** Uploads the sample PDF as document "doc1" of the session, as the controller does. */
	protected void uploadSamplePdf(String sessionid) throws Exception {
		byte[] pdf = samplePdf();
		String answer = mvc.perform(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "antrag.pdf", "application/pdf", pdf))
				.param("sessionid", sessionid).param("docid", "doc1").param("filename", "antrag.pdf").param("filesize", String.valueOf(pdf.length))
				.with(controller()).accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		if (answer.contains("\"error\":") && !answer.contains("\"error\":0")) {
			throw new AssertionError("upload failed: " + answer);
		}
	}

	/** the browser stores the drawn signature of the sample's signature field with the given pen strokes */
	protected MockHttpServletRequestBuilder storeDocuments(String sid, String bitmap, String signatureData) throws Exception {
		Map<String, Object> field = new HashMap<>();
		field.put("id", FIELD);
		field.put("type", "signature_marker");
		field.put("signatureBitmap", "data:image/png;base64," + bitmap);
		field.put("signatureData", json(signatureData));
		String body = "{\"documents\":[{\"docid\":\"doc1\",\"hasbeenread\":true,\"annotations\":[" + JSON.writeValueAsString(field) + "]}]}";
		return post("/rest/store/documents").param("sessionid", sid).session(browser).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(body);
	}

	/** a drawn signature as Base64 PNG: a sine stroke of the given width up to x = end on a transparent ground */
	protected static String signatureBitmap(int width, int end) throws Exception {
		BufferedImage image = new BufferedImage(300, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setStroke(new BasicStroke(width));
		for (int x = 10; x < end; x++) {
			g.drawLine(x, (int) (40 + 25 * Math.sin(x / 15.0)), x + 1, (int) (40 + 25 * Math.sin((x + 1) / 15.0)));
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
