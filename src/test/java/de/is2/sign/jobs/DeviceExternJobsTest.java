/*
 * Drives mobile pairing and remote signing through MockMvc, giving each party its own
 * MockHttpSession: the adviser's browser, a phone, and each customer, so that pairing state and
 * logins are kept apart as with real clients. Mails are read from the test SMTP server and SMS
 * from the gateway stub; counts taken before an action let the tests look only at messages sent
 * after it. Features that are off by default are switched on through ReflectionTestUtils and reset
 * in finally. Small helpers build JSON posts, pair a device, check a token, pair a customer phone,
 * log a customer in through the form, collect mails for a recipient and paint a signature image.
 */
package de.is2.sign.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.lowagie.text.pdf.PdfReader;

import de.is2.sign.extern.InSignExternService;
import de.is2.sign.service.model.accessor.TemporaryMobileStore;
import de.is2.sign.sms.SmsLockedService;
import de.is2.stubs.SmsGatewayStub;

/**
 * Paired devices and remote signing: pairing of smartphones with a code, the controller sends a
 * session out to a customer (link and password by mail or SMS), the customer logs in with token and
 * password, signs and finishes.
 */
public class DeviceExternJobsTest extends MailAndSmsTestBase {

	/** The adviser's page asks for a code, the phone's signing app pairs with it, is listed, and is unpaired again. */
	@Test
	public void phonePairsWithCodeIsListedAndUnpaired() throws Exception {
		// A fresh session whose adviser asks for pairing codes from the browser session.
		String sid = configureSession("");
		// Clienttype smartphone asks for an adviser's phone; customer phones use smartphonekunde,
		// as in customerPhone.
		String code = (String) call(jsonPost("/rest/mobilepairing/requestcode", "{\"sessionid\":\"" + sid + "\",\"clienttype\":\"smartphone\"}").session(browser)).get("code");
		// A separate session standing for the phone's own cookie session, apart from the adviser's
		// browser.
		MockHttpSession phone = new MockHttpSession();
		// The signing app page takes the code from the link and hands it on as model attribute.
		mvc.perform(get("/signapp").param("code", code).session(phone)).andExpect(view().name("signapp")).andExpect(model().attribute("code", code));
		// An adviser's code is answered with "berater"; customerPhone expects "kunde" for a
		// customer code.
		assertEquals("berater", call(jsonPost("/rest/mobilepairing/whoispairingmobile", "{\"pairingCode\":\"" + code + "\"}").session(phone)).get("message"));

		// Pairing answers with the adviser's user id and a token the phone keeps for later calls.
		Map<?, ?> paired = pair(phone, code, "telefon-1");
		assertEquals("berater1", paired.get("userID"));
		String token = (String) paired.get("pairingToken");
		// Error 0 means the token is valid for this user.
		assertEquals(0, checkToken(token, "berater1").get("error"));
		// After pairing, the browser no longer needs to pair this client type.
		assertEquals(false, call(jsonPost("/rest/mobilepairing/needspairing", "{\"sessionid\":\"" + sid + "\",\"clienttype\":\"smartphone\"}").session(browser)).get("needsPairing"));
		assertTrue(call(get("/rest/mobilepairing/getpairedmobiles").param("sessionid", sid).session(browser)).toString().contains("deviceID=telefon-1"));
		// the code is used up, a wrong one is refused
		assertEquals("Der Pairing-Code ist abgelaufen. Bitte fordern Sie einen neuen Code an.", pair(new MockHttpSession(), code, "telefon-2").get("message"));

		// Unpairing all devices makes the saved token fail with the reconnect message.
		assertEquals(0, call(get("/rest/mobilepairing/unpairall").param("sessionid", sid).session(browser)).get("error"));
		assertEquals("Das Gerät ist nicht mehr verbunden. Bitte verbinden Sie es erneut.", checkToken(token, "berater1").get("message"));
		// Only renders the pairing window view; no session is needed.
		mvc.perform(get("/rest/mobilepairing/openupadpairingwindow").param("url", "http://localhost/upad")).andExpect(view().name("upadpairingwindow"));
	}

	/** The phone follows the mailed app-less link and signs the field the adviser asks for, with the checksum as the page makes it. */
	@Test
	public void applosLinkLetsThePhoneSignWhatTheAdviserRequests() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		// Opening the index page first in the adviser's browser session, before the app-less send.
		mvc.perform(get("/index").param("sessionid", sid).session(browser)).andExpect(view().name("index"));
		// The code goes out by mail, and the mail must carry the link with exactly this code.
		String code = (String) call(jsonPost("/applos/send?sessionid=" + sid, "{\"recipient\":\"handy@example.org\",\"clienttype\":\"smartphone\"}").session(browser)).get("code");
		assertTrue(mailsTo("handy@example.org", 0).get(0).contains("/signapp?code=" + code));

		// the page's requests, in its browser session
		MockHttpSession phone = new MockHttpSession();
		// The page model holds the messages JSON and the checksum key used further down.
		Map<String, Object> page = mvc.perform(get("/signapp").param("code", code).session(phone)).andExpect(model().attribute("code", code))
				.andReturn().getModelAndView().getModel();
		// Messages arrive as a JSON string, so they are parsed before the key is looked up.
		assertTrue(json((String) page.get("messages")).containsKey("pairing.error.repair"));
		// A code other than the issued one gets the expiry message.
		assertEquals("Der Pairing-Code ist abgelaufen. Bitte fordern Sie einen neuen Code an.",
				call(jsonPost("/rest/mobilepairing/whoispairingmobile", "{\"pairingCode\":\"LC000000\"}").session(phone)).get("message"));
		// The same body is used for the check and for pairing, so both see the app-less flag.
		String pairing = "{\"pairingCode\":\"" + code + "\",\"deviceID\":\"browser-1\",\"isApplos\":true}";
		assertEquals("berater", call(jsonPost("/rest/mobilepairing/whoispairingmobile", pairing).session(phone)).get("message"));
		Map<?, ?> paired = call(jsonPost("/rest/mobilepairing/pairmobile", pairing).session(phone));
		// The device map is reused for each registerclient call, so later calls are made as the
		// same paired client.
		Map<String, Object> device = new HashMap<>();
		device.put("clienttype", "smartphone");
		device.put("userID", paired.get("userID"));
		device.put("pairingToken", paired.get("pairingToken"));
		Map<?, ?> registered = call(jsonPost("/rest/signprocess/registerclient", JSON.writeValueAsString(device)).session(phone));
		// The first registration only reports that a session exists and gives the phone's session
		// id, added to the map for the calls that follow.
		assertEquals("SESSION_VORHANDEN", ((Map<?, ?>) registered.get("notification")).get("notificationid"));
		device.put("sessionid", registered.get("sessionid"));

		// The adviser asks for the customer field in doc1 from the browser session; the phone's
		// next registerclient receives that request.
		call(jsonPost("/rest/signprocess/start", "{\"sessionid\":\"" + sid + "\",\"docid\":\"doc1\",\"clienttype\":\"smartphone\",\"signatureid\":\"Unterschrift_Kunde\"}").session(browser));
		Map<?, ?> request = (Map<?, ?>) call(jsonPost("/rest/signprocess/registerclient", JSON.writeValueAsString(device)).session(phone)).get("notification");
		assertEquals("UNTERSCHRIFT_METADATEN", request.get("notificationid"));
		// The notification body is itself a JSON string carrying docid and signatureid.
		Map<?, ?> meta = json((String) request.get("notification"));

		// data block in Base64, its SHA-256 hex encrypted with RSA PKCS#1 v1.5 for the page's key
		String block = Base64.getEncoder().encodeToString("{\"lines\":[{\"lx\":10,\"ly\":40,\"mx\":20,\"my\":50,\"t\":1}]}".getBytes());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The PEM armor lines are cut out by the regex, and the MIME decoder skips the line breaks
		// left in the Base64 body.
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getMimeDecoder().decode(((String) page.get("checksumKey")).replaceAll("-----[A-Z ]+-----", "")))));
		Map<String, Object> signature = new HashMap<>();
		signature.put("sessionid", device.get("sessionid"));
		signature.put("clienttype", "smartphone");
		signature.put("docid", meta.get("docid"));
		signature.put("signatureid", meta.get("signatureid"));
		signature.put("signatureBitmap", "data:image/png;base64," + scribble());
		// Sent as the Base64 block, three colons and the hex of the RSA ciphertext; the digest is
		// taken of the Base64 text, not of the raw JSON.
		signature.put("signatureDataEncrypted", block + ":::" + Hex.encodeHexString(rsa.doFinal(DigestUtils.sha256Hex(block).getBytes())));
		signature.put("pairingToken", device.get("pairingToken"));
		signature.put("user", device.get("userID"));
		// The store answers with the id of the field it signed.
		assertEquals("Unterschrift_Kunde", call(jsonPost("/rest/store/signature", JSON.writeValueAsString(signature)).session(phone)).get("signid"));
		// Fetched by the controller, the PDF must list the field among its signatures.
		byte[] pdf = mvc.perform(get("/get/document").param("sessionid", sid).param("docid", "doc1").with(controller())).andReturn().getResponse().getContentAsByteArray();
		assertTrue(new PdfReader(pdf).getAcroFields().getSignatureNames().contains("Unterschrift_Kunde"));
	}

	/** A customer's phone is paired for this session only: unpaired from the pc, or once its time is up, its token counts no more. */
	@Test
	public void customerPhoneTokenEndsWithUnpairingAndExpiry() throws Exception {
		String sid = configureSession("");
		// customerPhone pairs a first phone and returns its token.
		String first = customerPhone(sid, "kundentelefon-1");
		// The browser lists the paired customer device by its display name.
		assertTrue(call(jsonPost("/rest/mobilepairing/getpaireddevice", "{\"sessionid\":\"" + sid + "\",\"clienttype\":\"smartphonekunde\"}").session(browser))
				.toString().contains("deviceName=kundentelefon-1"));
		// Unpairing is done without a browser session, only with token, user and session id.
		call(jsonPost("/rest/mobilepairing/unpair", "{\"pairingToken\":\"" + first + "\",\"userID\":\"Kunde\",\"sessionid\":\"" + sid + "\"}"));
		// Error 1 means the token no longer counts.
		assertEquals(1, checkToken(first, "Kunde").get("error"));

		String second = customerPhone(sid, "kundentelefon-2");
		assertEquals(0, checkToken(second, "Kunde").get("error"));
		// Valid until one millisecond ago, so the token has just expired.
		context.getBean(TemporaryMobileStore.class).getMobileForToken(second).setValidUntil(System.currentTimeMillis() - 1);
		assertEquals(1, checkToken(second, "Kunde").get("error"));
	}

	/** The controller sends the session out, the customer gets link and password by mail; status, new data, and back again. */
	@Test
	public void controllerSendsSessionOutAndTakesItBack() throws Exception {
		// The adviser's mail address is part of the session configuration.
		String sid = configureSession("\"userEmail\":\"berater@example.org\"");
		uploadSamplePdf(sid);
		// Counted first so that only mails sent by this begin call are looked at.
		int mails = smtp.getReceivedMessages().length;
		// The recipient is given in mixed case; mailsTo compares ignoring case, so the lower-case
		// search still finds both mails.
		Map<?, ?> begun = call(jsonPost("/extern/begin?sessionid=" + sid, "{\"recipient\":\"Kunde@Example.org\",\"subject\":\"Bitte unterschreiben\",\"text\":\"Hallo\"}").with(controller()));
		String token = (String) begun.get("token");
		List<String> texts = mailsTo("kunde@example.org", mails);
		// Two mails: the first carries the password, the second the link with the token.
		assertEquals(2, texts.size());
		assertTrue(texts.get(0).contains((String) begun.get("password")));
		assertTrue(texts.get(1).contains("/extern/bearbeitung?token=" + token));

		// Not yet completed while the customer has done nothing.
		assertEquals(false, call(get("/extern/status").param("sessionid", sid).param("token", token).with(controller())).get("sucessfullyCompleted"));
		// An unknown token is answered with a message, not with the status.
		assertEquals("Keinen User gefunden", call(get("/extern/status").param("sessionid", sid).param("token", "unbekannt").with(controller())).get("message"));
		// Changing the recipient gives a new password, used for the login below.
		Map<?, ?> updated = call(jsonPost("/extern/updateUser?sessionid=" + sid + "&token=" + token, "{\"recipient\":\"neu@example.org\",\"sendEmails\":true}").with(controller()));
		assertEquals("neu@example.org", updated.get("externUser"));

		// Aborting sends one notice to the new recipient, counted over all mails.
		assertEquals(0, call(jsonPost("/extern/abort?sessionid=" + sid + "&oldsessionid=" + sid, "{}").with(controller())).get("error"));
		assertEquals(1, mailsTo("neu@example.org", 0).size());
		// the customer can no longer work on it
		MockHttpSession customer = login(token, "neu@example.org", (String) updated.get("password"));
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(customer)).andExpect(REFUSED);
	}

	/** The customer opens the link, logs in with the mailed password, signs and hands the session back. */
	@Test
	public void customerLogsInSignsAndFinishes() throws Exception {
		String sid = configureSession("\"userEmail\":\"berater@example.org\"");
		uploadSamplePdf(sid);
		Map<?, ?> begun = call(jsonPost("/extern/begin?sessionid=" + sid, "{\"recipient\":\"kunde2@example.org\"}").with(controller()));
		String token = (String) begun.get("token");
		MockHttpSession customer = new MockHttpSession();
		// Without a login the link redirects to the login page.
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(customer)).andExpect(redirectedUrl("http://localhost/anmelden"));
		mvc.perform(get("/anmelden").session(customer)).andExpect(view().name("loginkunde"));
		// A wrong password leads to the failure page.
		mvc.perform(post("/login").param("username", "kunde2@example.org").param("password", "falsch").session(customer)).andExpect(redirectedUrl("/anmeldenfailed"));

		customer = login(token, "kunde2@example.org", (String) begun.get("password"));
		// After login the link opens the index view for the adviser's session.
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(customer)).andExpect(view().name("index")).andExpect(model().attribute("sessionid", sid));
		// Marks doc1 as read and fills the customer field with a bitmap and one stroke of
		// signature data.
		String signed = "{\"documents\":[{\"docid\":\"doc1\",\"hasbeenread\":true,\"annotations\":[{\"id\":\"Unterschrift_Kunde\",\"type\":\"signature_marker\","
				+ "\"signatureBitmap\":\"data:image/png;base64," + scribble() + "\",\"signatureData\":{\"lines\":[{\"lx\":10,\"ly\":40,\"mx\":20,\"my\":50,\"t\":1}]}}]}]}";
		assertEquals(0, call(jsonPost("/rest/store/documents?sessionid=" + sid, signed).session(customer)).get("error"));
		// The summary page shows the extern summary to the customer.
		mvc.perform(get("/extern/summary").param("sessionid", sid).session(customer)).andExpect(model().attribute("showExternSummary", true));

		// Counted first, so the finish mail is the first new mail to the customer.
		int mails = smtp.getReceivedMessages().length;
		// Finishing without documents returns to the index view marked as finished.
		mvc.perform(post("/extern/bearbeitung/fertig").param("sessionid", sid).param("withDocuments", "false").param("clientInfo", "{}").session(customer))
				.andExpect(view().name("index")).andExpect(model().attribute("externBearbeitungFinished", true));
		assertTrue(mailsTo("kunde2@example.org", mails).get(0).contains("abgeschlossen"));
		// handed back: the adviser's controller gets the document signed by the customer
		byte[] pdf = mvc.perform(get("/get/document").param("sessionid", sid).param("docid", "doc1").with(controller())).andReturn().getResponse().getContentAsByteArray();
		assertTrue(new PdfReader(pdf).getAcroFields().getSignatureNames().contains("Unterschrift_Kunde"));
	}

	/** The logged-in customer is kept to his own session: no adviser's list, and another customer's link logs him out first. */
	@Test
	public void customerIsRefusedForeignSessions() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		// Each entry of the answer carries its own token and password.
		Map<?, ?> begun = call(jsonPost("/extern/beginmulti?sessionid=" + sid, "{\"externUsers\":[{\"recipient\":\"eins@example.org\"},{\"recipient\":\"zwei@example.org\"}]}").with(controller()));
		Map<?, ?> eins = (Map<?, ?>) ((List<?>) begun.get("externUsers")).get(0);
		String other = (String) ((Map<?, ?>) ((List<?>) begun.get("externUsers")).get(1)).get("token");
		MockHttpSession customer = login((String) eins.get("token"), "eins@example.org", (String) eins.get("password"));
		// A logged-in customer must not read the session list.
		mvc.perform(get("/get/sessions").param("sessionid", sid).session(customer).accept(MediaType.APPLICATION_JSON)).andExpect(REFUSED);
		// Another customer's link first redirects to itself, after the current login has been
		// ended.
		mvc.perform(get("/extern/bearbeitung?token=" + other).session(customer)).andExpect(redirectedUrl("/extern/bearbeitung?token=" + other));
		// The second request for that link finds no login and goes to the login page.
		mvc.perform(get("/extern/bearbeitung?token=" + other).session(customer)).andExpect(redirectedUrl("http://localhost/anmelden"));
		// The help page stays open to the customer.
		mvc.perform(get("/extern/hilfe").session(customer)).andExpect(view().name("hilfe"));
	}

	/** A customer without mail asks for a new password by SMS from the login page; asking again at once is refused. */
	@Test
	public void newPasswordBySmsOnceInAWhile() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		// This customer is to get passwords by SMS.
		Map<?, ?> begun = call(jsonPost("/extern/beginmulti?sessionid=" + sid, "{\"externUsers\":[{\"recipient\":\"sms@example.org\",\"recipientsms\":\"+491709990001\",\"sendSMS\":true}]}")
				.with(controller()));
		String token = (String) ((Map<?, ?>) ((List<?>) begun.get("externUsers")).get(0)).get("token");
		MockHttpSession customer = new MockHttpSession();
		// Opening the link ties the token to this browser session, which sendPW relies on to know
		// the customer.
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(customer));
		// Counted first, so the new SMS is at this index.
		int smses = sms.received().size();
		mvc.perform(get("/extern/sendPW").session(customer)).andExpect(redirectedUrl("http://localhost/extern/bearbeitung?token=" + token));
		SmsGatewayStub.Sms message = sms.received().get(smses);
		assertEquals("+491709990001", message.getRecipient());
		// The greedy pattern cuts everything up to the last colon and space, leaving the password.
		login(token, "sms@example.org", message.getText().replaceAll(".*: ", ""));

		// Asking again at once fails, and no second SMS is sent.
		mvc.perform(get("/extern/sendPW").session(customer)).andExpect(status().isInternalServerError());
		assertEquals(smses + 1, sms.received().size());
	}

	/** Once the lock of a number has run out, it gets as many new passwords as at first and is then locked again. */
	@Test
	public void smsLockComesBackAfterItRanOut() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		Map<?, ?> begun = call(jsonPost("/extern/beginmulti?sessionid=" + sid, "{\"externUsers\":[{\"recipient\":\"lock@example.org\",\"recipientsms\":\"+491709990003\",\"sendSMS\":true}]}")
				.with(controller()));
		String token = (String) ((Map<?, ?>) ((List<?>) begun.get("externUsers")).get(0)).get("token");
		MockHttpSession customer = new MockHttpSession();
		// Opening the link ties the token to the session used by sendPW.
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(customer));
		SmsLockedService locks = context.getBean(SmsLockedService.class);
		for (int period = 0; period < 2; period++) {
			// sms.pwsendtries=3: two passwords, the third try locks; the wait between two SMS is skipped
			for (int i = 0; i < 2; i++) {
				// Removing the last-used entry skips the wait between two SMS.
				locks.getLastUsed().remove("+491709990003");
				mvc.perform(get("/extern/sendPW").session(customer)).andExpect(redirectedUrl("http://localhost/extern/bearbeitung?token=" + token));
			}
			locks.getLastUsed().remove("+491709990003");
			// The third try is refused with a server error, which the lock causes.
			mvc.perform(get("/extern/sendPW").session(customer)).andExpect(status().isInternalServerError());
			// the lock period (sms.locktime) runs out
			locks.getMobileLockTime().put("+491709990003", new Date(0));
		}
	}

	/** With several customers: an SMS-only one gets his password by SMS; each gets only his own new password and his own abort notice. */
	@Test
	public void eachCustomerGetsHisOwnPasswordsAndNotices() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		// Counted first, so the SMS of the SMS-only customer is at this index.
		int smses = sms.received().size();
		List<?> users = (List<?>) call(jsonPost("/extern/beginmulti?sessionid=" + sid, "{\"externUsers\":[{\"recipient\":\"a@example.org\",\"sendEmails\":true},"
				+ "{\"recipient\":\"b@example.org\",\"sendEmails\":true},{\"recipient\":\"c@example.org\",\"recipientsms\":\"+491709990002\",\"sendSMS\":true}]}")
				.with(controller())).get("externUsers");
		SmsGatewayStub.Sms message = sms.received().get(smses);
		assertEquals("+491709990002", message.getRecipient());
		// The third customer, reached only by SMS, logs in with the password from the SMS text.
		login((String) ((Map<?, ?>) users.get(2)).get("token"), "c@example.org", message.getText().replaceAll(".*: ", ""));

		String tokenA = (String) ((Map<?, ?>) users.get(0)).get("token");
		MockHttpSession a = new MockHttpSession();
		// Opening the link ties the first customer's token to this browser session for sendPW.
		mvc.perform(get("/extern/bearbeitung?token=" + tokenA).session(a));
		int mailsA = mailsTo("a@example.org", 0).size();
		int mailsB = mailsTo("b@example.org", 0).size();
		mvc.perform(get("/extern/sendPW").session(a));
		// The other customer gets no new mail from this request.
		assertEquals(mailsB, mailsTo("b@example.org", 0).size());
		// The non-greedy group takes the password up to the first line break tag of the new mail.
		Matcher password = Pattern.compile("lautet: (\\S+?)<br>").matcher(mailsTo("a@example.org", 0).get(mailsA));
		assertTrue(password.find());
		login(tokenA, "a@example.org", password.group(1));

		call(jsonPost("/extern/abort?sessionid=" + sid + "&oldsessionid=" + sid, "{}").with(controller()));
		// Two more mails for the first customer, the new password and the abort notice; one more
		// for the second, the abort notice only.
		assertEquals(mailsA + 2, mailsTo("a@example.org", 0).size());
		assertEquals(mailsB + 1, mailsTo("b@example.org", 0).size());
	}

	/** With completion on finish, a session sent to several customers is completed only when the last of them has finished. */
	@Test
	public void sessionOfSeveralCustomersIsCompletedWhenTheLastHasFinished() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		List<?> users = (List<?>) call(jsonPost("/extern/beginmulti?sessionid=" + sid, "{\"externUsers\":[{\"recipient\":\"erster@example.org\"},{\"recipient\":\"letzter@example.org\"}]}")
				.with(controller())).get("externUsers");
		// Completion on finish is switched on only for this loop and reset in finally.
		InSignExternService service = target(InSignExternService.class);
		ReflectionTestUtils.setField(service, "externCompleteOnFinish", true);
		try {
			for (Object entry : users) {
				Map<?, ?> user = (Map<?, ?>) entry;
				String token = (String) user.get("token");
				MockHttpSession customer = login(token, (String) user.get("externUser"), (String) user.get("password"));
				// Each customer logs in on his own session and finishes.
				mvc.perform(get("/extern/bearbeitung?token=" + token).session(customer)).andExpect(view().name("index"));
				mvc.perform(post("/extern/bearbeitung/fertig").param("sessionid", sid).param("withDocuments", "false").param("clientInfo", "{}").session(customer))
						.andExpect(view().name("index"));
				// Identity comparison: true only on the second entry, so the first finish must
				// leave the session open and the second must complete it.
				assertEquals(entry == users.get(1), call(get("/get/status").param("sessionid", sid).with(controller())).get("sucessfullyCompleted"));
			}
		} finally {
			ReflectionTestUtils.setField(service, "externCompleteOnFinish", false);
		}
	}

	/** With single sign-on, the link logs in once; updatetoken, by token or by recipient and password, gives a new password and opens it again. */
	@Test
	public void singleSignOnLinkWorksOnceUntilRenewed() throws Exception {
		String sid = configureSession("");
		uploadSamplePdf(sid);
		Map<?, ?> begun = call(jsonPost("/extern/begin?sessionid=" + sid, "{\"recipient\":\"sso@example.org\",\"singleSignOnEnabled\":true}").with(controller()));
		String token = (String) begun.get("token");
		// With single sign-on the link opens the index view without a login form.
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(new MockHttpSession())).andExpect(view().name("index"));
		// Opened a second time with a fresh session, the link is used up and leads to the login
		// page.
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(new MockHttpSession())).andExpect(redirectedUrl("http://localhost/anmelden"));

		// The begin answer is sent back as is, so the renewal is by its token.
		Map<?, ?> renewed = call(jsonPost("/extern/updatetoken?sessionid=" + sid, JSON.writeValueAsString(begun)).with(controller()));
		assertEquals("User update successful!", renewed.get("message"));
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(new MockHttpSession())).andExpect(view().name("index"));
		// The renewal by recipient and the password from the first renewal.
		Map<?, ?> byPassword = call(jsonPost("/extern/updatetoken?sessionid=" + sid, "{\"error\":0,\"externUser\":\"sso@example.org\",\"password\":\"" + renewed.get("password") + "\"}").with(controller()));
		assertEquals("User update successful!", byPassword.get("message"));
		// After each renewal the link opens once more.
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(new MockHttpSession())).andExpect(view().name("index"));
	}

	/** With single sign-on, closing leads back to the controller's callback URL as given, with the customer's token added. */
	@Test
	public void singleSignOnCustomerIsLedBackToTheCallbackUrlAsGiven() throws Exception {
		// The callback URL holds a percent-encoded query that must come back unchanged.
		String sid = configureSession("\"callbackURL\":\"http://localhost/zurueck?kunde=M%C3%BCller+Hans\"");
		uploadSamplePdf(sid);
		String token = (String) call(jsonPost("/extern/begin?sessionid=" + sid, "{\"recipient\":\"sso2@example.org\",\"singleSignOnEnabled\":true}").with(controller())).get("token");
		// The session is taken from the request, as the link logged the customer in through single
		// sign-on.
		MockHttpSession customer = (MockHttpSession) mvc.perform(get("/extern/bearbeitung?token=" + token).session(new MockHttpSession()))
				.andExpect(view().name("index")).andReturn().getRequest().getSession();
		// The token is added with an ampersand behind the existing query.
		mvc.perform(get("/configure/closesession").param("sessionid", sid).session(customer))
				.andExpect(redirectedUrl("http://localhost/zurueck?kunde=M%C3%BCller+Hans&externToken=" + token));
	}

	/**
	 * A POST with a JSON content type and the given body.
	 */
	private static MockHttpServletRequestBuilder jsonPost(String url, String body) {
		return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	/**
	 * Uses the device id also as display name; the answer holds user id, token or message.
	 */
	private Map<?, ?> pair(MockHttpSession phone, String code, String deviceID) throws Exception {
		return call(jsonPost("/rest/mobilepairing/pairmobile", "{\"pairingCode\":\"" + code + "\",\"deviceID\":\"" + deviceID + "\",\"deviceDisplayName\":\"" + deviceID + "\"}")
				.session(phone));
	}

	/**
	 * Sent without a session: the check depends only on token and user.
	 */
	private Map<?, ?> checkToken(String token, String user) throws Exception {
		return call(jsonPost("/rest/mobilepairing/checktoken", "{\"pairingToken\":\"" + token + "\",\"userID\":\"" + user + "\"}"));
	}

	/** pairs a customer's phone with a code the adviser's page asked for; returns its token */
	private String customerPhone(String sid, String deviceID) throws Exception {
		// Requested from the adviser's browser session with the customer client type, then paired
		// on a fresh session.
		String code = (String) call(jsonPost("/rest/mobilepairing/requestcode", "{\"sessionid\":\"" + sid + "\",\"clienttype\":\"smartphonekunde\"}").session(browser)).get("code");
		Map<?, ?> paired = pair(new MockHttpSession(), code, deviceID);
		assertEquals("kunde", paired.get("message"));
		return (String) paired.get("pairingToken");
	}

	/** opens the link, logs in through the form and follows the redirects back to the link; returns the browser session */
	private MockHttpSession login(String token, String user, String password) throws Exception {
		MockHttpSession customer = new MockHttpSession();
		mvc.perform(get("/extern/bearbeitung?token=" + token).session(customer));
		// The login page sets the cookie holding the saved request, which is needed to get back to
		// the link.
		Cookie saved = mvc.perform(get("/anmelden").session(customer)).andReturn().getResponse().getCookie("SAVED_REQUEST");
		// A successful login redirects to the hello page.
		mvc.perform(post("/login").param("username", user).param("password", password).session(customer)).andExpect(redirectedUrl("/hello"));
		// With the saved cookie, the hello page redirects to the link opened first.
		MvcResult hello = mvc.perform(get("/hello").session(customer).cookie(saved)).andReturn();
		assertEquals("http://localhost/extern/bearbeitung?token=" + token, hello.getResponse().getRedirectedUrl());
		return customer;
	}

	/** the text of the mails to the recipient that came in after the first 'after' ones */
	private static List<String> mailsTo(String recipient, int after) throws Exception {
		List<String> texts = new ArrayList<>();
		MimeMessage[] received = smtp.getReceivedMessages();
		for (int i = after; i < received.length; i++) {
			// Only the first recipient of each mail is compared, ignoring case.
			if (received[i].getAllRecipients()[0].toString().equalsIgnoreCase(recipient)) {
				texts.add(received[i].getContent().toString());
			}
		}
		return texts;
	}

	/** a filled bar as Base64 PNG, enough visible pixels for a signature */
	private static String scribble() throws Exception {
		// A transparent 300 by 80 picture with a filled 260 by 8 bar, 2080 painted pixels.
		BufferedImage image = new BufferedImage(300, 80, BufferedImage.TYPE_INT_ARGB);
		image.createGraphics().fillRect(20, 30, 260, 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
