/*
 * Drives the session endpoints end to end through MockMvc and the filter chain built in the base
 * class. The controller configures sessions and uploads documents over HTTP Basic, while the
 * adviser's browser session reads status, stores annotations, finishes, resets and persists them.
 * Most tests get a session id from configure, upload the sample PDF, then issue requests through
 * asBrowser or asController, which both ask for JSON and parse the answer into a map. A session
 * belongs to the first browser session that calls it, so a fresh MockHttpSession plays the
 * outsider. Persistence tests drop a session from the in-memory store through SessionAccessor, so
 * that later calls depend on what was saved.
 */
package de.is2.sign.jobs;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.RadioCheckField;

import de.is2.sign.service.model.accessor.SessionAccessor;

/**
 * The session jobs: the controller configures by HTTP Basic, the
 * adviser's browser (which owns a session from its first call) reads, finishes and stores it.
 */
public class SessionJobsTest extends JobTestBase {


	/** configureSession for a user of its own (the later "foruser" wins over the base's) */
	private String configure(String user, String extraJson) throws Exception {
		// The user's foruser entry is placed first in the extra JSON, which the base appends after
		// its own foruser and documents. For example, configure("x", "\"documents\":[]") sends the
		// extra "\"foruser\":\"x\",\"documents\":[]", so both keys follow the defaults; the owner
		// and document checks in the tests show these later entries take effect.
		return configureSession("\"foruser\":\"" + user + "\"" + (extraJson.isEmpty() ? "" : "," + extraJson));
	}

	/**
	 * Sends the request with the test's shared browser session, so the server sees the same
	 * adviser on every call within one test; setUpMvc creates a new one before each test.
	 */
	private Map<?, ?> asBrowser(MockHttpServletRequestBuilder request) throws Exception {
		// call adds the JSON accept header and parses the answer body as a map.
		return call(request.session(browser));
	}

	/**
	 * Authenticates with the controller's Basic credentials instead of a browser session.
	 */
	private Map<?, ?> asController(MockHttpServletRequestBuilder request) throws Exception {
		return call(request.with(controller()));
	}

	/**
	 * Reads the document list of the full documents view through the browser; the result is null
	 * if the answer has no "documents" key.
	 */
	private List<?> documents(String sessionid) throws Exception {
		return (List<?>) asBrowser(get("/get/documents/full").param("sessionid", sessionid)).get("documents");
	}

	/**
	 * Takes the first document of that list; List.get throws on an empty list.
	 */
	private Map<?, ?> doc1(String sessionid) throws Exception {
		return (Map<?, ?>) documents(sessionid).get(0);
	}

	/**
	 * Before any upload, checkstatus reports the step "upload". After the upload, the browser can
	 * read the full document view, which carries the userFullName from the base's configure body.
	 */
	@Test
	public void configuredSessionWaitsForUpload() throws Exception {
		String sessionid = configure("configure-user", "");
		Map<?, ?> status = asController(get("/get/checkstatus").param("sessionid", sessionid));
		// documents are configured and upload.enabled: the session waits for them
		assertEquals("upload", status.get("processStep"));
		// sessionowner returns the foruser of this helper, not the base's default, as described
		// for configure.
		assertEquals("configure-user", asController(get("/get/sessionowner").param("sessionid", sessionid)).get("userID"));
		uploadSamplePdf(sessionid);
		assertEquals("Berta Berater", asBrowser(get("/get/documents/full").param("sessionid", sessionid)).get("fullName"));
	}

	@Test
	public void configureRefusesBadInput() throws Exception {
		// %s is filled by String.format with the contents of the documents array, so each request
		// below varies only the documents.
		String body = "{\"foruser\":\"configure-user\",\"displayname\":\"V\",\"documents\":[%s]}";
		// A document without displayname still answers 200, with error 1 and a message naming the
		// JSON path of the missing property.
		Map<?, ?> noName = json(mvc.perform(post("/configure/session").with(controller()).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content(String.format(body, "{\"id\":\"a\"}"))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		// Jackson reads JSON integers as Integer, so comparing with the int literal 1 works
		// through autoboxing.
		assertEquals(1, noName.get("error"));
		assertTrue(noName.get("message").toString().contains("documents[0].displayname"));

		// Two documents share the id "a"; this is refused with HTTP 500 and a German message
		// naming the duplicate id.
		mvc.perform(post("/configure/session").with(controller()).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content(String.format(body, "{\"id\":\"a\",\"displayname\":\"A\"},{\"id\":\"a\",\"displayname\":\"B\"}")))
				.andExpect(status().isInternalServerError()).andExpect(content().string(containsString("Die Dokument-ID a ist mehrfach vergeben.")));

		// only the controller configures sessions
		mvc.perform(post("/configure/session").with(admin()).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content(String.format(body, "{\"id\":\"a\",\"displayname\":\"A\"}"))).andExpect(REFUSED);
	}

	/**
	 * Configures five documents, a to e, and uploads each through a different route and content
	 * type. The session stays in "upload" until the last one arrives, then turns "configured".
	 */
	@Test
	public void uploadDocuments() throws Exception {
		// This documents key comes after the base's doc1 entry and replaces it, as the count of
		// five (not six) below confirms.
		String sessionid = configure("upload-user", "\"documents\":[{\"id\":\"a\",\"displayname\":\"A\"},{\"id\":\"b\",\"displayname\":\"B\"},"
				+ "{\"id\":\"c\",\"displayname\":\"C\"},{\"id\":\"d\",\"displayname\":\"D\"},{\"id\":\"e\",\"displayname\":\"E\"}]");
		// The same sample bytes serve for every document, so each has the sample's page count.
		byte[] pdf = samplePdf();
		// multipart, answered as text/html by the controller
		mvc.perform(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "a.pdf", "application/pdf", pdf)).param("sessionid", sessionid)
				.param("docid", "a").param("filename", "a.pdf").with(controller()).accept(MediaType.TEXT_HTML))
				.andExpect(status().isOk()).andExpect(content().string("{\"success\":\"Dokument erfolgreich hochgeladen.\", \"docid\":\"a\"}"));
		// the browser: octet-stream as JSON and as text, and the multipart of old IEs
		assertEquals("b", asBrowser(post("/configure/uploaddocument").contentType(MediaType.APPLICATION_OCTET_STREAM).content(pdf)
				.param("sessionid", sessionid).param("docid", "b").param("filename", "b.pdf").param("filesize", String.valueOf(pdf.length))).get("docid"));
		// Octet-stream from the browser with a text/html accept: the success string has no docid,
		// unlike the controller's multipart answer above.
		mvc.perform(post("/configure/uploaddocument").contentType(MediaType.APPLICATION_OCTET_STREAM).content(pdf).param("sessionid", sessionid)
				.param("docid", "c").param("filename", "c.pdf").param("filesize", String.valueOf(pdf.length)).session(browser).accept(MediaType.TEXT_HTML))
				.andExpect(content().string("{\"success\":\"Dokument erfolgreich hochgeladen.\"}"));
		// The separate uploaddocumentie endpoint takes multipart from the browser; only the docid
		// in its answer is checked.
		mvc.perform(fileUpload("/configure/uploaddocumentie").file(new MockMultipartFile("file", "d.pdf", "application/pdf", pdf)).param("sessionid", sessionid)
				.param("docid", "d").param("filename", "d.pdf").session(browser).accept(MediaType.TEXT_HTML))
				.andExpect(content().string(containsString("\"docid\":\"d\"")));
		// Four of the five documents are uploaded, so the session still waits.
		assertEquals("upload", asBrowser(get("/get/checkstatus").param("sessionid", sessionid)).get("processStep"));
		// The last upload sends no accept header, so only the status is checked.
		mvc.perform(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "e.pdf", "application/pdf", pdf)).param("sessionid", sessionid)
				.param("docid", "e").param("filename", "e.pdf").with(controller())).andExpect(status().isOk());
		// every configured document is there: the session is configured
		assertEquals("configured", asBrowser(get("/get/checkstatus").param("sessionid", sessionid)).get("processStep"));
		// Five entries, because the extra documents key replaced the base's single doc1.
		assertEquals(5, documents(sessionid).size());
		// doc1 here is the first listed document, "a"; the sample PDF has one page.
		assertEquals(1, doc1(sessionid).get("numberofpages"));
	}

	/**
	 * With an empty documents list, the browser uploads a ZIP without a docid, and each PDF inside
	 * becomes a document of its own.
	 */
	@Test
	public void uploadZipOfTwoPdfs() throws Exception {
		String sessionid = configure("upload-user", "\"documents\":[]");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// try-with-resources closes the ZipOutputStream before the bytes are read; closing writes
		// the archive's central directory, without which the ZIP would be incomplete.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] { "eins.pdf", "zwei.pdf" }) {
				out.putNextEntry(new ZipEntry(name));
				// The sample is read again for each entry, giving two identical one-page PDFs.
				out.write(samplePdf());
			}
		}
		// zip.size() is read after the stream is closed, so it equals the length of the full
		// archive sent as filesize.
		assertEquals(0, asBrowser(post("/configure/uploaddocument").contentType(MediaType.APPLICATION_OCTET_STREAM).content(zip.toByteArray())
				.param("sessionid", sessionid).param("filename", "beide.zip").param("filesize", String.valueOf(zip.size()))).get("error"));
		List<?> documents = documents(sessionid);
		assertEquals(2, documents.size());
		for (Object document : documents) {
			// Each document taken from the archive keeps the one page of its entry.
			assertEquals(1, ((Map<?, ?>) document).get("numberofpages"));
			// the uploaded file's name, then the display name
			assertTrue(((Map<?, ?>) document).get("docname").toString().matches("(eins|zwei)\\.pdf:(eins|zwei)"));
		}
	}

	/**
	 * Puts a Unicode text into the TU entry of the sample's signature field, then checks that the
	 * status reports it unchanged as the field's role after upload.
	 */
	@Test
	public void uploadReadsTheFieldRoleAsUnicodeText() throws Exception {
		PdfReader reader = new PdfReader(samplePdf());
		// getValue(0) is the first widget dictionary of the field; TEXT_UNICODE makes iText write
		// the string as Unicode rather than PDFDocEncoding, so the non-Latin-1 letter survives.
		reader.getAcroFields().getFieldItem("Unterschrift_Kunde").getValue(0).put(PdfName.TU, new PdfString("Kundin Dvořák", PdfObject.TEXT_UNICODE));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// Closing a stamper with no further changes writes the edited reader's document into pdf.
		new PdfStamper(reader, pdf).close();
		String sessionid = configure("upload-user", "");
		assertEquals(0, asController(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "antrag.pdf", "application/pdf", pdf.toByteArray()))
				.param("sessionid", sessionid).param("docid", "doc1").param("filename", "antrag.pdf")).get("error"));
		// The first entry of signaturFieldsStatusList is the field whose role is compared.
		Map<?, ?> field = (Map<?, ?>) ((List<?>) asBrowser(post("/get/status").param("sessionid", sessionid)).get("signaturFieldsStatusList")).get(0);
		assertEquals("Kundin Dvořák", field.get("role"));
	}

	/**
	 * Each bad upload gets a JSON answer whose message starts with a fixed German text: an
	 * unconfigured docid, an unsupported file type, an unknown session, and an unconfigured docid
	 * from the browser.
	 */
	@Test
	public void uploadRefusesBadInput() throws Exception {
		String sessionid = configure("upload-user", "");
		byte[] pdf = samplePdf();
		// a controller names a docid of the configure call
		Map<?, ?> unconfigured = asController(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "x.pdf", "application/pdf", pdf))
				.param("sessionid", sessionid).param("docid", "x").param("filename", "x.pdf"));
		// A controller naming a docid that is not configured gets error 500 in the JSON body.
		assertEquals(500, unconfigured.get("error"));
		assertTrue(unconfigured.get("message").toString().startsWith("Eine gültige docid"));
		// A text/plain file is refused by type, even with a valid docid.
		Map<?, ?> text = asController(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "x.txt", "text/plain", "text".getBytes()))
				.param("sessionid", sessionid).param("docid", "doc1").param("filename", "x.txt"));
		assertTrue(text.get("message").toString().startsWith("Dieser Dateityp wird nicht unterstützt."));
		// An unknown session id is refused before the document is looked at.
		Map<?, ?> nosession = asController(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "x.pdf", "application/pdf", pdf))
				.param("sessionid", "unknown").param("docid", "doc1").param("filename", "x.pdf"));
		assertTrue(nosession.get("message").toString().startsWith("Der Vorgang wurde nicht gefunden"));
		// the browser may leave out the docid, but one it names must be configured
		Map<?, ?> missing = asBrowser(post("/configure/uploaddocument").contentType(MediaType.APPLICATION_OCTET_STREAM).content(pdf)
				.param("sessionid", sessionid).param("docid", "x").param("filename", "x.pdf").param("filesize", String.valueOf(pdf.length)));
		// replaceAll cuts everything from " (code" on, so only the message text before that suffix
		// is compared.
		assertEquals("Zum Dokument x gibt es keine Konfiguration im Vorgang.", missing.get("message").toString().replaceAll(" \\(code .*", ""));
	}

	/**
	 * The summary is empty until one is uploaded; afterwards the same HTML comes back byte for
	 * byte.
	 */
	@Test
	public void summary() throws Exception {
		String sessionid = configure("summary-user", "");
		// Before any summary is uploaded, the endpoint answers 200 with an empty body.
		mvc.perform(get("/get/summary").param("sessionid", sessionid).session(browser)).andExpect(status().isOk()).andExpect(content().string(""));
		String html = "<html><body><h1>Übersicht</h1></body></html>";
		mvc.perform(fileUpload("/configure/uploadsummary").file(new MockMultipartFile("file", "s.html", "text/html", html.getBytes("UTF-8")))
				.param("sessionid", sessionid).session(browser)).andExpect(status().isOk());
		mvc.perform(get("/get/summary").param("sessionid", sessionid).session(browser)).andExpect(content().bytes(html.getBytes()));
	}

	/**
	 * Reads the session in the ways the signing pages do and checks that the answers agree, then
	 * changes display data and mTAN settings and sees them in later answers.
	 */
	@Test
	public void sessionDataAndStatus() throws Exception {
		String sessionid = configure("status-user", "");
		uploadSamplePdf(sessionid);
		Map<?, ?> full = asBrowser(get("/get/documents/full").param("sessionid", sessionid));
		Map<?, ?> status = asBrowser(post("/get/status").param("sessionid", sessionid));
		// The first field status of the unsigned upload belongs to doc1 and is not signed.
		Map<?, ?> field = (Map<?, ?>) ((List<?>) status.get("signaturFieldsStatusList")).get(0);
		assertEquals("doc1", field.get("documentID"));
		assertEquals(false, field.get("signed"));
		// The transaction number from vorgangsnummer must equal the tan in the full documents
		// view.
		assertEquals(full.get("tan"), asBrowser(post("/get/vorgangsnummer").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON)).get("transaktionsnummer"));
		assertEquals(0, asBrowser(post("/get/session/summary").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON)).get("error"));
		// Of the ids "doc1,x", only the configured doc1 comes back; the unknown x adds no entry.
		assertEquals(1, ((List<?>) asBrowser(get("/get/documents/by/ids").param("sessionid", sessionid).param("ids", "doc1,x")).get("documents")).size());
		// Jackson reads a JSON number with a fraction as Double, so the boxed 100.0 equals it; an
		// integer 100 in the answer would be an Integer and fail.
		assertEquals(100.0, asBrowser(post("/get/documentprogress").contentType(MediaType.APPLICATION_JSON)
				.content("{\"sessionid\":\"" + sessionid + "\",\"docid\":\"doc1\"}")).get("progressprecent"));
		// pdffields answers with text rather than JSON, so it is read as a string.
		String fields = mvc.perform(get("/pdffields").param("sessionid", sessionid).param("docid", "doc1").session(browser))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertTrue(fields.contains("name : 'Unterschrift_Kunde'"));
		// split with limit -1 keeps trailing empty parts, so the part counts equal the brace
		// counts plus one; e.g. "a{b}" gives 2 and 2. Equal counts mean as many opening as closing
		// braces.
		assertEquals(fields.split("\\{", -1).length, fields.split("\\}", -1).length);

		// setDisplay changes displayname and displaycustomer, and the full view then shows the new
		// customer.
		asBrowser(put("/get/setDisplay").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON).content("{\"displayname\":\"Neu\",\"displaycustomer\":\"Kunde K\"}"));
		assertEquals("Kunde K", asBrowser(get("/get/documents/full").param("sessionid", sessionid)).get("displaycustomer"));
		// Two config properties are set one after another; configjs then puts mtan true into its
		// model.
		assertEquals(0, asBrowser(post("/configure/updateSessionConfigProperty").param("sessionid", sessionid).param("propertyName", "mtanRecipient")
				.param("propertyValue", "0170 1234567").contentType(MediaType.APPLICATION_JSON)).get("error"));
		assertEquals(0, asBrowser(post("/configure/updateSessionConfigProperty").param("sessionid", sessionid).param("propertyName", "mtanEnabled")
				.param("propertyValue", "true").contentType(MediaType.APPLICATION_JSON)).get("error"));
		mvc.perform(get("/configjs").param("sessionid", sessionid).session(browser)).andExpect(model().attribute("mtan", true));
	}

	/** The status names what is left: a signature field added without "required" is optional, a required checkbox is unfilled until ticked */
	@Test
	public void documentStatusWithAnAddedFieldAndARequiredCheckbox() throws Exception {
		// Adds a required checkbox named Zustimmung to the sample, in a 20 by 20 point box on the
		// first page.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(samplePdf()), pdf);
		// The rectangle runs from (50,50) to (70,70); "Ja" is the name of the box's on state.
		RadioCheckField box = new RadioCheckField(stamper.getWriter(), new Rectangle(50, 50, 70, 70), "Zustimmung", "Ja");
		// BaseField.REQUIRED sets the field's required flag, which makes the checkbox count as
		// required in the status.
		box.setOptions(BaseField.REQUIRED);
		// iText numbers pages from 1, so this is the sample's only page.
		stamper.addAnnotation(box.getCheckField(), 1);
		stamper.close();
		// doc1 is configured without mustbesigned, and with an extra signature field Zusatz at
		// page 0 that has no "required" setting.
		String sessionid = configure("status-user", "\"documents\":[{\"id\":\"doc1\",\"displayname\":\"Antrag\",\"signatures\":[{\"id\":\"Zusatz\","
				+ "\"position\":{\"page\":0,\"x0\":10,\"y0\":10,\"w\":100,\"h\":40}}]}]");
		assertEquals(0, asController(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "antrag.pdf", "application/pdf", pdf.toByteArray()))
				.param("sessionid", sessionid).param("docid", "doc1").param("filename", "antrag.pdf")).get("error"));
		// Stores the checkbox first as "false", then as "true"; hasrequired must be true while it
		// is unticked and false once ticked.
		for (boolean ticked : new boolean[] { false, true }) {
			asBrowser(post("/rest/store/documents").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON)
					.content("{\"documents\":[{\"docid\":\"doc1\",\"annotations\":[{\"id\":\"Zustimmung\",\"type\":\"checkbox\",\"text\":\"" + ticked + "\"}]}]}"));
			assertEquals(!ticked, doc1(sessionid).get("hasrequired"));
		}
	}

	/**
	 * Only the browser session that called first may read the session; other sessions, unknown
	 * documents and unknown ids are refused.
	 */
	@Test
	public void sessionDataRefusesOthers() throws Exception {
		String sessionid = configure("status-user", "");
		uploadSamplePdf(sessionid);
		// This first browser call makes the test's browser the session's owner.
		asBrowser(get("/get/status").param("sessionid", sessionid));
		// the session belongs to the browser that came first
		MockHttpSession other = new MockHttpSession();
		// A second browser session is refused with 599.
		mvc.perform(get("/get/status").param("sessionid", sessionid).session(other).accept(MediaType.APPLICATION_JSON)).andExpect(REFUSED);
		// For an unknown docid, pdffields answers with a plain-text error message instead of field
		// data.
		mvc.perform(get("/pdffields").param("sessionid", sessionid).param("docid", "x").session(browser))
				.andExpect(content().string("Cannot read Fileinputstream. Session or Document may be null."));
		// An unknown session id is also refused with 599, and the body carries the not-found
		// message.
		mvc.perform(get("/get/status").param("sessionid", "unknown").session(browser).accept(MediaType.APPLICATION_JSON)).andExpect(REFUSED)
				.andExpect(content().string(containsString("Der Vorgang wurde nicht gefunden")));
	}

	/**
	 * Walks through the ending steps in order: summary page, close, failure redirect, fertig, then
	 * beenden. Each step shows in checkstatus.
	 */
	@Test
	public void finishSession() throws Exception {
		String sessionid = configure("finish-user", "\"callbackURLForAbschliessen\":\"http://localhost/fertig\"");
		uploadSamplePdf(sessionid);
		mvc.perform(get("/zusammenfassung").param("sessionid", sessionid).session(browser)).andExpect(view().name("index"))
				.andExpect(model().attribute("processStep", "zusammenfassung"));
		// closesession replaces #sessionid# in the callbackURL with the real id and sets the step
		// "close".
		mvc.perform(get("/configure/closesession").param("sessionid", sessionid).session(browser))
				.andExpect(redirectedUrl("http://localhost/zurueck?sid=" + sessionid));
		assertEquals("close", asBrowser(get("/get/checkstatus").param("sessionid", sessionid)).get("processStep"));
		// failureredirect returns the callbackURL with the placeholder left as configured.
		mvc.perform(get("/configure/failureredirect").param("sessionid", sessionid).session(browser))
				.andExpect(redirectedUrl("http://localhost/zurueck?sid=#sessionid#"));
		// fertig redirects the same way and sets the step "abbrechen".
		mvc.perform(get("/configure/fertig").param("sessionid", sessionid).session(browser)).andExpect(redirectedUrl("http://localhost/zurueck?sid=#sessionid#"));
		assertEquals("abbrechen", asBrowser(get("/get/checkstatus").param("sessionid", sessionid)).get("processStep"));
		// beenden redirects to callbackURLForAbschliessen and marks the session completed.
		mvc.perform(get("/configure/beenden").param("sessionid", sessionid).session(browser)).andExpect(redirectedUrl("http://localhost/fertig"));
		Map<?, ?> status = asBrowser(get("/get/checkstatus").param("sessionid", sessionid));
		assertEquals("beenden", status.get("processStep"));
		assertEquals(true, status.get("completed"));
	}

	/**
	 * maybedeletedbyuser allows the browser to delete doc1 at the end of this test.
	 */
	@Test
	public void resetSession() throws Exception {
		String sessionid = configure("reset-user", "\"documents\":[{\"id\":\"doc1\",\"displayname\":\"Antrag\",\"maybedeletedbyuser\":true}]");
		uploadSamplePdf(sessionid);
		// Storing with hasbeenread true marks doc1 as read before the restart.
		asBrowser(post("/rest/store/documents").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON)
				.content("{\"documents\":[{\"docid\":\"doc1\",\"hasbeenread\":true,\"annotations\":[]}]}"));
		assertEquals(true, doc1(sessionid).get("hasbeenread"));
		// restartsession redirects to the index page with the same id and clears the read flag.
		mvc.perform(get("/configure/restartsession").param("sessionid", sessionid).session(browser)).andExpect(redirectedUrl("/index?sessionid=" + sessionid));
		assertEquals(false, doc1(sessionid).get("hasbeenread"));
		assertEquals(0, asBrowser(post("/configure/resetsignatures").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON)).get("error"));
		// Only the status of deletesession is checked; the calls after it still answer for the
		// session.
		mvc.perform(get("/configure/deletesession").param("sessionid", sessionid).session(browser)).andExpect(status().isOk());
		// Deleting doc1 succeeds here only because it was configured as deletable by the user.
		assertEquals(0, asBrowser(post("/configure/deletedocument").param("sessionid", sessionid).param("docid", "doc1")).get("error"));
		assertTrue(documents(sessionid).isEmpty());
	}

	/**
	 * Without maybedeletedbyuser, deletedocument answers 599 and leaves the document in place.
	 */
	@Test
	public void deleteDocumentOnlyIfAllowed() throws Exception {
		String sessionid = configure("reset-user", "");
		uploadSamplePdf(sessionid);
		Map<?, ?> refused = asBrowser(post("/configure/deletedocument").param("sessionid", sessionid).param("docid", "doc1"));
		assertEquals(599, refused.get("error"));
		assertTrue(refused.get("message").toString().startsWith("Das Dokument kann nicht gelöscht werden."));
		assertEquals(1, documents(sessionid).size());
	}

	/** The Vorgangsverwaltung of the adviser: a session without documents, opened by the browser. */
	private String openVorgangsverwaltung(String user) throws Exception {
		// An empty documents list makes /load show the Vorgangsverwaltung view for this user.
		String vv = configure(user, "\"documents\":[]");
		mvc.perform(get("/load").param("sessionid", vv).session(browser)).andExpect(view().name("index"))
				.andExpect(model().attribute("isVorgangsverwaltung", true));
		return vv;
	}

	/**
	 * Collects the display names of the sessions the Vorgangsverwaltung lists, in the order given.
	 */
	private List<String> sessionNames(String vv) throws Exception {
		List<?> sessions = (List<?>) asBrowser(get("/get/sessions").param("sessionid", vv)).get("sessions");
		List<String> names = new ArrayList<String>();
		for (Object s : sessions) {
			names.add((String) ((Map<?, ?>) s).get("displayname"));
		}
		return names;
	}

	/**
	 * A saved session can be listed, checked, loaded and saved again after it has left the
	 * in-memory store.
	 */
	@Test
	public void savedSessionSurvivesRestart() throws Exception {
		String sessionid = configure("store-user", "");
		uploadSamplePdf(sessionid);
		// The controller saves first; the browser saves again after the display change, and the
		// second save is merged into the stored session.
		assertEquals(0, asController(put("/persistence/save").param("sessionid", sessionid)).get("error"));
		// saved again after a change (the stored session is merged)
		asBrowser(put("/get/setDisplay").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON).content("{\"displayname\":\"Gespeichert\",\"displaycustomer\":\"Kunde K\"}"));
		assertEquals(0, asBrowser(put("/persistence/save").param("sessionid", sessionid)).get("error"));
		// a restart leaves only what is in the database
		context.getBean(SessionAccessor.class).removeFromSessionStore(sessionid);

		// The Vorgangsverwaltung of the same user lists the stored session under its new display
		// name.
		String vv = openVorgangsverwaltung("store-user");
		assertTrue(sessionNames(vv).contains("Gespeichert"));
		// the status of a stored session comes from the database, authorized by the Vorgangsverwaltung
		assertEquals("configured", asBrowser(get("/get/checkstatus").param("sessionid", sessionid).param("idVorgangsverwaltung", vv)).get("processStep"));
		// persistence/load redirects to the index page of the loaded session id.
		mvc.perform(get("/persistence/load").param("sessionid", vv).param("sessionidtoload", sessionid).session(browser))
				.andExpect(redirectedUrl("/index?sessionid=" + sessionid));
		Map<?, ?> loaded = asBrowser(get("/get/documents/full").param("sessionid", sessionid));
		assertEquals("Gespeichert", loaded.get("displayname"));
		assertEquals("Kunde K", loaded.get("displaycustomer"));
		// The stored document's displayname comes back as "Antrag.pdf", not as the "Antrag" given
		// at configure.
		assertEquals("Antrag.pdf", ((Map<?, ?>) ((List<?>) loaded.get("documents")).get(0)).get("displayname"));
		// savesession with an empty JSON body answers error 0.
		assertEquals(0, asBrowser(post("/savesession").param("sessionid", sessionid).contentType(MediaType.APPLICATION_JSON).content("{}")).get("error"));
	}

	/**
	 * Deleting through persistence is reversible until deletemarked or purge. Delete and deleteall
	 * only hide sessions, and recoverdeleted brings them back; deletemarked and purge remove them
	 * for good.
	 */
	@Test
	public void deleteAndRecoverSessions() throws Exception {
		String first = configure("recover-user", "\"displayname\":\"Erster\"");
		// Two saved sessions of the same user, told apart by their display names.
		String second = configure("recover-user", "\"displayname\":\"Zweiter\"");
		for (String id : new String[] { first, second }) {
			uploadSamplePdf(id);
			asController(put("/persistence/save").param("sessionid", id));
		}
		// The Vorgangsverwaltung's own display name is the base default "Vorgang", the only name
		// left at the end.
		String vv = openVorgangsverwaltung("recover-user");
		// loading again with new delivery settings
		assertEquals(0, asBrowser(post("/persistence/loadsession").param("sessionid", vv).param("sessionidtoload", first).contentType(MediaType.APPLICATION_JSON)
				.content("{\"emailEmpfaenger\":\"kunde@example.org\"}")).get("error"));
		// The mail recipient given to loadsession is what the mail data of the loaded session
		// reports.
		assertEquals("kunde@example.org", asBrowser(get("/mail/get/data").param("sessionid", first).contentType(MediaType.APPLICATION_JSON)).get("recipient"));
		asBrowser(post("/persistence/delete").param("sessionid", vv).param("sessionidtodelete", first));
		assertFalse(sessionNames(vv).contains("Erster"));
		asBrowser(post("/persistence/recoverdeleted").param("sessionid", vv));
		assertTrue(sessionNames(vv).contains("Erster"));
		// deleteall hides every listed session, which recoverdeleted restores.
		asBrowser(post("/persistence/deleteall").param("sessionid", vv));
		assertTrue(sessionNames(vv).isEmpty());
		asBrowser(post("/persistence/recoverdeleted").param("sessionid", vv));
		asBrowser(post("/persistence/delete").param("sessionid", vv).param("sessionidtodelete", first));
		// deletemarked removes the session marked by the delete before it, so the next
		// recoverdeleted cannot bring it back and sessionowner reports error 1.
		asBrowser(post("/persistence/deletemarked").param("sessionid", vv));
		asBrowser(post("/persistence/recoverdeleted").param("sessionid", vv));
		assertEquals(1, asController(get("/get/sessionowner").param("sessionid", first)).get("error"));
		// purge removes the second session directly, with no delete marking before it.
		asBrowser(post("/persistence/purge").param("sessionid", vv).param("sessionidtodelete", second));
		assertEquals(1, asController(get("/get/sessionowner").param("sessionid", second)).get("error"));
		assertEquals(Arrays.asList("Vorgang"), sessionNames(vv));
	}

	/**
	 * A user's Vorgangsverwaltung cannot load another user's stored session, and /load refuses a
	 * session configured with the Vorgangsverwaltung switched off.
	 */
	@Test
	public void persistenceRefusesOthers() throws Exception {
		String foreign = configure("foreign-user", "");
		uploadSamplePdf(foreign);
		asController(put("/persistence/save").param("sessionid", foreign));
		context.getBean(SessionAccessor.class).removeFromSessionStore(foreign);
		String vv = openVorgangsverwaltung("overview-user");
		Map<?, ?> denied = asBrowser(post("/persistence/loadsession").param("sessionid", vv).param("sessionidtoload", foreign));
		// The refusal comes as JSON with error 599, and the trace holds the message key of the
		// denial.
		assertEquals(599, denied.get("error"));
		assertEquals("error.access.denied", denied.get("trace"));
		// a session whose Vorgangsverwaltung is switched off
		String off = configure("overview-user", "\"documents\":[],\"vorgangsVerwaltungEnabled\":false");
		// An empty session with vorgangsVerwaltungEnabled false is refused by /load with 599,
		// instead of showing the overview.
		mvc.perform(get("/load").param("sessionid", off).session(browser)).andExpect(REFUSED);
	}

	/**
	 * Controller-only calls: list a user's sessions, read blob data, read the version and
	 * properties, change owner in memory and in the database, then delete the user.
	 */
	@Test
	public void controllerHousekeeping() throws Exception {
		// blobData is passed in Base64 in the configure body, and the blobdata endpoint answers
		// with the text asserted below.
		String sessionid = configure("owner-user", "\"blobData\":\"SGFsbG8gV2VsdA==\"");
		uploadSamplePdf(sessionid);
		// The user's only session is the one just configured.
		List<?> sessions = (List<?>) asController(get("/get/usersessions").param("user", "owner-user")).get("sessions");
		assertEquals(sessionid, ((Map<?, ?>) sessions.get(0)).get("sessionid"));
		mvc.perform(get("/get/blobdata").param("sessionid", sessionid).with(controller())).andExpect(content().string("Hallo Welt"));
		// The answer must equal the project.version system property of the test JVM.
		mvc.perform(get("/configure/get/version").with(controller())).andExpect(content().string(System.getProperty("project.version")));
		assertEquals(0, asController(post("/configure/getproperties").contentType(MediaType.APPLICATION_JSON)).get("error"));

		// The new owner is given in mixed case; sessionowner reports it in lower case.
		asController(post("/configure/changeOwner").contentType(MediaType.APPLICATION_JSON).content("{\"sessionid\":\"" + sessionid + "\",\"newowner\":\"New-Owner-User\"}"));
		assertEquals("new-owner-user", asController(get("/get/sessionowner").param("sessionid", sessionid)).get("userID"));
		// a stored session changes its owner in the database
		asController(put("/persistence/save").param("sessionid", sessionid));
		// After saving and leaving the store, changeOwner must act on the stored session, as the
		// following owner check shows.
		context.getBean(SessionAccessor.class).removeFromSessionStore(sessionid);
		asController(post("/configure/changeOwner").contentType(MediaType.APPLICATION_JSON).content("{\"sessionid\":\"" + sessionid + "\",\"newowner\":\"owner-user\"}"));
		assertEquals("owner-user", asController(get("/get/sessionowner").param("sessionid", sessionid)).get("userID"));

		mvc.perform(get("/configure/cleanupdb").with(controller())).andExpect(status().isOk());
		// the id as the configure call spelled it
		mvc.perform(get("/configure/deleteuser").param("user", "Owner-User").with(controller())).andExpect(status().isOk());
		// After deleteuser, the session is unknown (error 1) and the user lists no sessions.
		assertEquals(1, asController(get("/get/sessionowner").param("sessionid", sessionid)).get("error"));
		assertTrue(((List<?>) asController(get("/get/usersessions").param("user", "owner-user")).get("sessions")).isEmpty());
	}

	@Test
	public void housekeepingRefusesBadInput() throws Exception {
		// An unknown id answers error 1 in JSON, not an HTTP error.
		Map<?, ?> unknown = asController(get("/get/sessionowner").param("sessionid", "unknown"));
		assertEquals(1, unknown.get("error"));
		// changeOwner for an unknown session also answers error 1.
		assertEquals(1, asController(post("/configure/changeOwner").contentType(MediaType.APPLICATION_JSON)
				.content("{\"sessionid\":\"unknown\",\"newowner\":\"owner-user\"}")).get("error"));
		// the controller API is not for admins or browsers
		mvc.perform(get("/get/usersessions").param("user", "owner-user").with(admin())).andExpect(REFUSED);
		// A configured session exists, yet the browser session is refused its blob data with 599.
		String sessionid = configure("owner-user", "");
		mvc.perform(get("/get/blobdata").param("sessionid", sessionid).session(browser)).andExpect(REFUSED);
	}
}
