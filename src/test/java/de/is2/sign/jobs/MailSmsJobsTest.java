/*
 * Drives the jobs that send messages: mTAN signing, documents by mail with or without blind copy,
 * a TAN-protected ZIP download reached through a mail link, and the app-less link sent by SMS or
 * mail. Each test reads the message counts of the shared servers first and then takes its own
 * message at that index, since messages from earlier tests stay. postJson posts as the owning
 * browser and requires 200, so app errors are read from the error member of the answer; calls that
 * answer another status go through mvc directly.
 */
package de.is2.sign.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.StreamUtils;


import de.is2.sign.service.model.accessor.MTANStore;
import de.is2.stubs.SmsGatewayStub;

public class MailSmsJobsTest extends MailAndSmsTestBase {

	/** The TAN goes out by SMS through the gateway; a wrong TAN is refused, the right one signs the field. */
	@Test
	public void mtanSigning() throws Exception {
		// The recipient number is set in the configure call, so sendmtan only names the document
		// and the field.
		String sessionid = configureSession("\"mtanEnabled\":true,\"mtanRecipient\":\"+491701234567\"");
		uploadSamplePdf(sessionid);
		int before = sms.received().size();
		Map<?, ?> sent = postJson("/sendmtan", sessionid, "{\"docid\":\"doc1\",\"signatureid\":\"Unterschrift_Kunde\"}");
		assertEquals(sent.toString(), 0, sent.get("error"));
		// The message of this send sits at the index equal to the count taken before it.
		SmsGatewayStub.Sms message = sms.received().get(before);
		assertEquals("+491701234567", message.getRecipient());
		// The TAN is everything after the last colon and space of the SMS text; the greedy .*
		// makes the last ": " the cut.
		String tan = message.getText().replaceAll(".*: ", "");

		// A TAN with an extra leading character is refused with error 2, and the correct TAN still
		// works afterwards, so one wrong try does not use it up.
		Map<?, ?> wrong = postJson("/signwithmtan", sessionid, "{\"docid\":\"doc1\",\"signatureid\":\"Unterschrift_Kunde\",\"mtan\":\"x" + tan + "\"}");
		assertEquals(2, wrong.get("error"));
		Map<?, ?> signed = postJson("/signwithmtan", sessionid, "{\"docid\":\"doc1\",\"signatureid\":\"Unterschrift_Kunde\",\"mtan\":\"" + tan + "\"}");
		assertEquals(signed.toString(), 0, signed.get("error"));
		assertEquals("Unterschrift_Kunde", signed.get("signatureid"));
		// Success is confirmed through the document data: the session now counts exactly one
		// signature.
		String status = mvc.perform(get("/get/documents/full").param("sessionid", sessionid).session(browser).accept(MediaType.APPLICATION_JSON))
				.andReturn().getResponse().getContentAsString();
		assertTrue(status, status.contains("\"numberOfSignatures\":1"));
	}

	/** No SMS for the test number +7007; a number the gateway refuses is an error that keeps the TAN secret; a TAN past its lifetime is refused. */
	@Test
	public void mtanTestNumberGatewayErrorAndExpiry() throws Exception {
		// Taken before both sends that must not reach the gateway; the test relies on neither the
		// test number nor the refused number adding a message, so the expiry TAN below is the
		// first new one at this index.
		int before = sms.received().size();
		String testNumber = configureSession("\"mtanEnabled\":true,\"mtanRecipient\":\"+7007\"");
		uploadSamplePdf(testNumber);
		assertEquals(0, postJson("/sendmtan", testNumber, "{\"docid\":\"doc1\",\"signatureid\":\"Unterschrift_Kunde\"}").get("error"));
		assertEquals(before, sms.received().size());

		String refused = configureSession("\"mtanEnabled\":true,\"mtanRecipient\":\"kein-handy\"");
		uploadSamplePdf(refused);
		// Called without postJson because this send answers 500; the body must name the failure
		// without containing TAN.
		String error = mvc.perform(post("/sendmtan").param("sessionid", refused).session(browser).contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content("{\"docid\":\"doc1\",\"signatureid\":\"Unterschrift_Kunde\"}"))
				.andExpect(status().isInternalServerError()).andReturn().getResponse().getContentAsString();
		assertTrue(error, error.contains("Sending failed") && !error.contains("TAN"));

		String sessionid = configureSession("\"mtanEnabled\":true,\"mtanRecipient\":\"+491701234567\"");
		uploadSamplePdf(sessionid);
		MTANStore store = context.getBean(MTANStore.class);
		// A negative lifetime makes the TAN of this send out of date at once; the value is set
		// back to 480 in finally because the store bean is shared with later tests.
		ReflectionTestUtils.setField(store, "mtanLifetime", -1);
		try {
			postJson("/sendmtan", sessionid, "{\"docid\":\"doc1\",\"signatureid\":\"Unterschrift_Kunde\"}");
		} finally {
			ReflectionTestUtils.setField(store, "mtanLifetime", 480);
		}
		String tan = sms.received().get(before).getText().replaceAll(".*: ", "");
		Map<?, ?> expired = postJson("/signwithmtan", sessionid, "{\"docid\":\"doc1\",\"signatureid\":\"Unterschrift_Kunde\",\"mtan\":\"" + tan + "\"}");
		// An expired TAN gives error 3, distinct from the 2 of a wrong TAN.
		assertEquals(3, expired.get("error"));
	}

	/** The documents go out by mail as attachments; a bad address list is refused before anything is sent. */
	@Test
	public void sendDocumentsByMail() throws Exception {
		String sessionid = configureSession("");
		uploadSamplePdf(sessionid);
		// The prefilled mail data supplies the body text, which goes JSON-quoted into the send
		// bodies below.
		Map<?, ?> data = json(mvc.perform(get("/mail/get/data").param("sessionid", sessionid).session(browser).contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		assertEquals(0, data.get("error"));
		// Common start of both send bodies, left open so each call appends its recipient and the
		// closing brace.
		String send = "{\"sendFertig\":false,\"sendMustberead\":false,\"recipientsms\":\"nein\",\"subject\":\"Ihre Unterlagen\",\"text\":" + JSON.writeValueAsString(data.get("text")) + ",";
		int before = smtp.getReceivedMessages().length;

		// One bad address in the semicolon-separated list refuses the whole send with error 1, and
		// the unchanged mail count shows nothing went out.
		Map<?, ?> refused = postJson("/mail/send", sessionid, send + "\"recipient\":\"kunde@example.org;kein-mail\"}");
		assertEquals(1, refused.get("error"));
		assertEquals(before, smtp.getReceivedMessages().length);

		Map<?, ?> sent = postJson("/mail/send", sessionid, send + "\"recipient\":\"kunde@example.org\"}");
		assertEquals(sent.toString(), 0, sent.get("error"));
		MimeMessage mail = smtp.getReceivedMessages()[before];
		assertEquals("kunde@example.org", mail.getAllRecipients()[0].toString());
		assertEquals("Ihre Unterlagen", mail.getSubject());
		// Part 0 holds the text and part 1 the attachment, whose file name is the configured
		// display name plus .pdf rather than the uploaded antrag.pdf.
		BodyPart attachment = ((MimeMultipart) mail.getContent()).getBodyPart(1);
		assertEquals("Antrag.pdf", attachment.getFileName());
		// ISO-8859-1 maps every byte to one char, so the check sees the raw PDF header bytes.
		assertTrue(new String(StreamUtils.copyToByteArray(attachment.getInputStream()), "ISO-8859-1").startsWith("%PDF"));
	}

	/** The blind copy goes to the BCC list given with the send, the list the hand-over records. */
	@Test
	public void sendDocumentsByMailWithBlindCopy() throws Exception {
		String sessionid = configureSession("");
		uploadSamplePdf(sessionid);
		int before = smtp.getReceivedMessages().length;
		Map<?, ?> sent = postJson("/mail/send", sessionid, "{\"sendFertig\":false,\"sendMustberead\":false,\"recipientsms\":\"nein\",\"subject\":\"Ihre Unterlagen\","
				+ "\"text\":\"Guten Tag\",\"recipient\":\"kunde@example.org\",\"recipientbcc\":\"archiv@example.org\"}");
		assertEquals(sent.toString(), 0, sent.get("error"));
		// Counted before the purge, which empties every mailbox of the server.
		int received = smtp.getReceivedMessages().length;
		// the new mailbox would shift the message order the other tests count on
		smtp.purgeEmailFromAllMailboxes();
		// one copy for the recipient, one for the blind copy
		assertEquals(before + 2, received);
	}

	/**
	 * Documents by mail with a download link and the TAN by SMS: the link leads through the login page, where
	 * Downloader_ and the TAN from the SMS open the ZIP once; a wrong TAN does not.
	 */
	@Test
	public void protectedZipDownloadFromMailLink() throws Exception {
		// With documentEmailDownload the mail carries a download link instead of attachments, and
		// smsVersandEnabled sends the TAN for that link by SMS to recipientsms.
		String sessionid = configureSession("\"documentEmailDownload\":true,\"smsVersandEnabled\":true");
		uploadSamplePdf(sessionid);
		int mails = smtp.getReceivedMessages().length;
		int smses = sms.received().size();
		Map<?, ?> sent = postJson("/mail/send", sessionid, "{\"sendFertig\":false,\"sendMustberead\":false,\"recipient\":\"kunde@example.org\","
				+ "\"recipientsms\":\"+491717654321\",\"subject\":\"Ihre Unterlagen\",\"text\":\"Guten Tag\"}");
		assertEquals(sent.toString(), 0, sent.get("error"));
		// Without attachments the mail content is read as one string.
		String text = (String) smtp.getReceivedMessages()[mails].getContent();
		// Captures the path and query of the download link so it can be requested through MockMvc.
		Matcher link = Pattern.compile("href=\"http://localhost(/mail/documents/download\\?sessionid=[^\"]+)\"").matcher(text);
		assertTrue(text, link.find());
		SmsGatewayStub.Sms tanSms = sms.received().get(smses);
		assertEquals("+491717654321", tanSms.getRecipient());
		String tan = tanSms.getText().replaceAll(".*: ", "");

		MockHttpSession customer = new MockHttpSession();
		// A new session plays the customer, who is not logged in; the login page then shows
		// downloader mode and hands back a SAVED_REQUEST cookie.
		mvc.perform(get(link.group(1)).session(customer)).andExpect(status().is3xxRedirection()).andExpect(redirectedUrl("http://localhost/anmelden"));
		Cookie savedRequest = mvc.perform(get("/anmelden").session(customer)).andExpect(model().attribute("downloader", true))
				.andReturn().getResponse().getCookie("SAVED_REQUEST");
		// The user name starts with Downloader_ and the password is the TAN; a TAN with a leading
		// x fails first.
		mvc.perform(post("/login").param("username", "Downloader_Kunde").param("password", "x" + tan).session(customer))
				.andExpect(redirectedUrl("/anmeldenfailed"));
		mvc.perform(post("/login").param("username", "Downloader_Kunde").param("password", tan).session(customer))
				.andExpect(redirectedUrl("/hello"));
		// The cookie goes back to /hello, which redirects to the saved download path.
		String target = mvc.perform(get("/hello").session(customer).cookie(savedRequest)).andExpect(status().is3xxRedirection())
				.andReturn().getResponse().getRedirectedUrl();
		byte[] zip = mvc.perform(get(target).session(customer)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
		assertEquals("Antrag.pdf", entries.getNextEntry().getName());
		// A second request for the same target is redirected instead of served, so the ZIP opens
		// only once.
		mvc.perform(get(target).session(customer)).andExpect(status().is3xxRedirection());
	}

	/** The app-less link with its pairing code goes out by SMS or by mail; without a recipient nothing goes out. */
	@Test
	public void applosLinkBySmsOrMail() throws Exception {
		String sessionid = configureSession("");
		int smses = sms.received().size();
		int mails = smtp.getReceivedMessages().length;

		// Neither recipientsms nor recipient is given, so nothing goes out and error is 1.
		Map<?, ?> none = postJson("/applos/send", sessionid, "{\"clienttype\":\"smartphonekunde\"}");
		assertEquals(1, none.get("error"));

		Map<?, ?> bySms = postJson("/applos/send", sessionid, "{\"clienttype\":\"smartphonekunde\",\"recipientsms\":\"+491725550000\"}");
		assertEquals(bySms.toString(), 0, bySms.get("error"));
		assertEquals(true, bySms.get("sendApplosSms"));
		SmsGatewayStub.Sms message = sms.received().get(smses);
		assertEquals("+491725550000", message.getRecipient());
		// The SMS ends with the pairing link built from the code in the answer.
		assertTrue(message.getText(), message.getText().endsWith("http://localhost/signapp?code=" + bySms.get("code")));

		Map<?, ?> byMail = postJson("/applos/send", sessionid, "{\"clienttype\":\"smartphone\",\"recipient\":\"berater@example.org\"}");
		assertEquals(byMail.toString(), 0, byMail.get("error"));
		MimeMessage mail = smtp.getReceivedMessages()[mails];
		assertEquals("berater@example.org", mail.getAllRecipients()[0].toString());
		assertTrue(mail.getContent().toString().contains("/signapp?code=" + byMail.get("code")));
		// The mail send added no SMS: the count is still one above the start.
		assertEquals(smses + 1, sms.received().size());
	}

	/**
	 * Binds to the test's browser session, passes sessionid as a query parameter and requires HTTP
	 * 200.
	 */
	private Map<?, ?> postJson(String url, String sessionid, String body) throws Exception {
		return json(mvc.perform(post(url).param("sessionid", sessionid).session(browser).contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}
}
