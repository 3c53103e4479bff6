/*
 * Derives version strings from the package manifest and builds cache-busting HTML tags for CSS and
 * JS files. version() resolves a file through the servlet context and hashes it with SHA-256 to
 * build a query suffix. If that fails it uses the implementation version, or as a last resort a
 * relative path. The tag is kept per filename in a static map that all requests share.
 * getAppVersion and getTimestamp split the specification version into its text and its "dd.dd.dddd
 * dd:dd" timestamp part. getCacheBustingAppVersion computes a digits-only token once and keeps it
 * in a static field.
 */
package de.is2;

import de.is2.sign.service.Log;
import de.is2.sign.util.SHA256Checksum;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class Version {
	
	// Cache der erzeugten Tags je Dateiname
	private static final ConcurrentHashMap<String, String> cachemap = new ConcurrentHashMap<String, String>();

	public static boolean canaccessfiles(HttpServletRequest request) {
		// getRealPath returns null when the container cannot map the path to a file on disk, so
		// this reports whether the webapp content is reachable as files.
		return request.getSession().getServletContext().getRealPath("META-INF/MANIFEST.MF") != null;
	}

	public static String getAppVersion() {
		String appVersion = Version.class.getPackage().getSpecificationVersion();
		if (appVersion == null) {
			return "";
		}
		Pattern pattern = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}\\s\\d{2}:\\d{2}");
		Matcher matcher = pattern.matcher(appVersion);
		if (matcher.find()) {
			// replaceAll removes every timestamp-shaped part and does not trim. A spec version of
			// "2.1 " followed by such a timestamp comes back as "2.1 ", with the space kept.
			appVersion = matcher.replaceAll("");
		}
		return appVersion;
	}
	
	public static String getTimestamp() {
		String versionInfo = Version.class.getPackage().getSpecificationVersion();
		if (versionInfo == null) {
			return "";
		}
		String timestamp = "";
		Pattern pattern = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}\\s\\d{2}:\\d{2}");
		Matcher matcher = pattern.matcher(versionInfo);
		if (matcher.find()) {
			// Only the first timestamp-shaped match is returned. No match yields "", and so does a
			// missing specification version.
			timestamp = versionInfo.substring(matcher.start(), matcher.end());
		}
		return timestamp;
	}

	/**
	 * Ermittelt html-code zur verknüpfung mit dem css oder js, abhängig vom checksum der js oder css Datei. Der retval kann direkt in dem head {@code <head>} eingefügt werden.
	 * @param filename der filename relativ zum root des Context.
	 * @param request der request
	 * @return link zur checksumcodierten Datei
	 */
	public static String version(String filename, HttpServletRequest request) {

		// The lookup and the later put are two separate steps. Two concurrent first calls may both
		// compute the tag, and the later put wins with an equal value.
		String cacheentry = cachemap.get(filename);
		if (cacheentry != null) {
			return cacheentry;
		}

		String maven_project_version = Version.class.getPackage().getImplementationVersion();

		String realpath = null;

		// getSession() creates a session when the request has none, so even a first anonymous
		// request gets one here.
		realpath = request.getSession().getServletContext().getRealPath(filename);
		String outpath = null;

		// standardmethode zum bestimmen der version;
		if (realpath != null && realpath.trim().length() > 0) {
			File file = new File(realpath);
			if (file.exists()) {
				try {
					FileInputStream instream = new FileInputStream(file);
					String checksum = SHA256Checksum.getChecksum(instream);
					instream.close();
					// The checksum follows "?v" directly, with no "=". With context "/app",
					// filename "css/a.css" and checksum "ab12" this gives "/app/css/a.css?vab12".
					// A filename with a leading slash yields a double slash.
					outpath = request.getContextPath() + "/" + filename + "?v" + checksum;
				} catch (Exception e) {
				}
			} else { // die dateien existieren nicht im exploded mode - es scheint so, als ob man im jar oder im war ist
				if (canaccessfiles(request)) {
					// An empty outpath is not null, so the fallbacks below are skipped, no tag is
					// emitted and "" is cached.
					outpath = "";  // es wird nichts eingebended, da die Datei ja direkt mit dem docbase mitgeliefert ist
				}
			}
		}

		// Ersatzverfahren zum bestimmen der Version über das maven project
		if (outpath == null) {
			if (maven_project_version != null && maven_project_version.trim().length() > 0) {
				// The fallback uses the same URL shape with the implementation version, e.g.
				// "/app/css/a.css?v1.4". Every file then changes its suffix only on a new build.
				outpath = request.getContextPath() + "/" + filename + "?v" + maven_project_version;
			} else {
				// als letzter versuch wird die version ignoriert und die Datei relativ referenziert.
				outpath = "../" + filename;
			}
		}

		// abhängig von dem dateityp wird dann das tag zusammengebaut

		String retval = "";
		// Filenames that end neither in .css nor in .js (compared case-insensitively) also produce
		// "", and that value is cached.
		if (outpath.trim().length() > 0) {
			if (filename.toLowerCase().endsWith(".css")) {
				retval = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + outpath + "\"/>";
			} else if (filename.toLowerCase().endsWith(".js")) {
				retval = "<script type=\"text/javascript\" src=\"" + outpath + "\" charset=\"utf-8\"></script>";
			}
		}

		cachemap.put(filename, retval);

		Log.jlog.info("version für " + filename + " aktualisiert");

		return retval;
	}

	private static String cacheBustVersion;

	public static String getCacheBustingAppVersion() {
		if (cacheBustVersion != null) {
			return cacheBustVersion;
		}
		String appVersion = Version.class.getPackage().getSpecificationVersion();
		if (appVersion == null || appVersion.trim().length() == 0) {
			appVersion = "DEV-SNAPSHOT";
		}
		// replaceAll takes "SNAPSHOT" as a regex, which here is literal. Then every non-digit is
		// stripped: "1.2.3" becomes "123", while a snapshot or a missing version turns into the
		// digits of a random UUID, which are fixed for this class lifetime.
		cacheBustVersion = appVersion.replaceAll("SNAPSHOT", "" + UUID.randomUUID()).replaceAll("[^0-9]", "").trim();
		return cacheBustVersion;
	}
}
