/*
 * Builds a CSS string by filling the ${key} placeholders of the classpath template
 * customer-styles-template.css with values from a properties source. The source is fetched by HTTP
 * GET when the argument parses as a URL, otherwise loaded from the classpath under ../../css/.
 * Placeholders without a value are removed.
 */
package de.is2.sign.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Füllt die ${...}-Platzhalter aus customer-styles-template.css mit den Werten aus externen Properties (URL oder Datei).
 * Platzhalter ohne Wert werden entfernt.
 */
@Component
@Scope("singleton")
public class InSignExternalPropertiesParser {

	public String getProperty(String externalPropertiesURL) throws IOException {
		Properties props = getProps(externalPropertiesURL);
		String stylesTemplate = getFileAsString("customer-styles-template.css");
		// The non-greedy group captures each key separately, e.g. "${a}x${b}" gives keys a and b.
		Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
		StringBuffer buffer = new StringBuffer();
		Matcher matcher = pattern.matcher(stylesTemplate);
		while (matcher.find()) {
			final Object o = props.get(matcher.group(1));
			// An empty replacement followed by a plain append keeps $ and \ in property values
			// from being read as group references.
			matcher.appendReplacement(buffer, "");
			if (o != null) {
				buffer.append(o.toString());
			}

		}
		matcher.appendTail(buffer);
		return buffer.toString();

	}

	protected Properties getProps(String path) throws IOException {
		Properties props = new Properties();

		// Any string that java.net.URL accepts, i.e. with a known protocol, takes the connection
		// branch.
		if (isValidURL(path)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			props.load(conn.getInputStream());
		} else {
			props.load(getFileAsInputStream(".." + File.separator + ".." + File.separator + "css" + File.separator + path));
		}
		return props;

	}

	private boolean isValidURL(String path) {
		try {
			new URL(path);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	protected static String getFileAsString(String filename) throws IOException {
		// The template is read with the platform default charset.
		return IOUtils.toString(new ClassPathResource(filename).getInputStream());
	}

	protected static InputStream getFileAsInputStream(String filename) throws IOException {
		return new ClassPathResource(filename).getInputStream();
	}

}
