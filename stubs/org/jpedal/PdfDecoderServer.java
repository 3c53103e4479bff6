// Stands in for org.jpedal.PdfDecoderServer, the headless page decoder of the JPedal library, which no Maven
// registry serves (OpenViewerFX only has PdfDecoderFX, a JavaFX pane). Only the members PDF2BitmapJPedal calls:
// opening, settings, page decoding, forms and the object reader are OpenViewerFX's own FileAccess, Parser,
// DecoderOptions and AcroRenderer wired as PdfDecoderFX wires them, without JavaFX; a page image is rendered
// by PDFBox 1.8 at the scale JPedal's settings give.
package org.jpedal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ExternalHandlers;
import org.jpedal.fonts.FontMappings;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfResources;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.parser.DecoderResults;
import org.jpedal.render.SwingDisplay;

public class PdfDecoderServer {

    private final DecoderOptions options = new DecoderOptions();
    private final ExternalHandlers externalHandlers = new ExternalHandlers();
    private final PdfResources res = new PdfResources();
    private final FileAccess fileAccess = new FileAccess(externalHandlers, res, options);
    private final Parser parser = new Parser(externalHandlers, options, fileAccess, res, new DecoderResults());

    /** The same document for PDFBox, which renders the pages. */
    private PDDocument document;

    public PdfDecoderServer(boolean render) {
        options.setRenderPage(render);
        if (!FontMappings.fontsInitialised) {
            FontMappings.initFonts();
            FontMappings.fontsInitialised = true;
        }
    }

    public void openPdfArray(byte[] data, String password) throws PdfException {
        if (fileAccess.isOpen) {
            closePdfFile();
        }
        parser.resetOnOpen();
        externalHandlers.openPdfFile(null);
        fileAccess.openPdfArray(data, password);
        try {
            document = PDDocument.load(new ByteArrayInputStream(data));
            if (document.isEncrypted()) {
                document.openProtection(new StandardDecryptionMaterial(password == null ? "" : password));
            }
        } catch (Exception e) {
            throw new PdfException("PDF cannot be opened: " + e.getMessage(), e);
        }
    }

    public void modifyNonstaticJPedalParameters(Map<Integer, Object> values) throws PdfException {
        options.set(values);
    }

    public void useTextExtraction() {
        options.setXMLExtraction(false);
    }

    /**
     * The page (first is 1) as image, sized as JPedalSettings.EXTRACT_AT_PAGE_SIZE with
     * PAGE_SIZE_OVERRIDES_IMAGE ask; below 72 dpi only with ALLOW_PAGES_SMALLER_THAN_PAGE_SIZE.
     * Without a page size the page is rendered at 72 dpi.
     */
    public BufferedImage getPageAsHiRes(int page) throws PdfException {
        float scale = options.getImageDimensions(page, fileAccess.getPdfPageData());
        if (scale <= 0 || (scale < 1 && !Boolean.TRUE.equals(options.getInstance_allowPagesSmallerThanPageSize()))) {
            scale = 1;
        }
        try {
            PDPage pdPage = (PDPage) document.getDocumentCatalog().getAllPages().get(page - 1);
            // PDFBox renders at whole dots per inch: render just above the scale and reduce to it
            int dpi = (int) Math.ceil(72 * scale);
            BufferedImage image = pdPage.convertToImage(BufferedImage.TYPE_INT_RGB, dpi);
            int width = Math.round(image.getWidth() * 72 * scale / dpi);
            int height = Math.round(image.getHeight() * 72 * scale / dpi);
            if (width == image.getWidth() && height == image.getHeight()) {
                return image;
            }
            BufferedImage sized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = sized.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            return sized;
        } catch (Exception e) {
            throw new PdfException("Page " + page + " cannot be rendered: " + e.getMessage(), e);
        }
    }

    /** Decodes the page (first is 1), which also reads its form fields into the form renderer. */
    public void decodePage(int page) {
        fileAccess.setDVR(new SwingDisplay(page, fileAccess.getObjectStore(), false));
        parser.decodePage(page);
    }

    public AcroRenderer getFormRenderer() {
        return externalHandlers.getFormRenderer();
    }

    @Deprecated
    public PdfObjectReader getIO() {
        return parser.getIO();
    }

    public void closePdfFile() {
        fileAccess.closePdfFile();
        if (document != null) {
            try {
                document.close();
            } catch (Exception e) {
                // the document is given up anyway
            }
            document = null;
        }
    }
}
