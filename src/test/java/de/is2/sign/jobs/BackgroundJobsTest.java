/*
 * Exercises the program's background work the way it runs in operation: cron jobs are fired
 * through the Quartz scheduler bean by their trigger's job key, the accounting job is run
 * directly, and the session store, context restart, migration and time stamper are driven by plain
 * calls. Each test switches a feature on by writing a private field with ReflectionTestUtils and
 * restores the value in a finally block, so the changed setting does not outlive the test. Work
 * done on scheduler threads is polled with await, while direct calls are asserted at once. Helpers
 * build persisted sessions, look up stored callbacks for a session and pick a free port for the
 * stub servers.
 */
package de.is2.sign.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import de.is2.sign.accounting.AccountingTransmissionJob;
import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.db.DBAutoMigration;
import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.dbmigration.TransactionalSQLExecutor;
import de.is2.sign.engine.bipro.TSATimeStamper;
import de.is2.sign.eventhandler.longtimeevents.ReminderEventJob;
import de.is2.sign.service.model.ServerSideCallbackEntity;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.AccountingDAO;
import de.is2.sign.service.model.accessor.ServerSideCallbackDAO;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionDAO;
import de.is2.sign.service.model.accessor.SessionStore;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.signcentral.service.vorgang.rest.json.JSONSignatureInput;
import de.is2.stubs.AccountingServerStub;

/** The jobs without URL, run as their scheduler or thread runs them. */
public class BackgroundJobsTest extends JobTestBase {

	/** A stored callback is sent and removed; one the client refuses stays with a retry counted. */
	@Test
	public void callbackJobSendsStoredCallbacksAndCountsRetries() throws Exception {
		// Synchronized because the HttpServer handler adds from the server's thread while the test
		// thread reads the list.
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the operating system choose a free port, read back later through getAddress;
		// backlog 0 means the system default.
		HttpServer client = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		client.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().toString());
			// Only the path /ok answers 200; any other path, such as /refused, gets 500, so the
			// job sees that delivery as failed. Length -1 sends no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
			exchange.close();
		});
		client.start();
		ServerSideCallback producer = target(ServerSideCallback.class);
		// Saved so the finally block can put the old value back.
		Object enabled = ReflectionTestUtils.getField(producer, "enabledEvents");
		try {
			ReflectionTestUtils.setField(producer, "enabledEvents", "*");
			// init is called after the field changes, and again in finally after the restore, so
			// the producer works with the value currently in the field.
			producer.init();
			String base = "http://localhost:" + client.getAddress().getPort();
			// Each session gets its own callback URL on the local server, one path accepted and
			// one refused.
			String ok = configureSession("\"serverSidecallbackURL\":\"" + base + "/ok\"");
			String refused = configureSession("\"serverSidecallbackURL\":\"" + base + "/refused\"");
			for (String sessionid : new String[] { ok, refused }) {
				// Opening the summary page for each session is the step this test relies on to
				// leave a stored callback behind, with the event checked below.
				mvc.perform(get("/zusammenfassung").param("sessionid", sessionid).session(browser)).andExpect(status().isOk());
			}
			// triggerJob starts the job at once instead of waiting for its cron time; it runs on a
			// scheduler thread, hence the await.
			runCronJob("callbackTransmissionCronJob");
			// Met when the accepted callback has been sent and deleted, while the refused one
			// still exists with its retry count above zero; each callback call reloads from the
			// DAO.
			await(() -> callback(ok) == null && callback(refused) != null && callback(refused).getRetryCount() > 0);
			// The received URIs are the failure message, so a wrong event or session id shows up
			// in the test output.
			assertTrue(received.toString(), received.stream().anyMatch(uri -> uri.startsWith("/ok?eventid=VORGANGABGESCHLOSSEN&sessionid=" + ok)));
		} finally {
			// Restored even when an assertion above fails.
			ReflectionTestUtils.setField(producer, "enabledEvents", enabled);
			producer.init();
			client.stop(0);
		}
	}

	/** Sessions older than the configured age are removed, younger ones stay. */
	@Test
	public void cleanupJobRemovesOldSessionsOnly() throws Exception {
		// 100 days back is 100 * 24 * 3600 * 1000 = 8,640,000,000 ms; the L suffix keeps the
		// product in long, as it is above the int maximum of 2,147,483,647.
		String old = savedSession(new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000));
		String fresh = savedSession(new Date());
		DatabaseCleanupJob job = target(DatabaseCleanupJob.class);
		try {
			// The job does nothing useful unless enabled; finally switches it off again.
			ReflectionTestUtils.setField(job, "enabled", true);
			runCronJob("databaseCleanupCronJob");
			// Polled because the triggered job runs asynchronously on the scheduler.
			await(() -> sessionDAO().loadbySessionID(old) == null);
			// Checked only after the old session is gone, so the job has already run when the
			// fresh one is found still present.
			assertNotNull(sessionDAO().loadbySessionID(fresh));
		} finally {
			ReflectionTestUtils.setField(job, "enabled", false);
		}
	}

	/** Usage rows reach the accounting server and are deleted; with wrong credentials they stay. */
	@Test
	public void accountingJobSendsRecordsAndKeepsThemWhenRefused() throws Exception {
		// The probe socket is closed before the stub binds the port, so the port is free but not
		// reserved.
		int port = freePort();
		// The stub accepts only this user and password.
		AccountingServerStub server = AccountingServerStub.start(port, "acc", "secret");
		AccountingTransmissionJob job = context.getBean(AccountingTransmissionJob.class);
		AccountingDAO rows = context.getBean(AccountingDAO.class);
		try {
			// Configuring a session is enough to create an accounting row, keyed by the MD5 hex of
			// the session id as the next assertions show.
			String sessionid = configureSession("");
			job.setAccountingBaseURL("http://localhost:" + port);
			job.setUser("acc");
			// A wrong password: the stub receives nothing and the row must stay for a later run.
			job.setPassword("wrong");
			job.run();
			assertTrue(server.received().isEmpty());
			// The row is looked up by the same MD5 hex key the server sees.
			assertFalse(rows.get(DigestUtils.md5Hex(sessionid)).isEmpty());

			// Same job, now with the right password, so the kept row is sent on this second run.
			job.setPassword("secret");
			job.run();
			assertTrue(server.received().stream().anyMatch(r -> r.getSessionid().equals(DigestUtils.md5Hex(sessionid))
					&& r.getStatusChanges().get(0).getStatusChange().equals("Erstellung")));
			// No rows left among up to 10 read, so sent rows are deleted.
			assertTrue(rows.getAccountingDaten(10).isEmpty());
		} finally {
			// An empty base URL is put back in finally, even when an assertion fails.
			job.setAccountingBaseURL("");
			server.stop();
		}
	}

	/** A browser signature of one stroke in two connected lines is reported without interruption. */
	@Test
	public void accountingJobReportsOneStrokeAsUninterrupted() throws Exception {
		int port = freePort();
		AccountingServerStub server = AccountingServerStub.start(port, "acc", "secret");
		AccountingTransmissionJob job = context.getBean(AccountingTransmissionJob.class);
		try {
			String sessionid = configureSession("");
			uploadSamplePdf(sessionid);
			mvc.perform(get("/index").param("sessionid", sessionid).session(browser)).andExpect(status().isOk());
			// Two lines where the second starts where the first ends, at 20,50, with times 100 and
			// 120; the job is expected to report 0 interruptions and a duration of 120 - 100 = 20
			// ms.
			assertEquals(0, call(storeDocuments(sessionid, signatureBitmap(4, 290),
					"{\"lines\":[{\"lx\":10,\"ly\":40,\"mx\":20,\"my\":50,\"t\":100},{\"lx\":20,\"ly\":50,\"mx\":30,\"my\":60,\"t\":120}]}")).get("error"));
			job.setAccountingBaseURL("http://localhost:" + port);
			job.setUser("acc");
			job.setPassword("secret");
			job.run();
			// Picks this session's report by its MD5 hex id, then its first document and first
			// signature.
			JSONSignatureInput signature = server.received().stream().filter(r -> r.getSessionid().equals(DigestUtils.md5Hex(sessionid)))
					.findFirst().get().getDocuments().get(0).getSignatures().iterator().next();
			assertEquals(0.0, signature.getNumberOfInterruptions(), 0.0);
			assertEquals(20.0, signature.getDurationInMS(), 0.0);
		} finally {
			job.setAccountingBaseURL("");
			server.stop();
		}
	}

	/** The scheduled reminder job mails the reminder for an open session. */
	@Test
	public void reminderJobMailsOpenSessions() throws Exception {
		// GreenMail's test SMTP setup receives the mails the job sends, read back by
		// getReceivedMessages.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		ReminderEventJob job = target(ReminderEventJob.class);
		try {
			ReflectionTestUtils.setField(job, "sessionReminder", true);
			// A threshold of 0 days makes a session that was just created due for a reminder.
			ReflectionTestUtils.setField(job, "sessionTimeInDays", 0);
			ReflectionTestUtils.setField(job, "sessionEmail", "erinnerung@example.com");
			String sessionid = configureSession("\"displayname\":\"Erinnerungstest\"");
			uploadSamplePdf(sessionid);
			// Stored before the job runs, so the job can find the session.
			accessor().saveSession(sessionid);
			runCronJob("reminderCronJob");
			// Polled until a mail with the expected subject built from the display name has
			// arrived.
			await(() -> {
				for (MimeMessage mail : smtp.getReceivedMessages()) {
					if (mail.getSubject().equals("Erinnerung: Vorgang Erinnerungstest ist noch offen")) {
						return true;
					}
				}
				return false;
			});
		} finally {
			ReflectionTestUtils.setField(job, "sessionReminder", false);
			smtp.stop();
		}
	}

	/** The session janitor saves and drops expired sessions and keeps the others in memory. */
	@Test
	public void sessionJanitorPersistsAndEvictsExpiredSessions() throws Exception {
		String expired = configureSession("");
		uploadSamplePdf(expired);
		String active = configureSession("");
		uploadSamplePdf(active);
		// Touched 24 hours ago, 24 * 3600 * 1000 = 86,400,000 ms; the active session keeps its
		// recent touch time.
		accessor().getSession(expired).setTouched(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
		SessionStore store = context.getBean(SessionStore.class);
		// Called directly on the test thread, so its effects can be asserted without await.
		store.cleanupSessions(true);
		// Gone from memory, yet stored in the database, while the active one stays in memory.
		assertNull(store.getSession(expired));
		assertNotNull(sessionDAO().loadbySessionID(expired));
		assertNotNull(store.getSession(active));
	}

	/** Open sessions are saved when the program stops and load again after it starts. */
	@Test
	public void openSessionsArePersistedOnStopAndLoadAfterStart() throws Exception {
		// The uploaded document gives the session content to persist.
		String sessionid = configureSession("");
		uploadSamplePdf(sessionid);
		((ConfigurableApplicationContext) context).stop();
		((ConfigurableApplicationContext) context).start();
		// After the restart the session is no longer in memory, so a successful load must read it
		// from storage.
		assertNull(accessor().getSession(sessionid));
		String answer = mvc.perform(get("/persistence/loadsession").param("sessionidtoload", sessionid).with(controller())
				.accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		// The answer itself is the failure message.
		assertEquals(answer, 0, json(answer).get("error"));
		assertNotNull(accessor().getSession(sessionid));
	}

	/** With automigration on, a database of an older version is migrated at the next start (a fresh one: AdminJobsTest.databaseMaintenance). */
	@Test
	public void databaseOfAnOlderVersionIsMigratedAtStart() throws Exception {
		DatabaseMigration migration = target(DatabaseMigration.class);
		// Records an older version and clears the cached current version, so the version is read
		// again at start.
		migration.addVersionToVersionTable("0.9.0");
		ReflectionTestUtils.setField(migration, "currentDBVersion", null);
		DBAutoMigration autoMigration = target(DBAutoMigration.class);
		// Automigration is reset in finally right after the restart, the step that needs it.
		ReflectionTestUtils.setField(autoMigration, "automigrate", true);
		try {
			((ConfigurableApplicationContext) context).stop();
			((ConfigurableApplicationContext) context).start();
		} finally {
			ReflectionTestUtils.setField(autoMigration, "automigrate", false);
		}
		// After the migration the latest version is the build's project.version system property.
		assertEquals(System.getProperty("project.version"), migration.getDbVersiondao().getLatestVersion());
		// an older version stored beside it is not taken for the latest
		context.getBean(TransactionalSQLExecutor.class).addVersionToVersionTable("0.9.0");
		// Still the current version after an older row is stored beside it.
		assertEquals(System.getProperty("project.version"), migration.getDbVersiondao().getLatestVersion());
		migration.addVersionToVersionTable(System.getProperty("project.version"));
	}

	/** With time stamping on, the TSA keystore loader finds the BouncyCastle provider "BC". */
	@Test
	public void timeStamperLoadsWithBouncyCastleProvider() throws Exception {
		TSATimeStamper stamper = target(TSATimeStamper.class);
		try {
			// Time stamping is switched on for init only and off again in finally.
			ReflectionTestUtils.setField(stamper, "tsaEnabled", true);
			stamper.init();
			// A non-null generator shows init loaded the keystore with the provider.
			assertNotNull(stamper.getTimeStampResponseGenerator());
		} finally {
			ReflectionTestUtils.setField(stamper, "tsaEnabled", false);
		}
	}

	/**
	 * Looks up the CronTrigger bean by name, takes its job key and triggers that job on the
	 * scheduler bean; the call returns before the job finishes, so callers wait with await.
	 */
	private void runCronJob(String triggerName) throws Exception {
		Scheduler scheduler = context.getBean("cronSchedulerFactoryBean", Scheduler.class);
		scheduler.triggerJob(context.getBean(triggerName, CronTrigger.class).getJobKey());
	}

	/**
	 * Sets the given touch time, saves the session and then drops it from the in-memory store, so
	 * only the stored copy is left for the cleanup job to judge by its age.
	 */
	private String savedSession(Date touched) throws Exception {
		String sessionid = configureSession("");
		uploadSamplePdf(sessionid);
		Session session = accessor().getSession(sessionid);
		session.setTouched(touched);
		accessor().saveSession(sessionid);
		accessor().removeFromSessionStore(sessionid);
		return sessionid;
	}

	/**
	 * Loads all stored callbacks of this node's worker id and returns the first whose URI contains
	 * the session id, or null when none does, which is how a delivered and deleted callback shows.
	 */
	private ServerSideCallbackEntity callback(String sessionid) {
		String nodeid = context.getBean(BalancingCookieHelper.class).getWorkerID();
		for (ServerSideCallbackEntity entity : context.getBean(ServerSideCallbackDAO.class).loadAll(nodeid)) {
			if (entity.getUri().contains("sessionid=" + sessionid)) {
				return entity;
			}
		}
		return null;
	}

	private SessionAccessor accessor() {
		return context.getBean("sessionAccessor", SessionAccessor.class);
	}

	private SessionDAO sessionDAO() {
		return context.getBean(SessionDAO.class);
	}

	/**
	 * Port 0 makes the operating system pick a free port; the socket is closed again by
	 * try-with-resources before the port is returned.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
