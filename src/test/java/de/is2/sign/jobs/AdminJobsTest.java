/*
 * Drives the admin and operations endpoints through MockMvc as the admin, logreader and syscheck
 * users. Before each test, the test thread takes RELOAD and swaps in a watcher factory whose
 * watchers publish a change only while holding that lock. It then copies the file named by
 * INSIGN_CONFIG_LOCATION into a temporary folder and re-initialises the configuration on that
 * copy. After each test, added file: default locations are dropped, the configuration goes back to
 * the original file and the lock is freed. Helpers find a setting's list index, post it as a form
 * field, run admin requests expecting 200 and reread the copy from disk.
 */
package de.is2.sign.jobs;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

import de.is2.properties.internal.PropertiesWatcher;
import de.is2.properties.internal.PropertiesWatcherFactory;
import de.is2.servletfilter.DisableURLFilter;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;

/**
 * The admin and operations jobs as the admin, log reader and system-check users. The
 * settings editor works on a copy of the test settings file, pointed at as the code reads it.
 */
public class AdminJobsTest extends JobTestBase {


	/**
	 * A new, empty folder for each test, removed after it. It holds the settings copy, the backups
	 * the editor writes beside it and the downloaded zips.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Autowired
	private AppConfiguration appConfiguration;

	/**
	 * The path the system property held before the test, kept so the configuration can be pointed
	 * back at it afterwards.
	 */
	private String testSettings;

	/**
	 * The copy that the saves and imports of a test write to, and that settingsFile reads back.
	 */
	private File settings;

	/**
	 * Held by each test from its start to its end: a settings watcher reloads the settings only while it
	 * holds this lock, so no reload runs amid the test's reads and saves (see awaitReload).
	 */
	private static final ReentrantLock RELOAD = new ReentrantLock();

	@Before
	public void useSettingsCopy() throws Exception {
		// Taken first, so no watcher can publish a reload while the setup below swaps files; it
		// stays held until restoreSettings.
		RELOAD.lock();
		// The factory must be in place before init runs in pointSettingsAt, so the watchers
		// created there use this wrapper. A watcher thread then blocks in lock() until the test
		// thread frees RELOAD, either while waiting in awaitReload or at the end of the test.
		ReflectionTestUtils.setField(appConfiguration, "propertiesWatcherFactory", new PropertiesWatcherFactory() {
			@Override
			public PropertiesWatcher create(Resource[] resources, PropertiesWatcher.EventPublisher publisher) {
				return super.create(resources, resource -> {
					RELOAD.lock();
					try {
						publisher.onResourceChanged(resource);
					} finally {
						RELOAD.unlock();
					}
				});
			}
		});
		// Read before pointSettingsAt overwrites the property.
		testSettings = System.getProperty("INSIGN_CONFIG_LOCATION");
		settings = new File(tmp.getRoot(), "insign.properties");
		// Files.copy without options throws if the target exists; each test gets a new folder, so
		// the name is free.
		Files.copy(new File(testSettings).toPath(), settings.toPath());
		pointSettingsAt(settings.getAbsolutePath());
	}

	@After
	public void restoreSettings() {
		// Removes file: entries a test added to the default locations, such as described.xml.
		// Otherwise init below and later tests would try to read them after their temporary file
		// is gone.
		appConfiguration.getLocResolver().getDefaultLocations().removeIf(loc -> loc.startsWith("file:"));
		pointSettingsAt(testSettings);
		// Freed last, so no pending reload runs while the configuration is switched back.
		RELOAD.unlock();
	}

	/** lets the watchers reload, 100 ms at a time, until the condition holds; it is read between reloads */
	private static void awaitReload(Callable<Boolean> condition) throws Exception {
		// The caller must hold RELOAD, as it does from useSettingsCopy to restoreSettings;
		// awaiting a Condition without holding its lock throws IllegalMonitorStateException.
		Condition never = RELOAD.newCondition();
		// Nothing signals never, so each wait gives up the lock for 100 ms and lets blocked
		// watchers publish their reloads. It then takes the lock back and yields false, so the
		// condition is only ever checked while no reload is in progress.
		await(() -> condition.call() || never.await(100, TimeUnit.MILLISECONDS));
	}

	private void pointSettingsAt(String path) {
		// The configuration takes its file from this property, so the property is set before the
		// external location is cleared and init reloads.
		System.setProperty("INSIGN_CONFIG_LOCATION", path);
		appConfiguration.getLocResolver().setExternalLocation(null);
		appConfiguration.init();
	}

	private int indexOf(String key) {
		List<ConfigurationElement> elements = appConfiguration.getConfigurationElement();
		// Linear search by key. The index found is the list position that saveSetting puts into
		// the form field name.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).getKey().equals(key)) {
				return i;
			}
		}
		// An unknown key fails the test with its name instead of posting to a wrong index.
		throw new AssertionError("no setting " + key);
	}

	private String saveSetting(String key, String value) throws Exception {
		// Binds one value by list position. For example, with the key at index 3 the form field is
		// configurationElement[3].value=7000. The JSON answer is returned for the error checks.
		return mvc.perform(post("/admin").param("configurationElement[" + indexOf(key) + "].value", value).with(admin())
				.accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	private String asAdmin(MockHttpServletRequestBuilder request) throws Exception {
		// Fails unless the answer is 200, and returns the body as text.
		return mvc.perform(request.with(admin())).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	/** the link of a view to the path, followed as a browser asks for a page */
	private static MockHttpServletRequestBuilder link(String view, String path) throws Exception {
		// Reads the JSP from the source tree, so the test fails if the page no longer links to the
		// path.
		String page = new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/views/" + view).toPath()), StandardCharsets.UTF_8);
		// Takes the path plus whatever follows it up to a quote or '?'. For example,
		// href="/admin/sessions?x=1" yields /admin/sessions, and the caller adds its own
		// parameters.
		Matcher link = Pattern.compile(Pattern.quote(path) + "[^\"'?]*").matcher(page);
		assertTrue(link.find());
		// The Accept header lists HTML first, as a browser does, so content negotiation sees the
		// same request a clicked link sends.
		return get(link.group()).header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	}

	private String settingsFile() throws Exception {
		// Read as ISO-8859-1, the charset java.util.Properties uses for byte streams. It is read
		// again on every call so the current file on disk is seen.
		return new String(Files.readAllBytes(settings.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void configEditorSavesToTheSettingsFileWithBackupAndExportsAndImportsIt() throws Exception {
		// The page, the table view and the JSON data must all load before anything is saved.
		mvc.perform(get("/admin").param("tag", "Allgemein").with(admin())).andExpect(view().name("admin"))
				.andExpect(model().attribute("tag", "Allgemein")).andExpect(model().attributeExists("appData", "messages"));
		mvc.perform(get("/admin/table").with(admin())).andExpect(view().name("admintable"));
		assertTrue(asAdmin(get("/admin/appdata").accept(MediaType.APPLICATION_JSON)).contains("\"toast.hide.time.integer\""));

		assertEquals(0, json(saveSetting("toast.hide.time.integer", "7000")).get("error"));
		// The saved value reaches the file, and an unrelated key such as database.url is still
		// there after the rewrite.
		assertTrue(settingsFile().contains("toast.hide.time.integer=7000"));
		assertTrue(settingsFile().contains("database.url="));
		// One save leaves exactly one file with the _backup_ name beside the copy.
		assertEquals(1, tmp.getRoot().list((dir, name) -> name.startsWith("insign.properties_backup_")).length);
		// The in-memory list holds the new value as well, without waiting for a reload.
		assertEquals("7000", appConfiguration.getConfigurationElement().get(indexOf("toast.hide.time.integer")).getValue());
		// The export download matches the file on disk character for character.
		assertEquals(settingsFile(), asAdmin(get("/admin/inSign_Konfiguration.properties")));

		byte[] upload = "toast.hide.time.integer=8000\n".getBytes(StandardCharsets.ISO_8859_1);
		asAdmin(fileUpload("/admin/import").file(new MockMultipartFile("file", "insign.properties", "text/plain", upload))
				.accept(MediaType.APPLICATION_JSON));
		// An import replaces the whole file, leaving only the imported line.
		assertEquals("toast.hide.time.integer=8000\n", settingsFile());
		// A raw octet-stream body is accepted the same way as a multipart upload.
		asAdmin(post("/admin/import").contentType(MediaType.APPLICATION_OCTET_STREAM).content("toast.hide.time.integer=9000\n")
				.accept(MediaType.APPLICATION_JSON));
		assertEquals("toast.hide.time.integer=9000\n", settingsFile());
		// the editor takes up the imported file, and its next save keeps it
		awaitReload(() -> "9000".equals(appConfiguration.getConfigurationElement().get(indexOf("toast.hide.time.integer")).getValue()));
		assertEquals(0, json(saveSetting("toast.hide.time.integer", "9000")).get("error"));
		assertTrue(settingsFile().contains("toast.hide.time.integer=9000"));

		assertEquals("OK", json(asAdmin(get("/admin/apply"))).get("message"));
	}

	@Test
	public void invalidSettingIsRefusedResetRestoresDefaultsAndNonAdminIsRefused() throws Exception {
		// a typed description of one setting, as an XML defaults file gives it
		File described = tmp.newFile("described.xml");
		Files.write(described.toPath(), ("<SettingsList><SettingData><key>toast.hide.time.integer</key><type>java.lang.Integer</type>"
				+ "<tag>User-Interface</tag></SettingData></SettingsList>").getBytes(StandardCharsets.UTF_8));
		// Adding the file as a default location and running init again types the setting as
		// Integer. restoreSettings removes the location afterwards.
		appConfiguration.getLocResolver().getDefaultLocations().add("file:" + described.getAbsolutePath());
		appConfiguration.init();

		// A non-numeric value is refused with error 1 and a message naming the key. Neither the
		// file nor the 5000 held in memory changes.
		Map<?, ?> refused = json(saveSetting("toast.hide.time.integer", "sieben"));
		assertEquals(1, refused.get("error"));
		assertTrue(refused.get("message").toString().contains("toast.hide.time.integer"));
		assertFalse(settingsFile().contains("sieben"));
		assertEquals("5000", appConfiguration.getConfigurationElement().get(indexOf("toast.hide.time.integer")).getValue());
		// A numeric value still passes, so the refusal came from the type.
		assertEquals(0, json(saveSetting("toast.hide.time.integer", "6000")).get("error"));

		// resetAll answers with a redirect and leaves neither the saved key nor database.url in
		// the file.
		mvc.perform(get("/admin/resetAll").with(admin())).andExpect(status().is3xxRedirection());
		assertFalse(settingsFile().contains("toast.hide.time.integer"));
		assertFalse(settingsFile().contains("database.url"));

		// The log reader may neither open the settings page nor download the settings.
		mvc.perform(get("/admin").with(basic("logreader", "local-logreader"))).andExpect(REFUSED);
		mvc.perform(get("/admin/inSign_Konfiguration.properties").with(basic("logreader", "local-logreader"))).andExpect(REFUSED);
	}

	@Test
	public void extractsTheDocumentsOfSessionsWithMailedSignedDocumentsOfOneUser() throws Exception {
		// One document with one required signature field, for the user extraktion1.
		String sessionid = configureSession("\"foruser\":\"extraktion1\",\"documents\":[{\"id\":\"doc1\",\"displayname\":\"Antrag\","
				+ "\"signatures\":[{\"id\":\"sig1\",\"required\":true,\"position\":{\"page\":0,\"x0\":0.1,\"y0\":0.1,\"w\":0.3,\"h\":0.1}}]}]");
		uploadSamplePdf(sessionid);
		// Saving moves the session into the database, where the extraction and the SQL below find
		// it.
		mvc.perform(put("/persistence/save").param("sessionid", sessionid).with(controller()).accept(MediaType.APPLICATION_JSON))
				.andExpect(content().string(containsString("\"error\":0")));
		// Adding a row for mailed signed documents makes the session one that the extraction
		// includes.
		asAdmin(post("/admin/executeSQL").param("statement", "INSERT INTO SESSION_EMAILS_UNTERSCHRIEBENEUNTERLAGEN "
				+ "SELECT DBID, 'kunde@example.org' FROM SESSIONSTABLE WHERE ID = '" + sessionid + "'"));

		// A short day.month.year start date comes back in the model with a two-digit day and month
		// and a four-digit year.
		mvc.perform(get("/admin/extract").param("startdate", "1.2.20").with(admin())).andExpect(view().name("extract"))
				.andExpect(model().attribute("startdate", "01.02.2020"));
		// Follows the link that extract.jsp holds, with the user filter the page would add.
		String sessions = asAdmin(link("extract.jsp", "/admin/sessions").param("userfilter", "extraktion1"));
		assertTrue(sessions, sessions.contains(sessionid));
		// A filter for another user leaves the session out.
		assertFalse(asAdmin(get("/admin/sessions").param("userfilter", "niemand").accept(MediaType.APPLICATION_JSON)).contains(sessionid));

		// The id x1 ties this start to the progress and file requests that follow.
		asAdmin(post("/admin/extractsigned").param("id", "x1").param("userfilter", "extraktion1"));
		// The progress is read with the same id; its key is spelled progressprecent.
		assertEquals(-100.0, json(asAdmin(get("/admin/extractionprogress").param("id", "x1").accept(MediaType.APPLICATION_JSON)))
				.get("progressprecent"));
		byte[] zip = mvc.perform(get("/admin/extractionfile").param("id", "x1").with(admin())).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsByteArray();
		// ZipFile needs a file on disk, so the bytes are written into the temporary folder.
		File zipfile = tmp.newFile("extraction.zip");
		Files.write(zipfile.toPath(), zip);
		List<String> pdfs = new ArrayList<>();
		try (ZipFile in = new ZipFile(zipfile)) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				// Only entries named .pdf whose content starts with the %PDF header are counted,
				// so an empty or broken entry fails the count.
				if (entry.getName().endsWith(".pdf") && new String(StreamUtils.copyToByteArray(in.getInputStream(entry)), StandardCharsets.ISO_8859_1).startsWith("%PDF")) {
					pdfs.add(entry.getName());
				}
			}
		}
		assertEquals(1, pdfs.size());
		// The entry sits under the user name and is named after the document's display name.
		assertTrue(pdfs.get(0), pdfs.get(0).startsWith("extraktion1/") && pdfs.get(0).endsWith("/Antrag.pdf"));
	}

	@Test
	public void extractionKeepsSameNamedDocumentsOfSessionsStartedInTheSameMinute() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Both sessions get the same user, document id and display name.
			String sessionid = configureSession("\"foruser\":\"extraktion2\",\"documents\":[{\"id\":\"doc1\",\"displayname\":\"Antrag\","
					+ "\"signatures\":[{\"id\":\"sig1\",\"required\":true,\"position\":{\"page\":0,\"x0\":0.1,\"y0\":0.1,\"w\":0.3,\"h\":0.1}}]}]");
			uploadSamplePdf(sessionid);
			mvc.perform(put("/persistence/save").param("sessionid", sessionid).with(controller()).accept(MediaType.APPLICATION_JSON));
			// Two statements go in one call, split at ';'. The second gives both sessions the same
			// creation time, so nothing but their sessions sets the two documents apart.
			asAdmin(post("/admin/executeSQL").param("statement", "INSERT INTO SESSION_EMAILS_UNTERSCHRIEBENEUNTERLAGEN "
					+ "SELECT DBID, 'kunde@example.org' FROM SESSIONSTABLE WHERE ID = '" + sessionid + "'; "
					+ "UPDATE SESSIONSTABLE SET INITALCREATION = TIMESTAMP '2024-05-06 10:20:00' WHERE ID = '" + sessionid + "'"));
		}
		asAdmin(post("/admin/extractsigned").param("id", "x2").param("userfilter", "extraktion2"));
		File zipfile = tmp.newFile("extraction2.zip");
		Files.write(zipfile.toPath(), mvc.perform(get("/admin/extractionfile").param("id", "x2").with(admin())).andReturn().getResponse().getContentAsByteArray());
		List<String> pdfs = new ArrayList<>();
		try (ZipFile in = new ZipFile(zipfile)) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				if (entry.getName().endsWith(".pdf")) {
					pdfs.add(entry.getName());
				}
			}
		}
		// Two entries show that neither document replaced the other; the list is printed if the
		// check fails.
		assertEquals(pdfs.toString(), 2, pdfs.size());
	}

	@Test
	public void databaseMaintenance() throws Exception {
		// The statements are split at ';' and answered in turn.
		String rows = asAdmin(post("/admin/executeSQL").param("statement", "SELECT 40+2; SELECT COUNT(*) FROM SESSIONSTABLE WHERE 1=0"));
		// The answer alternates a row holding the statement text with its result rows: SELECT 40+2
		// is followed by 42. The second statement's text keeps the space that followed the ';'.
		assertEquals("[[\"SELECT 40+2\"],[\"42\"],[\" SELECT COUNT(*) FROM SESSIONSTABLE WHERE 1=0\"],[\"0\"]]", rows);

		String sessionid = configureSession("\"foruser\":\"wartung1\"");
		mvc.perform(put("/persistence/save").param("sessionid", sessionid).with(controller()).accept(MediaType.APPLICATION_JSON));
		// Marking the row as deleted by SQL lets cleanupdb remove it with no other steps.
		asAdmin(post("/admin/executeSQL").param("statement", "UPDATE SESSIONSTABLE SET MARKEDASDELETED = TRUE WHERE ID = '" + sessionid + "'"));
		asAdmin(post("/admin/cleanupdb"));
		assertTrue(asAdmin(post("/admin/executeSQL").param("statement", "SELECT COUNT(*) FROM SESSIONSTABLE WHERE ID = '" + sessionid + "'"))
				.endsWith("[\"0\"]]"));
		// 36500 days is about a century, so no session is old enough and the count is 0.
		assertEquals("0 Datensätze wurden entfernt!", asAdmin(get("/admin/cleanupoldsessions").param("ageindays", "36500")));

		assertTrue(asAdmin(get("/admin/insign-ddl.sql")).contains("create table sessionstable"));
		List<String> scripts = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(mvc.perform(get("/admin/migrationscripts").with(admin()))
				.andReturn().getResponse().getContentAsByteArray()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				scripts.add(entry.getName());
			}
		}
		assertEquals("[migrate-db-1.0.0-H2.sql, merged.sql]", scripts.toString());

		// the fresh database of the tests was made at the start with the program's version (surefire runs this class first)
		String version = "[\"" + System.getProperty("project.version") + "\"]]";
		// endsWith skips the statement row and checks only the last result row.
		assertTrue(asAdmin(post("/admin/executeSQL").param("statement", "SELECT VERSION FROM DATABASEVERSION")).endsWith(version));
		// createdb on an existing database reports no error and leaves the version unchanged.
		assertEquals(0, json(asAdmin(get("/admin/createdb"))).get("error"));
		assertTrue(asAdmin(post("/admin/executeSQL").param("statement", "SELECT VERSION FROM DATABASEVERSION")).endsWith(version));
	}

	@Test
	public void logsAreListedAndReadOnlyByTheirKnownNames() throws Exception {
		String debugLog = new File("target/insign-data/logs/insign_debug.log").getPath();
		// The model's list for the log reader holds exactly two log files.
		List<?> logs = (List<?>) mvc.perform(get("/admin/logs").with(basic("logreader", "local-logreader"))).andExpect(view().name("logs"))
				.andReturn().getModelAndView().getModel().get("logs");
		assertEquals(2, logs.size());
		// A listed log is served by its path.
		mvc.perform(get("/admin/logreader").param("logfile", debugLog).with(basic("logreader", "local-logreader")))
				.andExpect(status().isOk()).andExpect(content().string(not("Invalid Filename")));
		// Any other file gets the text Invalid Filename, even when it exists.
		mvc.perform(get("/admin/logreader").param("logfile", "src/test/resources/insign-test.properties")
				.with(basic("logreader", "local-logreader"))).andExpect(content().string("Invalid Filename"));
		mvc.perform(get("/admin/logrollover").param("logfile", debugLog).with(basic("logreader", "local-logreader")))
				.andExpect(status().isOk());

		// Runtime MX data is for the admin only.
		assertTrue(asAdmin(get("/admin/runtimemx")).contains("\"vmName\""));
		mvc.perform(get("/admin/runtimemx").with(basic("logreader", "local-logreader"))).andExpect(REFUSED);
	}

	@Test
	public void systemCheckRunsEveryCheckAgainstTheRunningProgram() throws Exception {
		// The system check reached through the link in admin.jsp lists twelve checks.
		assertEquals(12, ((List<?>) json(asAdmin(link("admin.jsp", "/admin/systemcheck"))).get("checkitems")).size());
		Map<?, ?> database = json(asAdmin(get("/admin/systemcheck/database").accept(MediaType.APPLICATION_JSON)));
		assertEquals(database.toString(), "OK", database.get("status"));
		// The syscheck user gets a plain OK line from the automatic check but is forbidden the
		// full page.
		assertEquals("OK\n", mvc.perform(get("/admin/systemcheckauto").with(basic("syscheck", "local-syscheck")))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		mvc.perform(get("/admin/systemcheck").with(basic("syscheck", "local-syscheck"))).andExpect(status().isForbidden());

		// The parameter must arrive as UTF-8: the umlauts give OK, and the other value does not.
		mvc.perform(get("/checkencoding").param("val", "öäü")).andExpect(content().string("OK"));
		mvc.perform(get("/checkencoding").param("val", "Ã¶Ã¤Ã¼")).andExpect(content().string(not("OK")));
	}

	@Test
	public void apiDocsListTheDocumentedHandlers() throws Exception {
		String page = mvc.perform(get("/docs").param("type", "both").with(controller())).andExpect(view().name("docs"))
				.andReturn().getModelAndView().getModel().get("methods").toString();
		assertTrue(page.contains("/admin/systemcheckauto"));
		assertTrue(page.contains("/admin/extractsigned"));
	}

	/** With url.admin.disable the admin pages send the browser to the start page of the program. */
	@Test
	public void disabledAdminAreaSendsToTheStartPage() throws Exception {
		// The filter is a shared bean, so the finally block turns admin URLs back on for the other
		// tests.
		DisableURLFilter filter = context.getBean(DisableURLFilter.class);
		filter.setAdminURLDisabled(true);
		try {
			// With the context path /sign, the redirect goes to /sign/.
			mvc.perform(get("/sign/admin").contextPath("/sign").with(admin())).andExpect(redirectedUrl("/sign/"));
		} finally {
			filter.setAdminURLDisabled(false);
		}
	}
}
