/*
 * Reaches paths the job tests leave out, mostly by taking beans from the Spring context and
 * calling them directly. One test posts an app-less send with a badly formed SMS list and reads
 * the validation answer. One builds a session with a document and an extern user, saves it, drops
 * it from the in-memory store and reads it back through the DAO. The last two check the accessor's
 * not-found handling, and the named beans plus one typed setting. All tests use the fixture state
 * inherited from JobTestBase, such as the browser session, the MockMvc instance and the context.
 */
package de.is2.sign.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.Map;

import org.junit.Test;
import org.springframework.http.MediaType;

import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionDAO;
import de.is2.sign.service.model.accessor.SessionNotFoundException;

/** The parts that no job test reaches: SMS list check, stored relations, unknown session, wiring. */
public class ComponentsTest extends JobTestBase {

	/** @SMSList refuses a number of the wrong form before anything is sent (a good one: MailSmsJobsTest.applosLinkBySmsOrMail) */
	@Test
	public void badSmsNumberIsRefusedByTheValidator() throws Exception {
		String sessionid = configureSession("");
		// Two entries joined by a semicolon, the form the SMS list field takes. The whole list is
		// expected to be refused with error 1.
		Map<?, ?> refused = call(post("/applos/send").param("sessionid", sessionid).session(browser).contentType(MediaType.APPLICATION_JSON)
				.content("{\"clienttype\":\"smartphonekunde\",\"recipientsms\":\"0170123;0049170\"}"));
		// assertEquals compares with equals on Object, so the map must hold the Integer 1. A Long
		// or a String "1" would fail here.
		assertEquals(1, refused.get("error"));
		// The actual message is passed as the assertion text, so a failure shows what the
		// validator said. The contains check lets other text stand around the German sentence.
		assertTrue(refused.get("message").toString(), refused.get("message").toString().contains("Die Telefonnummer ist ungültig."));
	}

	/** A session with its document, its mutable config and an extern user with roles comes back from the database whole */
	@Test
	public void storedSessionComesBackWithItsRelations() throws Exception {
		// The mTAN recipient set here lands in the mutable session config and is the value
		// compared after reloading.
		String sessionid = configureSession("\"mtanRecipient\":\"+491701234567\"");
		uploadSamplePdf(sessionid);
		// beginmulti adds one extern user with one role. This gives the session an extern-user
		// relation, with a role collection, to persist.
		assertEquals(0, call(post("/extern/beginmulti").param("sessionid", sessionid).with(controller()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"externUsers\":[{\"recipient\":\"extern@example.org\",\"roles\":[\"kunde\"]}]}")).get("error"));
		// The save runs while the session is still held in the store.
		assertEquals(0, call(put("/persistence/save").param("sessionid", sessionid).with(controller())).get("error"));
		// Dropping the in-memory copy means the following load cannot be served from the store.
		// Every assertion below therefore checks what reached the database.
		context.getBean(SessionAccessor.class).removeFromSessionStore(sessionid);

		// The DAO is called directly, bypassing the accessor and its store.
		Session loaded = context.getBean(SessionDAO.class).loadbySessionID(sessionid);
		assertEquals("doc1", loaded.getDocument("doc1").getId());
		// Shows the document's storage came back complete, not just its id.
		assertTrue(loaded.getDocument("doc1").getDocumentStorage().isComplete());
		assertEquals("+491701234567", loaded.getSessionConfigMutable().getMtanRecipient());
		// The session holds exactly one extern user here, so the first element of the collection
		// is the one added above.
		ExternUser extern = loaded.getExternUserList().iterator().next();
		assertEquals("extern@example.org", extern.getRecipient());
		// Roles are compared through toString, so the check depends on the collection printing as
		// a bracketed list of its single element.
		assertEquals("[kunde]", extern.getRoles().toString());
	}

	/** An id the store does not hold cannot be saved and is not found in the database */
	@Test
	public void unknownSessionIsNotFound() throws Exception {
		SessionAccessor accessor = context.getBean(SessionAccessor.class);
		// If saveSession returns normally, the AssertionError fails the test. The catch only takes
		// SessionNotFoundException, so that error is not swallowed.
		try {
			accessor.saveSession("unbekannt");
			throw new AssertionError("saved an unknown session");
		} catch (SessionNotFoundException expected) {
			// the not-found path of the accessor
		}
		// The two further arguments are null. For an id held neither in the store nor in the
		// database, the load returns null instead of throwing.
		assertNull(accessor.loadSession("unbekannt", null, null));
	}

	/** The beans the code asks for by name are in the context, and the settings are read from defaults and the XML description */
	@Test
	public void contextHoldsTheNamedBeansAndTheSettings() throws Exception {
		// Each bean is looked up by name. getBean throws for an unknown name, so assertNotNull
		// mainly labels a failure with the missing name.
		for (String name : new String[] { "locationResolver", "propertiesEventBus", "JAXB2ConfigMarshaller", "transactionManager", "cacheManager",
				"cronSchedulerFactoryBean", "callbackTransmissionCronJob", "databaseCleanupCronJob", "reminderCronJob", "defaultRestTemplate",
				"dozerBeanMapper", "validator", "conversionService", "multipartResolver", "secureRandom", "documentTypeDetector",
				"clientTypeRequestMapper", "messageSource", "is2MessagePropertiesAccessor", "mailingEngine", "logoutService", "signEngine",
				"signMetaDataEncoder", "pdf2imgprovider", "PNGWriter", "sessionAccessor", "securityInfo" }) {
			assertNotNull(name, context.getBean(name));
		}
		// These two are looked up by type, which fails if the context holds none or more than one
		// of the type.
		assertNotNull(context.getBean(org.springframework.context.support.PropertySourcesPlaceholderConfigurer.class));
		assertNotNull(context.getBean(org.springframework.web.servlet.view.InternalResourceViewResolver.class));

		// The value, type name and tag of a setting are all strings, so the integer setting's
		// value is compared as text.
		ConfigurationElement toast = setting("toast.hide.time.integer");
		assertEquals("5000", toast.getValue());
		assertEquals("java.lang.Integer", toast.getType());
		assertEquals("User-Interface", toast.getTag());
	}

	/**
	 * Searches the configuration elements by key in list order, and the first match wins. A
	 * missing key fails the test with the key in the message instead of returning null.
	 */
	private ConfigurationElement setting(String key) {
		for (ConfigurationElement element : context.getBean(AppConfiguration.class).getConfigurationElement()) {
			if (element.getKey().equals(key)) {
				return element;
			}
		}
		throw new AssertionError("no setting " + key);
	}
}
