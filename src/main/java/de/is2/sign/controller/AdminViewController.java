/*
 * Runs the administration area: it renders the admin, extraction and log views, saves, resets,
 * exports and imports the application configuration through AppConfiguration, lists and purges
 * stored sessions, runs native SQL and serves log files and JVM runtime data. Extraction of signed
 * documents uses three calls that share a caller-chosen id. /extractsigned writes every
 * must-be-signed document of the filtered sessions into a temporary folder tree, zips it and
 * stores the zip in extractionZipMap. /extractionprogress reads the fraction and status text from
 * extractionProgressMap, and /extractionfile streams the zip and then discards it. Those maps and
 * err are fields of this one controller instance, so every request and user shares them.
 * Configuration edits always save first and rebuild the property list second, while the import
 * endpoints only overwrite the saved file and apply is a separate call.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.is2.messages.IS2MessageSource;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.Log4JInitListener;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.AppConfigurationData;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.ReadableDateFormatter;
import de.is2.sign.service.ReadableDateFormatterFactory;
import de.is2.sign.service.ValidationException;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionSearchFilter;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAdmindataResult;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONProgressResult;
import de.is2.sign.service.rest.json.JSONSessionInfoResult;
import de.is2.sign.service.rest.json.JSONSessionsResult;
import de.is2.sign.service.rest.json.JSONSpringMessages;
import de.is2.sign.service.rest.json.JSONUploadResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * The names listed in SessionAttributes are model attributes that Spring keeps in the HTTP session
 * between requests, so the appData bound by saveValues and resetAll can come from an earlier
 * request rather than from a fresh appData() call.
 */
@Controller
@RequestMapping(value = "/admin")
@SessionAttributes(value = { "appData", "extractionZipMap", "extractionProgressMap" })
public class AdminViewController implements PropertyReloadingWatcher {

	// Used by the session, logging and exception paths; getSessions uses the second reference
	// below for its bean mapper.
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	// With no name given, @Resource resolves by the field name, which is the same bean name the
	// qualifier above uses.
	@Resource
	private InSignBaseService inSignBaseService;

	// Maps an extraction id to its finished zip. Entries are added only at the end of
	// loadSessionsAndGenerateSignedDocuments and removed only by getExtractionResult.
	protected HashMap<String, File> extractionZipMap = new HashMap<String, File>();
	// For an id such as "42", key "42" holds a Double progress fraction from 0 to 1, or -1.0 once
	// the zip is ready. Key "42msg" holds the current status text.
	protected HashMap<String, Object> extractionProgressMap = new HashMap<String, Object>();

	/** Store the error message */
	protected String err;

	@Resource
	private AppConfiguration appConfiguration;

	@Autowired
	@Qualifier("sessionDAO")
	private ISessionDAO sessiondao;

	@Autowired
	@Qualifier("messageSource")
	private MessageSource messageSource;

	@Autowired
	@Qualifier("is2MessageSource")
	private IS2MessageSource is2MessageSource;

	@Autowired
	@Qualifier("readableDateFormatterFactory")
	private ReadableDateFormatterFactory readableDateFormatterFactory;

	@Autowired
	@Qualifier("log4JInitListener")
	private Log4JInitListener log4JInitListener;

	// Read from the property placeholder and handed to the admin view unchanged.
	@Value("${toast.hide.time.integer}")
	private int toastHideTime;

	// Only executeSQL uses this, and only for native queries.
	@PersistenceContext
    private EntityManager em;

	@Autowired
	@Qualifier("signEngine")
	private ISignEngine signEngine;

	@DocumentedType("Fortschritt des Extrationsprozesses abfragen")
	@ResponseBody
	@RequestMapping(value = "/extractionprogress", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("ROLE_INSIGN_ADMIN")
	public JSONProgressResult getExtractionProgress(@RequestParam("id") String id) {
		// Error is always 0 here; an unknown id simply yields an empty message and 0 percent.
		JSONProgressResult ret = new JSONProgressResult();
		ret.setError(0);
		ret.setMessage(extractionProgressMap.get(id + "msg") != null ? (String) extractionProgressMap.get(id + "msg")
				: "");
		// The stored fraction becomes a percentage, so 0.375 is reported as 37.5. The -1.0 done
		// marker comes out as -100, which tells the client the zip can be fetched.
		ret.setProgressprecent(extractionProgressMap.get(id) != null ? (Double) extractionProgressMap.get(id) * 100
				: 0);
		return ret;
	}

	@ModelAttribute("appData")
	public AppConfigurationData appData() {
		// Every call builds a new wrapper around the one shared appConfiguration. Spring calls it
		// to fill the "appData" model attribute, and getAppdata and admin call it directly.
		return new AppConfigurationData(appConfiguration);
	}

	@ResponseBody
	@RequestMapping(value = "/appdata", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	@Secured("ROLE_INSIGN_ADMIN")
	public JSONAdmindataResult<AppConfigurationData> getAppdata() {
		JSONAdmindataResult<AppConfigurationData> res = new JSONAdmindataResult<AppConfigurationData>();
		res.setAppData(appData());
		return res;
	}

	@RequestMapping(method = RequestMethod.GET)
	@Secured("ROLE_INSIGN_ADMIN")
	public String admin(HttpServletRequest request, ModelMap model,
			@RequestParam(required = false, value = "tag") String tag)
			throws ValidationException, IOException {
		// A missing or blank tag falls back to "start", so the view always receives a tab name.
		if (tag == null || tag.trim().equals(""))
			tag = "start";
		// err holds whatever the last saveValues stored, for any user, and is null until the first
		// save.
		model.addAttribute("err", err);
		model.addAttribute("tag", tag);
		model.addAttribute("appData", appData());
		ObjectMapper mapper = new ObjectMapper();
		final JSONSpringMessages messages = baseservice.messages(request);
		// The message map is serialised with Jackson so the view gets it as JSON text rather than
		// as an object.
		model.addAttribute("messages", mapper.writeValueAsString(messages.getMessages()));
		model.addAttribute("toastHideTime", toastHideTime);
		// Only the language part of the request locale is passed, for example "de".
		model.addAttribute("locale", RequestContextUtils.getLocale(request).getLanguage().toString());
		return "admin";

	}

	@RequestMapping(value = "/table", method = {RequestMethod.POST, RequestMethod.GET})
	@Secured("ROLE_INSIGN_ADMIN")
	public String table() {
	  return "admintable";
	}



	@ResponseBody
	@RequestMapping(method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("ROLE_INSIGN_ADMIN")
	public JSONBasicResult saveValues(HttpServletRequest request, ModelMap model,
			@ModelAttribute("appData") AppConfigurationData appData)
					throws IOException, ValidationException {
		JSONBasicResult ret=new JSONBasicResult();
	  // The returned text is the error message: an empty string means the save succeeded.
	  final String saved = getAppConfiguration().savePropertyList();
	  setErr(saved);
	  // The property list is rebuilt after every save, whether or not the save reported an error.
	  getAppConfiguration().createPropertyList();
	  // Empty text leads to error 0 and "OK". Any other text leads to error 1 with that text as
	  // the message, and the same text also appears on the next admin page through err.
	  if (getErr().trim().length()==0) {
	    ret.setError(0);
	    ret.setMessage("OK");
	  } else {
	    ret.setError(1);
	    ret.setMessage(getErr());
	  }
	  return ret;
	}

	@RequestMapping(value = "/resetAll", method = RequestMethod.GET)
	@Secured("ROLE_INSIGN_ADMIN")
	public String resetAll(HttpServletRequest request,
			@ModelAttribute("appData") AppConfigurationData appData)
					throws IOException, ValidationException {
		// Every element is set back to its default before anything is saved, so the save writes a
		// complete set of defaults.
		final Iterator<ConfigurationElement> elements = appData.getConfigurationElement().iterator();
		while (elements.hasNext()) {
			ConfigurationElement currentElement = elements.next();
			currentElement.setValue(currentElement.getDefaultValue());
		}
		// Unlike saveValues, the returned text is not stored in err here.
		getAppConfiguration().savePropertyList();
		getAppConfiguration().createPropertyList();
		return "redirect:/admin";
	}

	@RequestMapping(method = RequestMethod.GET, value = "/inSign_Konfiguration.properties", produces = "application/properties")
	@ResponseBody
	@Secured("ROLE_INSIGN_ADMIN")
	public String export(HttpServletRequest request) throws ValidationException, IOException {
		// Returns the current content of the save location. The mapping path ends in .properties,
		// so a browser stores the download under that name.
		return IOUtils.toString(getAppConfiguration().getSaveLocation().getInputStream());
	}

	@RequestMapping(value = "/import", method = RequestMethod.POST, consumes = "multipart/form-data", produces="text/html")
	@ResponseStatus(value = HttpStatus.OK)
	@Secured("ROLE_INSIGN_ADMIN")
	@ResponseBody
	public String importConfigMultipart(HttpServletRequest request, HttpServletResponse response,
			@RequestParam MultipartFile file)
					throws IOException {
		// All import variants write to the same path and overwrite the previous file. None of them
		// rebuilds the property list, so an import only changes the stored file until other calls
		// read it.
		final String filePath = getAppConfiguration().savedFilePath();
		final File dest = new File(filePath);
		FileUtils.copyInputStreamToFile(file.getInputStream(), dest);
		// The text/html variants return JSON text written by hand, for clients whose Accept header
		// asks for HTML.
		return "{\"success\":\"Dokument erfolgreich empfangen\"}";
	}

	// Same behaviour as the text/html multipart import, under its own path.
	@RequestMapping(value = "/importie", method = RequestMethod.POST, consumes = "multipart/form-data", produces="text/html")
	@ResponseStatus(value = HttpStatus.OK)
	@Secured("ROLE_INSIGN_ADMIN")
	@ResponseBody
	public String importConfigMultipartIe(HttpServletRequest request,
			@RequestParam MultipartFile file)
					throws IOException {
		final String filePath = getAppConfiguration().savedFilePath();
		final File dest = new File(filePath);
		FileUtils.copyInputStreamToFile(file.getInputStream(), dest);
		return "{\"success\":\"Dokument erfolgreich empfangen\"}";
	}


	// The four /import mappings differ only in consumes and produces. Spring picks one by the
	// request Content-Type (multipart or octet-stream) and by the Accept header (JSON or HTML).
	@RequestMapping(value = "/import", method = RequestMethod.POST, consumes = "multipart/form-data", produces="application/json")
	@ResponseStatus(value = HttpStatus.OK)
	@Secured("ROLE_INSIGN_ADMIN")
	@ResponseBody
	public JSONUploadResult importConfigMultipart(HttpServletRequest request,
			@RequestParam MultipartFile file)
					throws IOException {
		JSONUploadResult ret=new JSONUploadResult();
		final String filePath = getAppConfiguration().savedFilePath();
		final File dest = new File(filePath);
		FileUtils.copyInputStreamToFile(file.getInputStream(), dest);
		// The success text is looked up through is2MessageSource and used both as the success
		// field and as the message.
		ret.setSuccess(is2MessageSource.getMessage("upload.success"));
		ret.setMessage(is2MessageSource.getMessage("upload.success"));
		ret.setError(0);
		return ret;
	}

	@RequestMapping(value = "/import", method = RequestMethod.POST, consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE, produces="application/json")
	@ResponseStatus(value = HttpStatus.OK)
	@Secured("ROLE_INSIGN_ADMIN")
	@ResponseBody
	public JSONUploadResult importConfigOctet(HttpServletRequest request, InputStream stream)
			throws IOException {
		JSONUploadResult ret=new JSONUploadResult();
		final String filePath = getAppConfiguration().savedFilePath();
		final File dest = new File(filePath);
		// The raw request body is copied byte for byte into the saved configuration file.
		IOUtils.copy(stream, new FileOutputStream(dest));
		ret.setSuccess(is2MessageSource.getMessage("upload.success"));
		ret.setMessage(is2MessageSource.getMessage("upload.success"));
		ret.setError(0);
		return ret;
	}

	@RequestMapping(value = "/import", method = RequestMethod.POST, consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE, produces="text/html")
	@ResponseStatus(value = HttpStatus.OK)
	@Secured("ROLE_INSIGN_ADMIN")
	@ResponseBody
	public String importConfigOctet(HttpServletRequest request, HttpServletResponse response, InputStream stream)
			throws IOException {
		String filePath = getAppConfiguration().savedFilePath();
		File dest = new File(filePath);
		IOUtils.copy(stream, new FileOutputStream(dest));
		return "{\"success\":\"Dokument erfolgreich empfangen\"}";
	}

	@RequestMapping(value = "/apply", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@Secured("ROLE_INSIGN_ADMIN")
	public JSONBasicResult apply(HttpServletRequest request) throws Exception {
		JSONBasicResult ret=new JSONBasicResult();
		// Any exception from apply goes to handleExceptions instead of producing this result.
		getAppConfiguration().apply();
		ret.setError(0);
		ret.setMessage("OK");
		return ret;
	}

	@RequestMapping(value = "/extract", method = RequestMethod.GET)
	@Secured("ROLE_INSIGN_ADMIN")
	public String extract(ModelMap model, HttpServletRequest request,
			@RequestParam(value = "startdate", required = false) String startdate,
			@RequestParam(value = "enddate", required = false) String enddate,
			@RequestParam(value = "userfilter", required = false) String userfilter) {

		// Order matters. "05.03.24" parses as 5 March 2024 with the first pattern, and a
		// four-digit year such as "05.03.2024" also parses with it, because SimpleDateFormat reads
		// more than two year digits literally.
		final SimpleDateFormat[] formats = new SimpleDateFormat[] {
				new SimpleDateFormat("dd.MM.yy"),
				new SimpleDateFormat("dd.MM.yyyy") };

		Date start = null;
		if (startdate != null && startdate.trim().length() > 0) {
			for (SimpleDateFormat format : formats) {
				try {
					start = format.parse(startdate);
				} catch (ParseException e) {
				}
				// The loop stops at the first pattern that works. Text no pattern accepts leaves
				// the date null, and the field is shown empty.
				if (start != null) {
					break;
				}
			}
		}
		Date end = null;
		if (enddate != null && enddate.trim().length() > 0) {
			for (SimpleDateFormat format : formats) {
				try {
					end = format.parse(enddate);
				} catch (ParseException e) {
				}
				if (end != null) {
					break;
				}
			}
		}

		// Both dates are rewritten in dd.MM.yyyy form, which is the only form
		// getFilteredSessionsList parses. That parser would read "05.03.24" as the year 24.
		model.put("startdate", start != null ? formats[1].format(start) : "");
		model.put("enddate", end != null ? formats[1].format(end) : "");
		model.put("userfilter", userfilter);
		model.addAttribute("locale", RequestContextUtils.getLocale(request).getLanguage().toString());
		return "extract";
	}

	@DocumentedType("Liste aller Vorgänge für Admin")
	@ResponseBody
	@RequestMapping(value = "/sessions", method = { RequestMethod.GET, RequestMethod.POST }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("ROLE_INSIGN_ADMIN")
	public JSONSessionsResult getSessions(@RequestParam(value = "startdate", required = false) String startdate,
			@RequestParam(value = "enddate", required = false) String enddate,
			@RequestParam(value = "userfilter", required = false) String userfilter, Locale locale)
					throws Exception {
		JSONSessionsResult ret = new JSONSessionsResult();
		// The date strings must already be in dd.MM.yyyy form; anything else makes the parse
		// throw.
		Collection<SessionInfo> list = getFilteredSessionsList(startdate, enddate, userfilter);
		ret.setSessions(new LinkedList<JSONSessionInfoResult>());
		// The relative wording such as "2 hours ago" is built against a reference time that is
		// fixed here, while each row passes its own now below.
		ReadableDateFormatter humanformatter = readableDateFormatterFactory.create(new Date());
		// The date and time patterns are message keys, so the rendered format follows the request
		// locale.
		SimpleDateFormat dateformat = new SimpleDateFormat(
				messageSource.getMessage("vorgangsliste.dateformat", null, locale));
		SimpleDateFormat timeformat = new SimpleDateFormat(
				messageSource.getMessage("vorgangsliste.timeformat", null, locale));
		for (SessionInfo elem : list) {
			final Date now = new Date();
			// The bean mapper copies the matching fields first; the date fields are then replaced
			// with formatted and raw values.
			final JSONSessionInfoResult jsonElement = getInSignBaseService().getDozerBeanMapper().map(elem,
					JSONSessionInfoResult.class);
			jsonElement.setModified(humanformatter.format(elem.getModified(), now));
			jsonElement.setCreated(humanformatter.format(elem.getCreated(), now));
			// The raw millisecond values are kept so the sort below compares exact times rather
			// than formatted text.
			jsonElement.setModifiedTimestamp(elem.getModified().getTime());
			jsonElement.setCreatedTimestamp(elem.getCreated().getTime());

			jsonElement.setModifiedDate(dateformat.format(elem.getModified()));
			jsonElement.setModifiedTime(timeformat.format(elem.getModified()));
			jsonElement.setCreatedDate(dateformat.format(elem.getCreated()));
			jsonElement.setCreatedTime(timeformat.format(elem.getCreated()));
			jsonElement.setUser(elem.getUser());
			jsonElement.setError(0);
			ret.getSessions().add(jsonElement);
		}
		// Sorts the newest modification first.
		Collections.sort(ret.getSessions(), new Comparator<JSONSessionInfoResult>() {

			@Override
			public int compare(JSONSessionInfoResult o1, JSONSessionInfoResult o2) {
				// The sign of the long difference is taken before the cast to int, so large gaps
				// cannot overflow. If o2 was modified at 2000 ms and o1 at 1000 ms, the result is
				// 1 and o1 sorts after o2.
				float time = java.lang.Math.signum(o2.getModifiedTimestamp() - o1.getModifiedTimestamp());
				return (int) time;
			}
		});
		ret.setError(0);
		ret.setMessage("OK");
		// The finished result goes through the base service validation before it is returned.
		getInSignBaseService().validate(ret);
		return ret;
	}

	@Deprecated
	public Collection<SessionInfo> getFilteredSessionsList(String startdate, String enddate, String userfilter) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		// The start date is cut back to midnight, so the whole first day is included.
		final Date start = startdate != null && startdate.trim().length() > 0
				? DateUtils.truncate(format.parse(startdate), Calendar.DATE)
						: null;
		// Ceiling moves the parsed midnight to the start of the next day, and one millisecond is
		// taken off. "05.03.2024" therefore ends at 05.03.2024 23:59:59.999.
		final Date end = enddate != null && enddate.trim().length() > 0 ? DateUtils
				.addMilliseconds(DateUtils.ceiling(format.parse(enddate), Calendar.DATE), -1) : null;
		// Arguments are positional for SessionSearchFilter; note that end comes before start here.
		// A null bound means that side is open.
		final SessionSearchFilter filter = new SessionSearchFilter(false, false, false, null, null, end, start,
				userfilter, true);
		// insign muss auf die Datenbank zugreifen
		Collection<SessionInfo> list = getSessiondao().findSessionsMitVersendetenUnterschriebenenUnterlagen(filter);
		return list;
	}

	@DocumentedType("Signierte Dokumente extrahieren")
	@ResponseBody
	@RequestMapping(value = "/extractsigned", method = { RequestMethod.POST, RequestMethod.GET })
	@Secured("ROLE_INSIGN_ADMIN")
	public void loadSessionsAndGenerateSignedDocuments(HttpServletResponse resp,
			@RequestParam(value = "startdate", required = false) String startdate,
			@RequestParam(value = "enddate", required = false) String enddate,
			@RequestParam(value = "userfilter", required = false) String userfilter, @RequestParam("id") String id)
					throws SignEngineException, IOException, ZipException, InterruptedException, ParseException {
		Collection<SessionInfo> list = getFilteredSessionsList(startdate, enddate, userfilter);
		// createTempFile reserves a unique name, and the file is then replaced by a directory of
		// that name.
		File tempdir = File.createTempFile("insign-extraction-dir", "");
		tempdir.delete();
		tempdir.mkdirs();
		SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH-mm");
		// With an empty list the loop is skipped and the zip is built from the empty directory.
		long size = list.size();
		long count = 0;
		for (SessionInfo sessioninfo : list) {
			final Session session = getBaseservice().getSessionAccessor().loadSession(sessioninfo.getSessionid(), null,
					null);
			Collection<Document> docs = session.getMusteBeSignedDocuments();
			Log.jlog.debug("exporting " + docs.size() + " documents for session from user " + session.getUser() + "...");
			// The layout is user/created time. The time uses HH-mm because a colon is not allowed
			// in many file systems, and two sessions of the same user in the same minute share one
			// folder.
			File outdir = new File(new File(tempdir, session.getUser()), dateformat.format(sessioninfo.getCreated()));
			outdir.mkdirs();
			long doccount = 0;
			// The status text the progress endpoint shows while this session is processed: user,
			// creation time and display name.
			extractionProgressMap.put(id + "msg",
					session.getUser() + " " + dateformat.format(sessioninfo.getCreated()) + ": "
							+ session.getDisplayname());
			for (Document doc : docs) {
				try {
					// The engine writes each processed document straight into its own new file in
					// the session folder.
					getSignEngine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(),
							session.getSignEngineConfig(), doc, session.getTransaktionsnummer(),
							new FileOutputStream(extractionTargetFile(outdir, doc.getDisplayname())), true, false,
							session.getSessionConfigMutable().isShowHiddenSignatures(), null);
					doccount++;
					// Progress is the sessions already done plus this session's share. With 4
					// sessions, count 1 and 1 of 2 documents done, it is 1/4 + 1/2/4 = 0.375.
					extractionProgressMap.put(id, (double) count / (double) size + (double) doccount / (double) docs.size() / (double) size);
				} catch (Exception exp) {
					File infofile = new File(outdir, "errors.txt");
					PrintWriter writer = new PrintWriter(new FileOutputStream(infofile, true));
					writer.println("Fehler bei der Verarbeitung von " + doc.getDisplayname() + ".pdf:");
					exp.printStackTrace(writer);
					writer.println("\n\n");
					writer.close();
					Log.jlog.error("Fehler bei der Extrations-Verarbeitung von " + doc.getDisplayname() + ".pdf:");
					Log.jlog.error(exp);
				}
			}
			// After its documents are written, the loaded session is removed from the accessor's
			// session store.
			getBaseservice().getSessionAccessor().getSessionStore().deleteSession(session.getId());
			count++;
			// The session is counted as complete even if some of its documents failed, for example
			// 2/4 = 0.5.
			extractionProgressMap.put(id, (double) count / (double) size);
		}
		extractionProgressMap.put(id + "msg", "Erstelle Zip-Datei");
		File tempzip = File.createTempFile("insign-extraction", ".zip");
		// The reserved file is deleted so that zip4j creates the archive itself at that path.
		tempzip.delete();
		ZipFile zipfile = new ZipFile(tempzip);
		ZipParameters parameters = new ZipParameters();
		// Zip entries start at the user folders, not at the temporary directory name.
		parameters.setIncludeRootFolder(false);
		// false and 0 mean the archive is not split into parts.
		zipfile.createZipFileFromFolder(tempdir, parameters, false, 0);
		extractionZipMap.put(id, tempzip);
		// -1.0 marks the zip as ready, and the progress endpoint reports it as -100.
		extractionProgressMap.put(id, -1.0);
	}

	@DocumentedType("Signierte Dokumente extrahieren")
	@ResponseBody
	@RequestMapping(value = "/extractionfile", method = { RequestMethod.POST, RequestMethod.GET }, produces = "application/zip")
	@Secured("ROLE_INSIGN_ADMIN")
	public void getExtractionResult(HttpServletResponse resp, @RequestParam("id") String id)
			throws SignEngineException, IOException, ZipException, InterruptedException {
		// The fixed file name is used for every download, whatever the id.
		resp.setHeader("content-disposition", "inline;filename=\"documents-extraction.zip\"");
		resp.setContentType("application/zip");
		FileInputStream fis = null;
		try {
			// For an id with no zip, the stream cannot be opened and the error is only logged. The
			// delete line below then throws, and that exception goes to handleExceptions.
			fis = new FileInputStream(extractionZipMap.get(id));
			IOUtils.copy(fis, resp.getOutputStream());
			fis.close();
		} catch (Exception e) {
			Log.jlog.error(e);
		} finally {
			if (fis != null)
				fis.close();
		}
		// The response is flushed before cleanup, so the client has the bytes before the file is
		// removed.
		resp.flushBuffer();
		// The zip and its map entry are removed, so each id can be downloaded only once.
		extractionZipMap.get(id).delete();
		extractionZipMap.remove(id);
	}

	@RequestMapping(value = "/executeSQL", method = { RequestMethod.POST}, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Secured("ROLE_INSIGN_ADMIN")
	public List<String[]> executeSQL(HttpServletRequest request,
            @RequestParam("statement") final String statement) {

	  // A null or blank statement returns null, which gives an empty body.
	  if (null != statement && statement.trim().length() > 0) {

	    // Every semicolon separates statements, including one inside a quoted literal. All the
	    // parts run in order in the one new transaction opened for this call.
	    final String[] statements = statement.split(";");

	    final List<String[]> result = new ArrayList<>();

	    for (String singlestatement : statements) {
	      executeSQL(result, singlestatement);
	    }

	    return result;

	  }
	  return null;
	}

	public void executeSQL(List<String[]> result, String singlestatement) {
	  // Blank parts, such as the text after a trailing semicolon, are skipped.
	  if (singlestatement.trim().length() > 0) {
	    Query query = em.createNativeQuery(singlestatement);
	    // Anything that does not start with "select" after trimming, in any letter case, is run as
	    // an update. Its row is the statement plus the affected count, for example "3 rows
	    // affected".
	    if (!singlestatement.trim().toLowerCase().startsWith("select")) {
	      int rows = query.executeUpdate();
	      result.add(new String[] { singlestatement,rows + " rows affected"});
	    } else {
	      List resultlist = query.getResultList();
	      // A select first adds a header row that holds only the statement, then one row per
	      // result row.
	      result.add(new String[] { singlestatement });
	      for (Object resrow : resultlist) {
	        List res = new ArrayList();
	        // Multi-column results arrive as Object[] and single-column results as the bare value.
	        // A result row (1, "a") becomes {"1", "a"}, and null cells become the text "null".
	        if (resrow.getClass().isArray()) {
	          for (Object resdata : (Object[]) resrow) {
	            res.add(resdata == null ? "null" : resdata.toString());
	          }
	        } else {
	          res.add(resrow.toString());
	        }
	        result.add((String[]) res.toArray(new String[0]));
	      }
	    }
	  }
	}

	@DocumentedType("Als gelöscht markierte Sessions ALLER user endgültig löschen. Kann nur vom Admin ausgelöst werden.")
	@RequestMapping(value = "/cleanupdb", method = { RequestMethod.POST, RequestMethod.GET,
			RequestMethod.DELETE }, produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseStatus(value = HttpStatus.OK)
	@ResponseBody
	@Secured("ROLE_INSIGN_ADMIN")
	public void cleanUpDB(@RequestParam(value = "sessionid", required = false) final String sessionid) {
		// Removes all sessions marked as deleted, for every user.
		getBaseservice().getSessionAccessor().getSessiondao().deleteMarkedSessions();
	}


	@DocumentedType("Alle Sessions älter als n Tage ALLER user endgültig löschen. Kann nur vom Admin ausgelöst werden.")
	@RequestMapping(value = "/cleanupoldsessions", method = { RequestMethod.POST, RequestMethod.GET,
			RequestMethod.DELETE }, produces = "text/plain;charset=UTF-8")
	@ResponseStatus(value = HttpStatus.OK)
	@ResponseBody
	@Secured("ROLE_INSIGN_ADMIN")
	public String cleanUpDBOld(@RequestParam(value = "ageindays", required = true) final Integer ageindays) {
		if (ageindays == null)
			return "Alter in Tagen muss angegeben werden!";
		// The DAO returns the number of removed sessions, and that number is echoed back in the
		// text.
		final int num = getBaseservice().getSessionAccessor().getSessiondao().deleteOldSessions(ageindays);
		return num +" Datensätze wurden entfernt!";
	}

	@ResponseBody
	@RequestMapping(value = "/logreader", method = RequestMethod.GET, produces = "text/plain;charset=UTF-8")
	@ResponseStatus(value = HttpStatus.OK)
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_LOGREADER" })
	public byte[] logreader(@RequestParam("logfile") final String logpath) throws Exception {

		// Only exact matches against the two configured log names are served. Another spelling of
		// the same path is refused with an error text instead of the file.
		if (!Arrays.asList(getFiles()).contains(logpath)) { return ("Invalid Filename").getBytes(); }

		final File logfile = new File(logpath);
		if (logfile.exists() && logfile.canRead()) {
			return FileUtils.readFileToByteArray(logfile);
		}
		// Errors are returned as body text with status 200, not as an HTTP error.
		return ("Cannot read file " + logfile.getAbsolutePath()).getBytes();
	}

	@RequestMapping(value = "/logrollover", method = RequestMethod.GET)
	@ResponseStatus(value = HttpStatus.OK)
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_LOGREADER" })
	public void logrollover(@RequestParam("logfile") final String logpath) {

		// Names outside the configured list are ignored without any response body.
		if (!Arrays.asList(getFiles()).contains(logpath)) {
			return;
		}
		// Both checks run independently, so the matching log or logs are rolled over.
		if (log4JInitListener.createDebugFilename().equals(logpath)) {
			log4JInitListener.rollOverDebugLog();
		}
		if (log4JInitListener.createErrorFilename().equals(logpath)) {
			log4JInitListener.rollOverErrorLog();
		}
	}

	@RequestMapping(value = "/logs", method = RequestMethod.GET)
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_LOGREADER" })
	public String generate(HttpServletRequest request, ModelMap model) {

		final String[] files = getFiles();

		final ArrayList<LogFileEntry> ret = new ArrayList<>();

		for (String fileName : files) {
			final File file = new File(fileName);
			// Files that are missing or unreadable are left out of the list rather than shown as
			// errors.
			if (file.exists() && file.canRead()) {
				ret.add(new LogFileEntry(fileName, new Date(file.lastModified()), Long.valueOf(file.length())));
			}
		}
		model.addAttribute("logs", ret);
		model.addAttribute("locale", RequestContextUtils.getLocale(request).getLanguage().toString());
		return "logs";
	}

	@DocumentedType("Liefert RuntimeMXBean Systeminformationen")
	@RequestMapping(value = "/runtimemx", method = RequestMethod.GET, produces = { MediaType.TEXT_PLAIN_VALUE })
	@Secured("ROLE_INSIGN_ADMIN")
	@ResponseBody
	public String uptime() throws JsonProcessingException {
		// A new mapper on each call keeps the override and the indenting out of every other
		// mapper.
		final ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		// bootClassPath throws on Java 9+; the interface's getters need no access to the JDK's implementation class
		mapper.configOverride(RuntimeMXBean.class).setIgnorals(JsonIgnoreProperties.Value.forIgnoredProperties("bootClassPath"));
		// The writer is bound to the RuntimeMXBean interface, so serialisation uses that type and
		// the override registered above.
		return mapper.writerFor(RuntimeMXBean.class).writeValueAsString(ManagementFactory.getRuntimeMXBean());
	}

	private static File extractionTargetFile(File dir, String displayname) {
		// Slashes and backslashes become underscores, so a display name cannot create subfolders.
		// A null name becomes "null".
		final String base = String.valueOf(displayname).replaceAll("[\\\\/]", "_");
		File target = new File(dir, base + ".pdf");
		// If "Report.pdf" already exists, the file becomes "Report (1).pdf", then "Report
		// (2).pdf", so same-named documents in one folder never overwrite each other.
		for (int i = 1; target.exists(); i++) {
			target = new File(dir, base + " (" + i + ").pdf");
		}
		return target;
	}

	private String[] getFiles() {
		// These two names form the whole allow-list for logreader, logrollover and the logs view.
		return new String[] {
				log4JInitListener.createDebugFilename(),
				log4JInitListener.createErrorFilename() };
	}

	@ExceptionHandler(value = Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
			throws Exception {
		// Every exception thrown by this controller's handlers goes to the base service's shared
		// handling.
		getBaseservice().handleExceptions(request, response, exp);
	}


	@Override
	public void propertiesRealoded() {

	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public InSignBaseService getInSignBaseService() {
		return inSignBaseService;
	}

	public void setInSignBaseService(InSignBaseService inSignBaseService) {
		this.inSignBaseService = inSignBaseService;
	}

	// Returns the live map that the extraction endpoints read and write, not a copy.
	public HashMap<String, File> getExtractionZipMap() {
		return extractionZipMap;
	}

	public void setExtractionZipMap(HashMap<String, File> extractionZipMap) {
		this.extractionZipMap = extractionZipMap;
	}

	public HashMap<String, Object> getExtractionProgressMap() {
		return extractionProgressMap;
	}

	public void setExtractionProgressMap(HashMap<String, Object> extractionProgressMap) {
		this.extractionProgressMap = extractionProgressMap;
	}

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public AppConfiguration getAppConfiguration() {
		return appConfiguration;
	}

	public void setAppConfiguration(AppConfiguration appConfiguration) {
		this.appConfiguration = appConfiguration;
	}

	public void setSessiondao(ISessionDAO sessiondao) {
		this.sessiondao = sessiondao;
	}

	public ISessionDAO getSessiondao() {
		return sessiondao;
	}

	public IS2MessageSource getIs2MessageSource() {
		return is2MessageSource;
	}

	public void setIs2MessageSource(IS2MessageSource is2MessageSource) {
		this.is2MessageSource = is2MessageSource;
	}

	public Log4JInitListener getLog4JInitListener() {
		return log4JInitListener;
	}

	public void setLog4JInitListener(Log4JInitListener log4jInitListener) {
		log4JInitListener = log4jInitListener;
	}

	public void setSignEngine(ISignEngine signEngine) {
		this.signEngine = signEngine;
	}

	public ISignEngine getSignEngine() {
		return signEngine;
	}

	@Data
	@AllArgsConstructor
	public class LogFileEntry {
		private final String name;
		private final Date date;
		private final Long size;
	}
}
