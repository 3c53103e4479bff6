package de.is2.sign.engine.pdf2bmp;

import com.lowagie.text.DocumentException;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.FormStripper;
import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.png.PNGWriter;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jpedal.PdfDecoderServer;
import org.jpedal.constants.JPedalSettings;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.FontMappings;
import org.jpedal.io.PdfFileReader;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PageObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.ehcache.EhCacheCacheManager;

/**
 *
 * This Implementation uses the jPedal Library to convert pdf pages to bitmaps.
 *
 *
 */
public class PDF2BitmapJPedal implements PDF2BitmapProvider,
			PropertyReloadingWatcher {

	/** This constant holds the name of the cache configuration. */
	public static final String PAGE_CACHE = "pages";

	/** Timestamps of debug steps. */
	private static final Map<String, Long> DEBUGMAP = new HashMap<String, Long>();

	@Value("${pdfbitmap.resolution}")
	private String resolution;

	@Value("${pdfbitmap.resolutionThumb}")
	private String resolutionThumb;

	@Value("${pdfbitmap.format}")
	private String format;

	@Value("${pdfbitmap.thumbformat}")
	private String thumbformat;

	@Autowired
	@Qualifier("formStripper")
	private FormStripper formStripper;

	@Autowired
	@Qualifier("PNGWriter")
	private PNGWriter pngWriter;

	@Autowired
	@Qualifier("cacheManager")
	private EhCacheCacheManager cacheManager;

	/**
	 * This constructor instanciates a new PDF2BitmapJPedal.
	 */
	public PDF2BitmapJPedal() {
		Log.jlog.info("Using " + this.getClass().getName());
		// Set font replacements
		FontMappings.setFontReplacements();
	}

	/**
	 * This method gets a rendered pdfpage as a representation in the PNG
	 * image format, example: thumbnails, previews.
	 *
	 * @param param
	 *            the container for the information on how to render
	 * @param outputStream
	 *            the stream of the rendered page.
	 * @param ownerPassword
	 *            password to open secured pdfs.
	 *
	 */
	@Override
	public void getPage(final RenderParam param,
			final OutputStream outputStream,
			final String ownerPassword)
				throws IOException,
					DocumentException,
					SignEngineException,
					DocumentStoreException {
		long start = System.currentTimeMillis();

		// Stripes form fields, if necessary.
		byte[] strippedPDF = formStripper.removeFormFields(param, ownerPassword);
		// create HashMap for rendering
		HashMap<Integer, Object> map = new HashMap<Integer, Object>();

		// The configured resolution has the form WIDTHxHEIGHT. For example, "800x600" splits into
		// {"800", "600"}, which is passed as the page size to extract at.
		String[] res = param.isMakeThumbnail() ? resolutionThumb.split("x") : resolution.split("x");
		String isThumb = param.isMakeThumbnail() ? "thumb" : "";
		String isStripped = param.isStripformfields() ? "stripped" : "";

		// jpedal uses page numbers beginning at one
		int page = param.getPage() + 1;
		// A new decoder is created for each call, and it is closed in the finally block.
		PdfDecoderServer pdfdecoderserver = new PdfDecoderServer(true);
		BufferedOutputStream buffer = new BufferedOutputStream(outputStream);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		map.put(JPedalSettings.EXTRACT_AT_PAGE_SIZE, res);

		map.put(JPedalSettings.PAGE_SIZE_OVERRIDES_IMAGE, Boolean.TRUE);
		map.put(JPedalSettings.ALLOW_PAGES_SMALLER_THAN_PAGE_SIZE, Boolean.TRUE);
		// cache images and objects in memory
		PdfFileReader.alwaysCacheInMemory = -1;

		try {
			// open file
			pdfdecoderserver.openPdfArray(strippedPDF, ownerPassword);

			pdfdecoderserver.modifyNonstaticJPedalParameters(map);

			pdfdecoderserver.useTextExtraction();

			// get file as an image in memory
			BufferedImage pageImage = pdfdecoderserver.getPageAsHiRes(page);
			// The image is encoded completely in memory before any byte reaches the caller's
			// stream.
			float colorFullness = pngWriter.writePNG(pageImage, baos,
					param.isMakeThumbnail());

			// get bytes
			byte[] newBytesPdf = baos.toByteArray();

			// writes to the stream
			IOUtils.write(newBytesPdf, buffer);

			// Logger
			if (Log.jlog.isDebugEnabled()) {
				// The size in kb uses integer division, so 2047 bytes is logged as 1kb.
				long dur = System.currentTimeMillis() - start;
				Log.jlog.debug("rendering page" + isThumb + " " + page + ":"
						+ isStripped + " in " + StringUtils.join(res, "x")
						+ " took " + dur + "ms and produced "
						+ (baos.size() / 1024) + "kb. colorfullness="
						+ colorFullness);
			}
		} catch (PdfException e) {
			// Only PdfException is wrapped. IOException and the other declared exceptions reach
			// the caller unchanged.
			throw new SignEngineException("Error rendering PDF", e);
		} finally {
			// Closing the buffer flushes the PNG bytes into the caller's stream and then closes
			// that stream. This also happens when rendering fails.
			pdfdecoderserver.closePdfFile();
			buffer.close();
			baos.close();
		}
	}

	@SuppressWarnings({
		"unchecked"
	})
	private String getFormFieldHash(final RenderParam param,
			final int page,
			final PdfDecoderServer pdfdecoderserver) {
		String formFieldHash = "";
		// Stripped and thumbnail renders get an empty hash and skip decoding the form fields.
		if (!param.isStripformfields() && !param.isMakeThumbnail()) {
			pdfdecoderserver.decodePage(page);

			List<FormObject>[] formListArray = pdfdecoderserver.getFormRenderer().getCompData().getFormList(true);

			// The form list array is indexed by the one-based page number.
			List<FormObject> formList = formListArray[page];

			// Sorting by object reference id keeps the hash independent of the order the renderer
			// returns. The renderer's list itself is reordered.
			Collections.sort(formList, new FormObjectComparator());

			byte[] bytesSignature = new byte[] {};

			StringBuilder formStrings = new StringBuilder();

			for (FormObject form : formList) {
				// Form objects of type 11 contribute signature bytes. All other form objects
				// contribute their value text.
				if (form.getFormType() == 11) {
					FormObject sigObject = (FormObject) form.getDictionary(38);

					if (sigObject != null) {
						if (!sigObject.getTextStreamValue(1568843969).isEmpty()) {
							bytesSignature = ArrayUtils.addAll(bytesSignature, sigObject.getTextStreamValueAsByte(1216184967));
						}
					}
				} else {
					formStrings.append(form.getFormValue());
				}
			}

			// Two SHA-256 hex digests of 64 characters each are joined, giving a 128-character
			// key.
			formFieldHash = DigestUtils.sha256Hex(bytesSignature) + DigestUtils.sha256Hex(formStrings.toString());
		}
		return formFieldHash;
	}

	private String getPageHash(final int page, final PdfDecoderServer pdfdecoderserver) {
		@SuppressWarnings("deprecation")
		PdfObjectReader objectReader = pdfdecoderserver.getIO();

		String referenceforPage = objectReader.getReferenceforPage(page);

		PageObject pageObject = new PageObject(referenceforPage);

		pageObject.setPageNumber(page);

		PdfFileReader fileReader = objectReader.getObjectReader();

		fileReader.readObject(pageObject);

		byte[] bytesPdfPage = fileReader.readPageIntoStream(pageObject);

		// The hash covers the raw bytes of the page stream only.
		String pageHash = DigestUtils.sha256Hex(bytesPdfPage);
		return pageHash;
	}

	/**
	 * It's called if the property-reloading mechanism is triggered.
	 */
	@Override
	public void propertiesRealoded() {
		Cache cache = cacheManager.getCache(PAGE_CACHE);
		// The whole page cache is emptied, because cached renders may depend on the reloaded
		// resolution or format properties.
		cache.clear();
	}

	/**
	 * This Method sets the format of the pdf previewpages.
	 *
	 * @param format
	 *            the format
	 */
	public void setFormat(final String format) {
		this.format = format;
	}

	/**
	 * This Method returns a String containing the format of the pdf previewpage.
	 *
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * This Method sets the format of the pdf thumbnails.
	 *
	 * @param thumbformat
	 *            the thumbformat
	 */
	public void setThumbformat(final String thumbformat) {
		this.thumbformat = thumbformat;
	}

	/**
	 * This Method returns a String containing the format of the pdf thumbnails.
	 *
	 * @return the thumbformat
	 */
	public String getThumbformat() {
		return thumbformat;
	}

	/** Orders form objects by their object reference id. */
	private static class FormObjectComparator implements Comparator<FormObject> {

		@Override
		public int compare(final FormObject obj1, final FormObject obj2) {
			// The ids are compared explicitly instead of subtracted, so large ids cannot overflow
			// the sign of the result.
			int refID1 = obj1.getObjectRefID();
			int refID2 = obj2.getObjectRefID();

			if (refID1 > refID2) {
				return 1;
			} else if (refID1 < refID2) {
				return -1;
			} else {
				return 0;
			}
		}
	}

}
