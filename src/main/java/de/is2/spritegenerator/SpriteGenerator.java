/*
 * Builds one CSS stylesheet from the image files under /css/sprites and rebuilds it whenever that
 * folder changes. Each readable png, jpg, jpeg or gif is read as bytes, passed through
 * SpriteProcessor.modify and decoded with ImageIO. Each image becomes one CSS rule whose class
 * name comes from the file name, with suffixes turned into pseudo-classes. Small non-JPEG images
 * are inlined as base64 data URIs, and the rest are referenced by file name. init builds once,
 * then starts a watcher thread that calls onResourceChanged, which reassigns spritesCSS and
 * imageResources; the getters return whatever was last assigned.
 */
package de.is2.spritegenerator;

import de.is2.properties.internal.PropertiesWatcher;
import de.is2.properties.internal.PropertiesWatcherFactory;
import de.is2.sign.service.Log;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class SpriteGenerator implements PropertiesWatcher.EventPublisher {

	/**
	 * This is a byte limit, and negative values act as 0 through NumberUtils.max; with 2048, a
	 * 3000-byte gif is referenced by name, while a 1500-byte png becomes
	 * "data:image/png;base64,...".
	 */
	@Value("${rendering.sprite.size.admissioncondition}")
	private int spriteAdmissionCondition;

	/**
	 * Holds the sorted, concatenated rules; it is reassigned only at the end of a successful
	 * generateSpritesData.
	 */
	private byte[] spritesCSS;
	/**
	 * Maps file name to raw file bytes, and is replaced at the start of each generation run.
	 */
	private Map<String, byte[]> imageResources = new HashMap<>();

	@Autowired
	private ApplicationContext context;

	@Autowired
	private SpriteProcessor processor;

	@Autowired
	private PropertiesWatcherFactory propertiesWatcherFactory;

	@PostConstruct
	public void init() {
		try {
			generateSpritesData();
		} catch (IOException oEx) {
			// Wrapping the checked exception makes bean creation fail, so the application does not
			// start without sprites.
			throw new RuntimeException(oEx);
		}
		startWatching();
	}

	public void startWatching() {
		try {
			// Any failure here is only logged, so the application still runs but does not
			// regenerate on file changes.
			PropertiesWatcher watcher = this.propertiesWatcherFactory.create(context.getResources("/css/sprites"), this);
			if (watcher == null) {
				throw new IOException("Watcher for /css/sprites cannot be created.");
			}
			Executors.newSingleThreadExecutor().execute(watcher);
		} catch (Exception e) {
			Log.jlog.error("Unable to start properties file watcher", e);
		}
	}

	public void onResourceChanged(Resource resource) {
		Log.jlog.info("Spritegenerator: Dateisystem Änderung erkannt. Sprites werden neu erzeugt.");
		try {
			// Everything is rebuilt, whichever resource changed; after an IOException, the old
			// spritesCSS stays, but imageResources has already been replaced.
			generateSpritesData();
		} catch (IOException e) {
			Log.jlog.error("Error generating sprites.", e);
		}
	}

	public void generateSpritesData() throws IOException {
		ArrayList<String> css = new ArrayList<String>();

		imageResources = loadAllImages();
		Map<String, BufferedImage> allImages = loadImages(imageResources);

		Log.jlog.debug("Spritegenerator: Verarbeite " + allImages.size() + " Images.");

		HashMap<String, Rectangle> sizecheckmap = new HashMap<String, Rectangle>();
		for (Map.Entry<String, BufferedImage> elem : allImages.entrySet()) {
			// The loader's extension filter makes sure a dot exists, so lastIndexOf never returns
			// -1 here.
			String spritename = elem.getKey().substring(0, elem.getKey().lastIndexOf("."));
			// For "Button_Hover.png", spritename is "Button_Hover", the CSS name is "button:hover"
			// and the check name is "Button".
			String cssspritename = parseSpriteName(spritename);
			String checkname = parseCheckName(spritename);
			
			checksize(sizecheckmap, elem.getKey(), checkname, elem.getValue());

			// The placeholders are filled below: height goes before width, and the directive sits
			// right after the url.
			String cssline = ".#name#{background:url(#data#)#directive#;#h##w#}";
	
			if (isRepeatingOrScaling(elem.getKey())) {
				int posrep = spritename.indexOf("_repeat");
				// For "bar_repeat-x.png", posrep is 3 and cssdir is "repeat-x"; a name that has
				// only "_scale" gets "no-repeat". These rules carry no size, so the element can
				// stretch, and hover also adds :focus.
				String cssdir = posrep >= 0 ? spritename.substring(posrep + 1, spritename.length()) : "no-repeat";
				cssline = cssline.replaceAll("#directive#", cssdir).replaceAll("#name#", cssspritename.replaceAll(
						"(.*):hover", "$1:hover, .$1:focus, .$1.hover")
						.replaceAll("(.*):active", "$1:active, .$1.active")).replaceAll("#w#", "").replaceAll("#h#", "");
			} else {
				// For "button:hover" at 30x20, this gives ".button:hover,
				// .button.hover{background:url(...)no-repeat;height: 20px;width: 30px;}".
				cssline = cssline
						.replaceAll("#directive#", "no-repeat")
						.replaceAll(
								"#name#",
								cssspritename.replaceAll("(.*):hover", "$1:hover, .$1.hover").replaceAll(
										"(.*):active", "$1:active, .$1.active"))
						.replaceAll("#w#", "width: " + String.valueOf(elem.getValue().getWidth()) + "px;")
						.replaceAll("#h#", "height: " + String.valueOf(elem.getValue().getHeight()) + "px;");

			}

			String data = "";
			byte[] resource = imageResources.get(elem.getKey());
			// The lowercase extension is used only for the JPEG test; the data URI below keeps the
			// file's original extension case.
			String ext = elem.getKey().substring((elem.getKey().lastIndexOf(".") + 1)).toLowerCase();
			// Large images and JPEGs are referenced by file name, all others are inlined as data URI
			if (resource.length > NumberUtils.max(new int[] { spriteAdmissionCondition, 0 })
					|| ext.equals("jpg") || ext.equals("jpeg")) {

				data = elem.getKey();

			} else {
				data = "data:image/" + elem.getKey().substring((elem.getKey().lastIndexOf(".") + 1)) + ";base64,"
						+ toBase64(resource);
			}

			cssline = cssline.replaceAll("#data#", data);
			css.add(cssline);

		}

		// Publishing the finished bytes in one assignment means readers never see a half-built
		// stylesheet.
		this.spritesCSS = writeCSS(css);

		// Integer division means a stylesheet under 1024 bytes logs as 0kB.
		Log.jlog.debug("Spritegenerator:  css is " + spritesCSS.length / 1024 + "kB.");
	}

	private String toBase64(byte[] resource) throws IOException {
		String data;
		data = DatatypeConverter.printBase64Binary(resource);
		return data;
	}

	private byte[] writeCSS(ArrayList<String> css) throws IOException {
		// Only the copies used for comparing get ":1" and ":2", so a name's hover rule sorts
		// before its active rule, and the stored strings stay unchanged.
		Collections.sort(css, new Comparator<String>() {
			public int compare(String o1, String o2) {
				o1 = o1.replaceFirst(":hover", ":1");
				o1 = o1.replaceFirst(":active", ":2");
				o2 = o2.replaceFirst(":hover", ":1");
				o2 = o2.replaceFirst(":active", ":2");

				return o1.compareTo(o2);
			}
		});
		// Rules are joined without separators or line breaks.
		StringBuffer csstxt = new StringBuffer();

		for (String csscur : css) {
			csstxt.append(csscur);
		}

		ByteArrayOutputStream cssbos = new ByteArrayOutputStream();
		// PrintWriter encodes with the platform default charset.
		PrintWriter writer = new PrintWriter(cssbos);

		writer.print(csstxt);
		// Closing flushes the writer's buffer into cssbos; without it, toByteArray could miss
		// text.
		writer.close();

		cssbos.close();

		return cssbos.toByteArray();

	}

	private String parseCheckName(String spritename) {
		// "_repeat-x" is removed before "_repeat" and "_mouseover" before "_mo", so no "-x" or
		// "useover" is left behind. Case is kept, so the hover, active and plain variants of one
		// name share a key.
		return spritename.replaceAll("(?i)_scale", "").replaceAll("(?i)_repeat-x", "").replaceAll("(?i)_repeat-y", "")
				.replaceAll("(?i)_repeat", "").replaceAll("(?i)_mouseover", "").replaceAll("(?i)_mo", "")
				.replaceAll("(?i)_hover", "").replaceAll("(?i)_active", "");
	}
	
	
	private String parseSpriteName(String spritename) {
		// This uses the same removal order as parseCheckName, but maps the state suffixes to
		// pseudo-classes and lowercases the result.
		return spritename.replaceAll("(?i)_scale", "").replaceAll("(?i)_repeat-x", "").replaceAll("(?i)_repeat-y", "")
				.replaceAll("(?i)_repeat", "").replaceAll("(?i)_mouseover", ":hover").replaceAll("(?i)_mo", ":hover")
				.replaceAll("(?i)_hover", ":hover").replaceAll("(?i)_active", ":active").toLowerCase();
	}

	private Map<String, byte[]> loadAllImages() throws IOException {

		HashMap<String, byte[]> map = new HashMap<String, byte[]>();

		try {
			// Only direct entries of the folder are matched, and the filter compares extensions
			// without regard to case.
			List<Resource> allImages = new ArrayList<Resource>(Arrays.asList(context.getResources("/css/sprites/*")));
			CollectionUtils.filter(allImages, new Predicate() {
				public boolean evaluate(Object object) {
					Resource res = (Resource) object;
					String fname = res.getFilename().toLowerCase();
					return res.isReadable()
							&& (fname.endsWith(".png") || fname.endsWith(".jpg") || fname.endsWith(".jpeg") || fname
									.endsWith(".gif"));
				}
			});

			for (Resource elem : allImages) {
				InputStream inputStream = elem.getInputStream();
				map.put(elem.getFilename(), IOUtils.toByteArray(inputStream));
				inputStream.close();

			}
		} catch (IOException exp) {
			// An IOException ends loading early and returns the images read so far; an empty map
			// yields an empty stylesheet.
			Log.jlog.warn("Sprites cannot be found. Skipping sprite-generation.");
		}
		return map;
	}

	private Map<String, BufferedImage> loadImages(Map<String, byte[]> imageResources) throws InternalError {
		Map<String, BufferedImage> imgmap = new HashMap<String, BufferedImage>();

		for (Map.Entry<String, byte[]> elem : imageResources.entrySet()) {

			BufferedImage img = null;

			try {
				// ImageIO.read returns null for a format it cannot decode, which becomes an
				// InternalError. That, like the IllegalArgumentException below, is unchecked and
				// aborts the whole generation run.
				img = ImageIO.read(new ByteArrayInputStream(processor.modify(elem.getValue(), elem.getKey())));

				if (img == null)
					throw new InternalError("Spritegenerator: Error reading file " + elem.getKey());

				imgmap.put(elem.getKey(), img);
			} catch (IOException e) {
				throw new IllegalArgumentException("Spritegenerator: Error reading file", e);
			}

		}

		return imgmap;
	}

	private void checksize(HashMap<String, Rectangle> sizecheckmap, String filename, String checkname,
			BufferedImage img) {
		Rectangle checksize = sizecheckmap.get(checkname);
		if (checksize != null) {
			// Each image is compared only with the last one stored under the same check name, in
			// HashMap iteration order.
			if (checksize.getWidth() != img.getWidth() || checksize.getHeight() != img.getHeight()) {
				Log.jlog.warn("Abweichung in Höhe/Breite bei " + filename
						+ ". Die Größe der active/hover/mouseover Images ist nicht identisch.");
			}
		}
		// The newest size always replaces the stored one, even after a mismatch.
		sizecheckmap.put(checkname, new Rectangle(0, 0, img.getWidth(), img.getHeight()));
	}

	private boolean isRepeatingOrScaling(String filename) {
		String name = filename.toLowerCase();
		return name.contains("_repeat") || name.contains("_scale");
	}

	public int getSpriteAdmissionCondition() {
		return spriteAdmissionCondition;
	}

	public byte[] getSpritesCSS() {
		return spritesCSS;
	}

	public Map<String, byte[]> getImageResources() {
		return imageResources;
	}

}
