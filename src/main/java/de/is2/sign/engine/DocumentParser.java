/*
 * Answers page-count and page-geometry questions for stored documents, reading PDFs with a fresh
 * PdfReader on each call and images through ImageIO. Results are cached under the storage
 * checksum, with the page index appended for per-page queries. Documents with identical content
 * therefore share entries, and a stored document's bytes must not change unless its checksum
 * changes too.
 */
package de.is2.sign.engine;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DocumentParser {

    /**
     * Passes the owner password as bytes in the platform default charset. When the password is
     * empty or missing it passes null, so the reader opens without a password.
     */
    protected PdfReader getPDFReader(Document doc) throws IOException, DocumentStoreException {
        return new PdfReader(doc.createInputStream(), StringUtils.isNotEmpty(doc.getOwnerPasswordForReading()) ? doc.getOwnerPasswordForReading().getBytes() : null);
    }

    @Cacheable(value = "pdfparserpagesize", key = "#p0.documentStorage.checksum.concat(#p1)")
    public Rectangle getPageSize(Document doc, int page) throws IOException, DocumentStoreException {
        if (doc.getDocumentStorage().getDocumentType().isPDF()) {
            return getPDFReader(doc).getCropBox(page + 1);
        } else {
            ImageInputStream in = ImageIO.createImageInputStream(doc.getDocumentStorage().createInputStream());
            try {
                final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    // The reader is disposed and the stream closed even when reading the
                    // dimensions fails.
                    try {
                        reader.setInput(in);
                        return new Rectangle(0f, 0f, reader.getWidth(0), reader.getHeight(0));
                    } finally {
                        reader.dispose();
                    }
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            return null;
        }
    }

    /**
     * Returns -1 when the document, its storage or its type is missing, the PdfReader page count
     * for PDFs, and 1 for every other type.
     */
    @Cacheable(value = "pdfparsernumberofpages", key = "#p0.documentStorage.checksum")
    public int getNumberOfPages(Document doc) throws IOException, DocumentStoreException {
        if (doc == null || doc.getDocumentStorage() == null || doc.getDocumentStorage().getDocumentType() == null) {
            return -1;
        }
        if (doc.getDocumentStorage().getDocumentType().isPDF()) {
            return getPDFReader(doc).getNumberOfPages();
        } else {
            return 1;//not a pdf? only single page!
        }
    }

    /**
     * Returns one width/height ratio per page for PDFs, measured after rotation; for images it
     * returns a single ratio from the fully decoded image.
     */
    @Cacheable(value = "pdfparserpageratio", key = "#p0.documentStorage.checksum")
    public float[] getPageRatio(Document doc) throws IOException, DocumentStoreException {
        DocumentType type = doc.getDocumentStorage().getDocumentType();
        if (type.isPDF()) {
            PdfReader reader = getPDFReader(doc);
            int pages = reader.getNumberOfPages();
            float[] ret = new float[pages];

            //GET PAGE RATIOS
            for (int i = 0; i < pages; i++) {
                Rectangle rec = reader.getCropBox(i + 1);
                //take rotation into account!
                for (int rotation = reader.getPageRotation(i + 1); rotation != 0; rotation -= 90) {
                    rec = rec.rotate();
                }
                ret[i] = rec.getWidth() / rec.getHeight();
            }

            return ret;
        } else {
            //take bufferedimage->dimensions
            BufferedImage bimg = ImageIO.read(doc.getDocumentStorage().createInputStream());
            return new float[]{(float) bimg.getWidth() / bimg.getHeight()};
        }
    }

    /**
     * Always the short side divided by the long side, so portrait and landscape A4 (595 x 842)
     * both give about 0.707. Rotation is not applied, since getPageSize ignores it.
     */
    @Cacheable(value = "pdfparseraspect", key = "#p0.documentStorage.checksum.concat(#p1)")
    public double getPageAspectRatio(Document doc, int page) throws IOException, DocumentStoreException {
        Rectangle size = getPageSize(doc, page);
        double pageWidth = size.getWidth();
        double pageHeight = size.getHeight();
        if (pageWidth > pageHeight) {
            return (pageHeight / pageWidth);
        } else {
            return (pageWidth / pageHeight);
        }
    }
}
