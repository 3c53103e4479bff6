/*
 * Drives the signing web application end to end through MockMvc. Each test configures a session,
 * uploads the sample PDF and opens it in the shared browser session. It then signs through the
 * browser or a paired device and checks the resulting PDF, images, notifications and downloads.
 * The helpers at the end build JSON bodies by concatenation or a mapper and run their requests as
 * the browser, expecting HTTP 200, so a wrong status fails inside the helper. Device calls run in
 * a separate MockHttpSession obtained by pairing, and configuration changes are made after the
 * session exists and before signing.
 */
package de.is2.sign.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.NestedServletException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.engine.bipro.TSATimeStamper;
import de.is2.sign.service.model.accessor.SessionAccessor;

/**
 * Signing jobs: the adviser's browser opens the signing page of a session the
 * controller configured, signs, downloads and hands over; a paired device signs and sends photos.
 */
public class SigningJobsTest extends JobTestBase {

	/**
	 * Each page is requested with the browser session that opened the session; help, client error
	 * and offline pages are fetched without a session id. The last request uses a fresh
	 * MockHttpSession to show that knowing the session id alone is refused.
	 */
	@Test
	public void signingPagesShowTheSessionToTheBrowserThatOpenedIt() throws Exception {
		String sid = openedSession();
		mvc.perform(get("/pdfviewer").param("sessionid", sid).session(browser)).andExpect(view().name("index"));
		mvc.perform(get("/embeddedsigpad").param("sessionid", sid).param("docid", "doc1").session(browser)).andExpect(view().name("embedsigfield"));
		mvc.perform(get("/configjs").param("sessionid", sid).session(browser)).andExpect(forwardedUrl("/WEB-INF/views/configjs.jsp"));
		mvc.perform(get("/einstellungen").param("sessionid", sid).session(browser)).andExpect(view().name("einstellungen"));
		mvc.perform(get("/hilfe")).andExpect(view().name("hilfe"));
		mvc.perform(get("/clienterror")).andExpect(view().name("clienterror"));
		mvc.perform(get("/loadforoffline")).andExpect(view().name("index"));
		// the session belongs to the browser that opened it first
		mvc.perform(get("/index").param("sessionid", sid).session(new MockHttpSession())).andExpect(REFUSED);
	}

	@Test
	public void pageImagesAndSignatureBitmap() throws Exception {
		String sid = openedSession();
		BufferedImage page = ImageIO.read(new ByteArrayInputStream(bytes(get("/image/getdocumentpageimage").param("sessionid", sid).param("docid", "doc1").param("page", "0"))));
		// pdfbitmap.resolution and pdfbitmap.resolutionThumb
		assertEquals(1240 + "x" + 1754, page.getWidth() + "x" + page.getHeight());
		// Both the full image (1240 x 1754) and the thumbnail (210 x 297) keep the page's
		// proportion: 1240 / 1754 ≈ 0.707 and 210 / 297 ≈ 0.707, as 595 / 842 ≈ 0.707 for the PDF
		// page.
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(bytes(get("/image/getdocumentthumbnail").param("sessionid", sid).param("docid", "doc1").param("page", "0"))));
		assertEquals(210 + "x" + 297, thumb.getWidth() + "x" + thumb.getHeight());
		// The base64 variants return a data URL as text rather than raw PNG bytes, so only the
		// prefix is checked.
		assertTrue(text(get("/image/getdocumentpageimageb64").param("sessionid", sid).param("docid", "doc1").param("page", "0")).startsWith("data:image/png;base64,"));
		assertTrue(text(get("/image/getdocumentthumbnail64").param("sessionid", sid).param("docid", "doc1").param("page", "0")).startsWith("data:image/png;base64,"));
		// The signature image exists only after a signature was stored for FIELD, hence the
		// browser signs first.
		signInBrowser(sid, signatureBitmap(4, 290));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes(get("/getimage/signature").param("sessionid", sid).param("docid", "doc1").param("signid", FIELD)))));
		// An unknown document id is refused even for the owning browser session.
		mvc.perform(get("/image/getdocumentpageimage").param("sessionid", sid).param("docid", "nodoc").param("page", "0").session(browser)).andExpect(REFUSED);
	}

	@Test
	public void searchFindsTheSignatureWordOfThePdf() throws Exception {
		String sid = openedSession();
		Map<?, ?> found = json(text(post("/pdf/search").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("{\"sessionid\":\"" + sid + "\",\"docid\":\"doc1\"}")));
		Map<?, ?> position = (Map<?, ?>) ((List<?>) found.get("positions")).get(0);
		// "Unterschrift Kunde:" stands at x 235, baseline 720 of the 595 x 842 page
		assertEquals(0, position.get("page"));
		// Positions are fractions of the page: x0 = 235 / 595 ≈ 0.395, and y0 matches measuring
		// from the top, 1 − 720 / 842 ≈ 0.145, which lies within the 0.02 tolerance of 0.14.
		assertEquals(0.395, ((Number) position.get("x0")).doubleValue(), 0.01);
		assertEquals(0.14, ((Number) position.get("y0")).doubleValue(), 0.02);
		// A search in an unknown document fails with 500 rather than a refusal.
		mvc.perform(post("/pdf/search").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("{\"sessionid\":\"" + sid + "\",\"docid\":\"nodoc\"}")).andExpect(status().isInternalServerError());
	}

	@Test
	public void browserSignatureEndsUpSignedInTheDownloadedPdf() throws Exception {
		String sid = openedSession();
		// a scribble of fewer than 500 visible pixels is refused
		mvc.perform(storeDocuments(sid, signatureBitmap(1, 40))).andExpect(status().isInternalServerError());
		// The thicker bitmap passes the pixel check and the JSON answer reports error 0.
		assertEquals(0, json(text(storeDocuments(sid, signatureBitmap(4, 290)))).get("error"));
		// verifySignature checks the stored signature against the signed byte ranges, so any
		// change to the PDF after signing would make verify() false.
		AcroFields fields = new PdfReader(bytes(get("/get/document").param("sessionid", sid).param("docid", "doc1"))).getAcroFields();
		assertTrue(fields.getSignatureNames().contains(FIELD));
		assertTrue(fields.verifySignature(FIELD).verify());
	}

	/** a document with JavaScript is signed without append mode */
	@Test
	public void browserSignatureOnADocumentWithJavaScript() throws Exception {
		// The session is built by hand instead of through openedSession, because the uploaded
		// document must first get a script.
		String sid = configureSession("");
		// close() must run before toByteArray so the stamped copy is complete when it is uploaded.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(samplePdf()), pdf);
		stamper.addJavaScript("app.alert('Antrag');");
		stamper.close();
		// The upload declares the filename and the byte size of the stamped copy, and runs through
		// controller() rather than the browser session.
		mvc.perform(fileUpload("/configure/uploaddocument").file(new MockMultipartFile("file", "antrag.pdf", "application/pdf", pdf.toByteArray()))
				.param("sessionid", sid).param("docid", "doc1").param("filename", "antrag.pdf").param("filesize", String.valueOf(pdf.size()))
				.with(controller())).andExpect(status().isOk());
		// Opening the index in the browser binds the session to it, as openedSession does.
		mvc.perform(get("/index").param("sessionid", sid).session(browser)).andExpect(view().name("index"));
		// pdf.removejavascript off: the script stays in the document
		context.getBean(SessionAccessor.class).getSession(sid).getSignEngineConfig().setRemoveScripts(false);
		// Signing happens after script removal is switched off, so the verified signature covers a
		// document that still holds the script.
		signInBrowser(sid, signatureBitmap(4, 290));
		AcroFields fields = new PdfReader(bytes(get("/get/document").param("sessionid", sid).param("docid", "doc1"))).getAcroFields();
		assertTrue(fields.verifySignature(FIELD).verify());
	}

	@Test
	public void deviceSignatureIsTakenOnlyWithItsChecksum() throws Exception {
		String sid = openedSession();
		// The encrypted field sent to the server is this base64 block, then ":::", then the
		// checksum computed over the block.
		String bio = Base64.getEncoder().encodeToString("biometrische Daten des Geraets".getBytes());
		// An empty encrypted field is answered with the message that no encryption exists, without
		// signing.
		assertEquals("Keine Verschlüsselung vorhanden.", json(text(storeSignature(sid, ""))).get("message"));
		// A checksum over different data does not match the block, so the server answers error 1
		// and queues FEHLER for the pc, which waitForNotify reads.
		Map<?, ?> tampered = json(text(storeSignature(sid, bio + ":::" + checksum("andere Daten"))));
		assertEquals(1, tampered.get("error"));
		assertEquals("FEHLER", notification(waitForNotify(sid, "pc")).get("notificationid"));
		// With the checksum of the block itself the signature is taken and FIELD is returned;
		// repeating the same request meets the filled field and gets the overwrite message.
		assertEquals(FIELD, json(text(storeSignature(sid, bio + ":::" + checksum(bio)))).get("signid"));
		assertEquals("Signatur kann nicht überschrieben werden.", json(text(storeSignature(sid, bio + ":::" + checksum(bio)))).get("message"));
		assertTrue(new PdfReader(bytes(get("/get/document").param("sessionid", sid).param("docid", "doc1"))).getAcroFields().getSignatureNames().contains(FIELD));
	}

	/** A scribble too thin for the field is refused and leaves the field free for the next try */
	@Test
	public void deviceMaySignAgainAfterATooThinScribble() throws Exception {
		String sid = openedSession();
		String bio = Base64.getEncoder().encodeToString("biometrische Daten des Geraets".getBytes());
		// The thin bitmap fails with 500 before the field is filled; the next request with the
		// accepted bitmap succeeds for the same field, so the failed try left no signature behind.
		mvc.perform(storeSignature(sid, bio + ":::" + checksum(bio), signatureBitmap(1, 20)).session(browser)).andExpect(status().isInternalServerError());
		assertEquals(FIELD, json(text(storeSignature(sid, bio + ":::" + checksum(bio)))).get("signid"));
	}

	@Test
	public void signProcessPassesMessagesBetweenPcAndDevice() throws Exception {
		String sid = openedSession();
		// The pc starts without a signature id and is given the first field, Signatur_0.
		assertEquals("Signatur_0", json(text(signProcess(sid, "pc", null))).get("signatureid"));
		// the device gets the field's metadata with the pre-rendered (certified) document's checksum and the server key
		assertEquals("UNTERSCHRIFT_METADATEN_ABGELEGT", json(text(signProcess(sid, "smartphone", FIELD))).get("notificationid"));
		// the paired device polls in its own session with its pairing token
		MockHttpSession device = new MockHttpSession();
		// Pairing follows the start; the device session then polls waitfornotify with its pairing
		// token and user id instead of the browser session.
		Map<?, ?> pairing = pairDevice(sid, device);
		Map<?, ?> metadata = notification(mvc.perform(post("/rest/signprocess/waitfornotify").session(device).contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content("{\"sessionid\":\"" + sid + "\",\"clienttype\":\"smartphone\",\"pairingToken\":\"" + pairing.get("pairingToken")
						+ "\",\"userID\":\"" + pairing.get("userID") + "\"}")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		assertEquals("UNTERSCHRIFT_METADATEN", metadata.get("notificationid"));
		// The notification payload is itself a JSON string, so it is parsed a second time.
		Map<?, ?> signData = json((String) metadata.get("notification"));
		// The public key is PEM text followed by ":::" and a hex string.
		assertTrue(((String) signData.get("publickey")).matches("-----BEGIN PUBLIC KEY-----.*:::[0-9a-f]+"));
		// docchecksum must equal the hash the gethash endpoint reports for doc1.
		assertEquals(signData.get("docchecksum"), json(text(get("/rest/signprocess/gethash").param("sessionid", sid).param("docid", "doc1"))).get("hash"));
		// sendnotify needs no login: the device tells the pc
		String message = "{\"sessionid\":\"" + sid + "\",\"clienttype\":\"smartphone\",\"notification\":{\"clienttype\":\"pc\",\"notificationid\":\"UNTERSCHRIFT_ABBRUCH\",\"notification\":\"abbruch\",\"ready\":true}}";
		// The request carries no session; its nested notification is addressed to the pc, whose
		// next waitForNotify returns it.
		assertEquals(0, json(mvc.perform(post("/rest/signprocess/sendnotify").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(message))
				.andReturn().getResponse().getContentAsString()).get("error"));
		assertEquals("UNTERSCHRIFT_ABBRUCH", notification(waitForNotify(sid, "pc")).get("notificationid"));
	}

	@Test
	public void pairedDeviceSendsAPhotoIntoTheDocument() throws Exception {
		String sid = openedSession();
		MockHttpSession device = new MockHttpSession();
		Map<?, ?> pairing = pairDevice(sid, device);
		// The photo goes as raw bytes decoded from the base64 bitmap, with the pairing token and
		// user id as parameters in the device session.
		String photo = mvc.perform(post("/rest/store/photo").session(device).contentType(MediaType.APPLICATION_OCTET_STREAM).content(png(signatureBitmap(4, 290)))
				.param("sessionid", sid).param("filename", "foto.png").param("uploader", "smartphone")
				.param("pairingToken", (String) pairing.get("pairingToken")).param("user", (String) pairing.get("userID")))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertTrue(photo, photo.contains("erfolgreich"));
		assertEquals("FOTO_ERFOLGREICH", notification(waitForNotify(sid, "pc")).get("notificationid"));
		// After the photo is added the first document is expected to count two pages.
		Map<?, ?> doc = (Map<?, ?>) ((List<?>) json(text(get("/get/documents/full").param("sessionid", sid))).get("documents")).get(0);
		assertEquals(2, doc.get("numberofpages"));
	}

	@Test
	public void unsignedDocumentZipAndEnvelopeDownloads() throws Exception {
		String sid = openedSession();
		// without a signature the document carries the certification signature
		AcroFields fields = new PdfReader(bytes(get("/get/document").param("sessionid", sid).param("docid", "doc1"))).getAcroFields();
		// The only signature present is the certification signature, and it verifies.
		assertEquals(1, fields.getSignatureNames().size());
		assertTrue(fields.verifySignature((String) fields.getSignatureNames().get(0)).verify());
		// The ZIP holds the document as Antrag.pdf; the first four bytes of that entry are checked
		// for the PDF header.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(get("/get/documents/download").param("sessionid", sid))));
		assertEquals("Antrag.pdf", zip.getNextEntry().getName());
		assertEquals("%PDF", new String(org.springframework.util.StreamUtils.copyToByteArray(zip), 0, 4));
		// The uploaded PDF serves as envelope; the answer must carry embedded files in its
		// catalog's names dictionary.
		byte[] envelope = bytes(fileUpload("/get/documents/enveloped").file(new MockMultipartFile("file", "huelle.pdf", "application/pdf", samplePdf())).param("sessionid", sid));
		PdfDictionary names = new PdfReader(envelope).getCatalog().getAsDict(PdfName.NAMES);
		assertNotNull("attachments", names.getAsDict(PdfName.EMBEDDEDFILES));
	}

	@Test
	public void handOverIsRecordedAndReset() throws Exception {
		String sid = openedSession();
		// Type both with fertig true must leave doc1 listed as finished and one hand-over with two
		// types and abschliesen set.
		assertEquals(0, json(text(post("/get/aushaendigen").param("sessionid", sid).param("type", "both").param("fertig", "true")
				.contentType(MediaType.APPLICATION_JSON).content("{}"))).get("error"));
		Map<?, ?> status = json(text(get("/get/status").param("sessionid", sid)));
		assertEquals("[doc1]", status.get("docs_abgeschlossen").toString());
		Map<?, ?> handOver = (Map<?, ?>) ((List<?>) status.get("aushaendigungen")).get(0);
		assertEquals(2, ((List<?>) handOver.get("typen")).size());
		assertEquals(true, handOver.get("abschliesen"));
		// ausgehaendigtOriginal is true after the hand-over and false after resetAusgehaendigt,
		// whose answer body is ignored.
		assertEquals(true, json(text(get("/get/documents/full").param("sessionid", sid))).get("ausgehaendigtOriginal"));
		text(post("/get/resetAusgehaendigt").param("sessionid", sid));
		assertEquals(false, json(text(get("/get/documents/full").param("sessionid", sid))).get("ausgehaendigtOriginal"));
	}

	@Test
	public void customerConfirmsReceiptThroughTheMailLink() throws Exception {
		// The extra configuration sets aushaendigenPflicht; the session is then set up step by
		// step like openedSession.
		String sid = configureSession("\"aushaendigenPflicht\":true");
		uploadSamplePdf(sid);
		mvc.perform(get("/index").param("sessionid", sid).session(browser)).andExpect(status().isOk());
		// configure refuses the confirmation duty in this version; the session is set up as an older one had it
		context.getBean(SessionAccessor.class).getSession(sid).getSessionConfigMutable().setAushaendigenBestaetigungspflicht(true);
		// GreenMail runs a local SMTP server to receive the mail; stop() in finally keeps it from
		// outliving a failed send.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		String token = null;
		try {
			text(post("/mail/send").param("sessionid", sid).contentType(MediaType.APPLICATION_JSON)
					.content("{\"recipient\":\"kunde@example.test\",\"subject\":\"Unterlagen\",\"text\":\"Hallo\",\"datei\":true,\"sendMustberead\":false,\"sendFertig\":false}"));
			// Each received mail's text parts are searched for the confirmation link; a mail
			// without one leaves token unchanged, so the last token found wins.
			for (MimeMessage mail : smtp.getReceivedMessages()) {
				Matcher link = Pattern.compile("bestaetigen\\?token=([A-Za-z0-9_-]+)").matcher(mailText(mail.getContent()));
				token = link.find() ? link.group(1) : token;
			}
		} finally {
			smtp.stop();
		}
		assertNotNull("link in the mail", token);
		// days later the session is only in the database
		context.getBean(SessionAccessor.class).saveSession(sid);
		context.getBean(SessionAccessor.class).removeFromSessionStore(sid);
		// The confirmation view is followed by a check that the stored date reads as yyyy-MM-dd
		// HH:mm:ss.
		mvc.perform(get("/aushaendigung/bestaetigen").param("token", token)).andExpect(view().name("aushaendigungbestaetigt"));
		Map<?, ?> result = (Map<?, ?>) json(text(get("/aushaendigung/getBestaetigungsdatum").param("sessionid", sid))).get("result");
		assertTrue(result.get("bestaetigungsdatum").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// the controller has no exception handler: the container answers an unknown link with its error page
		try {
			// The controller's exception reaches MockMvc wrapped in NestedServletException; its
			// cause carries the text about an expired or invalid link.
			mvc.perform(get("/aushaendigung/bestaetigen").param("token", "unbekannt"));
			fail("unknown token taken");
		} catch (NestedServletException e) {
			assertTrue(e.getCause().getMessage().contains("abgelaufen oder ungültig"));
		}
	}

	/** with time stamping on (embedded server), the browser signature carries a time stamp over its own digest */
	@Test
	public void browserSignatureIsTimeStamped() throws Exception {
		// The stamper from target has its private flags set by reflection, and init() runs only
		// after both are set so it sees them.
		TSATimeStamper stamper = target(TSATimeStamper.class);
		try {
			ReflectionTestUtils.setField(stamper, "tsaEnabled", true);
			ReflectionTestUtils.setField(stamper, "tsaEmbedded", true);
			stamper.init();
			String sid = openedSession();
			// the session took timestamping.tsa.enabled when it was made
			context.getBean(SessionAccessor.class).getSession(sid).getSignEngineConfig().setTsaEnabled(true);
			signInBrowser(sid, signatureBitmap(4, 290));
			// getTimeStampDate is non-null only when a time stamp token is embedded, and
			// verifyTimestampImprint compares that token's imprint with the signature's digest.
			PdfPKCS7 signature = new PdfReader(bytes(get("/get/document").param("sessionid", sid).param("docid", "doc1"))).getAcroFields().verifySignature(FIELD);
			assertTrue(signature.verify());
			assertNotNull(signature.getTimeStampDate());
			assertTrue(signature.verifyTimestampImprint());
		} finally {
			// Both flags are switched off even when an assertion fails, so they do not stay on for
			// later tests sharing the context.
			ReflectionTestUtils.setField(stamper, "tsaEnabled", false);
			ReflectionTestUtils.setField(stamper, "tsaEmbedded", false);
		}
	}

	// ---------- the browser and the device ----------

	/** a configured session with the sample PDF, opened in the adviser's browser */
	private String openedSession() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		// This request binds the session to the browser; later requests from any other session are
		// refused.
		mvc.perform(get("/index").param("sessionid", sid).session(browser)).andExpect(view().name("index"));
		return sid;
	}

	/** pairs a device in its own session with a code the browser asked for; returns the pairing with token and userID */
	private Map<?, ?> pairDevice(String sid, MockHttpSession device) throws Exception {
		// The code is requested through text(), so in the browser session; pairmobile then runs in
		// the device session with that code and a fixed device id and display name.
		String code = (String) json(text(post("/rest/mobilepairing/requestcode").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("{\"sessionid\":\"" + sid + "\",\"clienttype\":\"smartphone\"}"))).get("code");
		return json(mvc.perform(post("/rest/mobilepairing/pairmobile").session(device).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("{\"pairingCode\":\"" + code + "\",\"deviceID\":\"geraet-1\",\"deviceDisplayName\":\"Telefon\"}")).andReturn().getResponse().getContentAsString());
	}

	/** a request of the browser, answered with 200 */
	private byte[] bytes(MockHttpServletRequestBuilder request) throws Exception {
		// Every helper request passes here, so it always runs in the browser session and fails the
		// test on any status other than 200.
		return mvc.perform(request.session(browser)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
	}

	private String text(MockHttpServletRequestBuilder request) throws Exception {
		// Asks for JSON and decodes the body as UTF-8, so umlauts in messages such as the
		// overwrite text compare correctly.
		return new String(bytes(request.accept(MediaType.APPLICATION_JSON)), "UTF-8");
	}

	private void signInBrowser(String sid, String bitmap) throws Exception {
		// Asserts error 0, so callers use it only with bitmaps the server accepts.
		assertEquals(0, json(text(storeDocuments(sid, bitmap))).get("error"));
	}

	private MockHttpServletRequestBuilder storeDocuments(String sid, String bitmap) throws Exception {
		// One pen stroke and client platform Test serve as the drawn data for every browser
		// signature.
		return storeDocuments(sid, bitmap, "{\"lines\":[{\"lx\":10,\"ly\":40,\"mx\":20,\"my\":50,\"t\":1}],\"clientplatform\":\"Test\"}");
	}

	private MockHttpServletRequestBuilder storeSignature(String sid, String encrypted) throws Exception {
		// Uses the accepted bitmap, so only the encrypted block varies between calls.
		return storeSignature(sid, encrypted, signatureBitmap(4, 290));
	}

	/** as a device sends it: the bitmap and the pen strokes beside the encrypted block */
	private MockHttpServletRequestBuilder storeSignature(String sid, String encrypted, String bitmap) throws Exception {
		// The map is serialised by the JSON mapper; signaturedata is parsed first so it is sent as
		// a nested object, not a quoted string.
		Map<String, Object> body = new HashMap<>();
		body.put("sessionid", sid);
		body.put("clienttype", "pc");
		body.put("docid", "doc1");
		body.put("signatureid", FIELD);
		body.put("signatureBitmap", bitmap);
		body.put("signaturedata", json("{\"lines\":[{\"lx\":10,\"ly\":40,\"mx\":20,\"my\":50,\"t\":1}]}"));
		body.put("signatureDataEncrypted", encrypted);
		return post("/rest/store/signature").contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
	}

	private MockHttpServletRequestBuilder signProcess(String sid, String clienttype, String signatureid) throws Exception {
		// A null signatureid leaves the key out of the body entirely rather than sending null.
		String body = "{\"sessionid\":\"" + sid + "\",\"docid\":\"doc1\",\"clienttype\":\"" + clienttype + "\""
				+ (signatureid == null ? "" : ",\"signatureid\":\"" + signatureid + "\"") + "}";
		return post("/rest/signprocess/start").contentType(MediaType.APPLICATION_JSON).content(body);
	}

	private String waitForNotify(String sid, String clienttype) throws Exception {
		// Runs in the browser session through text() and reads what is queued for the given client
		// type of this session.
		return text(post("/rest/signprocess/waitfornotify").contentType(MediaType.APPLICATION_JSON).content("{\"sessionid\":\"" + sid + "\",\"clienttype\":\"" + clienttype + "\"}"));
	}

	private static Map<?, ?> notification(String answer) throws Exception {
		// Returns the notification object of a wait answer; callers read notificationid or a
		// nested JSON string from it.
		return (Map<?, ?>) json(answer).get("notification");
	}

	/** the device's checksum of a biometric block: SHA-256 hex, RSA-encrypted for the server's key */
	private static String checksum(String block) throws Exception {
		// The public key comes from the first alias of the bundled JKS; sha256Hex gives 64 hex
		// characters, whose bytes are encrypted with PKCS#1 v1.5 padding and hex-encoded, doubling
		// the cipher output length.
		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(SigningJobsTest.class.getResourceAsStream("/insign-certificate-for-biometricdata-checksum.jks"), "<KEYSTORE_PASSWORD_BIOMETRICDATA>".toCharArray());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keystore.getCertificate(keystore.aliases().nextElement()).getPublicKey());
		return Hex.encodeHexString(cipher.doFinal(DigestUtils.sha256Hex(block).getBytes()));
	}

	/** the text parts of a mail, decoded */
	private static String mailText(Object content) throws Exception {
		// Recurses into nested multiparts and appends parts in order; anything neither Multipart
		// nor String, such as an attachment stream, adds an empty string.
		if (content instanceof Multipart) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < ((Multipart) content).getCount(); i++) {
				text.append(mailText(((Multipart) content).getBodyPart(i).getContent()));
			}
			return text.toString();
		}
		return content instanceof String ? (String) content : "";
	}

	private static byte[] png(String base64) {
		// signatureBitmap yields base64 text while the photo endpoint takes raw octets, so it is
		// decoded here.
		return Base64.getDecoder().decode(base64);
	}
}
