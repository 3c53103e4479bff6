/*
 * Unpacks an uploaded ZIP archive into session documents. Each entry is read fully into memory and
 * sorted by its lowercased name into PDF, image, summary or ignored. PDFs and images become new
 * Document objects obtained from the caller's IDocumentCreator. DocumentParser counts pages from
 * the stored bytes and type, so those are set first. PDFs then go through BiPRO and form-field
 * auto configuration, while images get a thumbnail rendered per page through the bitmap provider.
 */
package de.is2.sign.engine;

import com.lowagie.text.DocumentException;

import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.engine.pdf2bmp.PDF2BitmapProvider;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup yields a fresh instance with its own injected collaborators.
 */
@Component
@Scope("prototype")
public class ArchiveUnpacker {

    /**
     * Collaborators are injected by bean name. Only the parser and the bitmap provider have
     * setters, so only those two can be replaced after injection. The thumbnail loop reads the
     * provider through its getter, so a replacement takes effect there.
     */
    @Autowired
    @Qualifier("biPROAutoConfigure")
    private BiPROAutoConfigure biproautoconfig;
    @Autowired
    @Qualifier("formFieldsAutoConfigure")
    private FormFieldsAutoConfigure formautoconfig;
    @Autowired
    @Qualifier("documentParser")
    private DocumentParser documentParser;
    @Autowired
    @Qualifier("pdf2imgprovider")
    private PDF2BitmapProvider pDF2BitMapProvider;


    /**
     * Returns how many PDF and image entries became documents; summary and skipped entries are not
     * counted, so an archive holding only a summary returns 0. Any exception from reading, parsing
     * or auto configuration stops the remaining entries and propagates, and documents created for
     * earlier entries are not undone here.
     */
    public int unpackArchive(Session session, File tempfile, IDocumentCreator doccreate) throws IOException, DocumentStoreException,
            ZipException, NoSuchAlgorithmException, InterruptedException, DocumentException, SignEngineException, SignatureReadException {
        //Unpack:
        ZipFile zipfile = new ZipFile(tempfile);
        List headers = zipfile.getFileHeaders();
        int unpackedfilescount = 0;
        // Entries are handled in the order zip4j lists the headers; nothing is sorted.
        for (Object entry : headers) {
            FileHeader header = (FileHeader) entry;
            String filename = header.getFileName();
            filename = IOUtil.makefilename(filename);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The branches are tested in order on the lowercased name, so 'Summary.PDF' is
            // imported as a PDF document, not as the summary.
            if (filename.toLowerCase().endsWith(".pdf")) {
                Document doc = doccreate.createDocument(session);

                // Only the last extension is stripped: 'Antrag.v2.pdf' gets the display name
                // 'Antrag.v2', and a name without a dot is kept whole.
                int lastdot = filename.lastIndexOf(".");
                doc.setDisplayname(lastdot >= 0 ? filename.substring(0, lastdot) : filename);
                // The document gets the first product the session's product list yields when
                // iterated; with an empty list no product is set.
                if (!session.getProductList().isEmpty()) {
                    doc.setProduct(session.getProductList().iterator().next());
                }
                BufferedInputStream zipstream = new BufferedInputStream(zipfile.getInputStream(header));
                // The whole entry is buffered in memory, so its byte count serves as both file
                // size and uploaded size.
                IOUtils.copy(zipstream, data);
                zipstream.close();
                doc.getDocumentStorage().setFileSize((long) data.size());
                doc.getDocumentStorage().setDocumentType(DocumentType.PDF);
                doc.getDocumentStorage().setFileImage(data.toByteArray());
                doc.getDocumentStorage().setUploadedSize(doc.getDocumentStorage().getFileSize());
                doc.getDocumentStorage().setUploadedFileName(filename);
                // Page counting must come after the type and bytes are stored: DocumentParser
                // opens the PDF from this storage and returns -1 when no document type is set.
                doc.setNumberOfPages(documentParser.getNumberOfPages(doc));
                // Auto configuration runs only once the page count is set, BiPRO first and then
                // form fields.
                biproautoconfig.autoConfigureBiPRO262Document(doc, session);
                formautoconfig.autoConfigureFormFields(doc);
                Log.jlog.info("Zip Dokument '" + filename + "' erfolgreich entpackt.");
                unpackedfilescount++;
            } else if (filename.toLowerCase().endsWith(".jpeg") || filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".tif") ||
                    filename.toLowerCase().endsWith(".gif") || filename.toLowerCase().endsWith(".bmp") || filename.toLowerCase().endsWith(".png")) {
                Document doc = doccreate.createDocument(session);

                int lastdot = filename.lastIndexOf(".");
                doc.setDisplayname(lastdot >= 0 ? filename.substring(0, lastdot) : filename);
                if (!session.getProductList().isEmpty()) {
                    doc.setProduct(session.getProductList().iterator().next());
                }
                // Image entries (jpeg, jpg, tif, gif, bmp, png) take their DocumentType from the
                // file name, and whether that type can be signed decides both flags. A signable
                // type is editable and not read-only; any other type is read-only without form
                // editing.
                DocumentType type = doc.determineDocumentType(filename);
                doc.getDocumentStorage().setDocumentType(type);
                doc.setReadonly(!type.isCanbesigned());
                doc.setAllowFormEditing(type.isCanbesigned());
                BufferedInputStream zipstream = new BufferedInputStream(zipfile.getInputStream(header));
                IOUtils.copy(zipstream, data);
                zipstream.close();
                doc.getDocumentStorage().setFileSize((long) data.size());
                doc.getDocumentStorage().setFileImage(data.toByteArray());
                doc.getDocumentStorage().setUploadedSize(doc.getDocumentStorage().getFileSize());
                // For a non-PDF type DocumentParser reports 1 page, so the thumbnail loop below
                // renders one page for an image.
                doc.setNumberOfPages(documentParser.getNumberOfPages(doc));
                // render a thumbnail for every page
                for (int p = 0; p < doc.getNumberOfPages(); p++) {
                    ByteArrayOutputStream thumbstream = new ByteArrayOutputStream();
                    // Each page gets its own RenderParam with makeThumbnail true, and the
                    // document's owner password is passed for reading.
                    getPDF2BitMapProvider().getPage(makeRenderParam(session, doc, p, true), thumbstream, doc.getOwnerPasswordForReading());
                    thumbstream.close();
                }
                Log.jlog.info("Zip Dokument '" + filename + "' erfolgreich entpackt.");
                unpackedfilescount++;
            } else if (filename.toLowerCase().startsWith("summary")) {
                BufferedInputStream zipstream = new BufferedInputStream(zipfile.getInputStream(header));
                // The summary reuses this entry's buffer and is decoded with the platform default
                // charset; a later summary entry replaces an earlier one on the session.
                ByteArrayOutputStream buf = data;
                IOUtils.copy(zipstream, buf);
                zipstream.close();
                session.setSummary(new String(buf.toByteArray()));
                Log.jlog.info("Summary aus Zip Dokument '" + filename + "' erfolgreich entpackt.");
            } else {
                Log.jlog.info("Unbekannte Datei in Zip Dokument '" + filename + "' nicht entpackt.");
            }
        }
        return unpackedfilescount;
    }

    /**
     * Combines session-wide settings (sign engine config, watermark config, transaction number)
     * with the document and a zero-based page index, as used by the caller's loop.
     */
    private RenderParam makeRenderParam(Session session, Document document, int page, boolean makeThumbnail) throws DocumentStoreException, IOException,
            NoSuchAlgorithmException {
        RenderParam param = new RenderParam();
        param.setDocument(document);
        param.setPage(page);
        param.setSignengineConfig(session.getSignEngineConfig());
        param.setWatermarkConfig(session.getSessionConfigMutable().getWaterMarkConfig());
        param.setTransaktionsnummer(session.getTransaktionsnummer());
        // Form fields are stripped only when form editing is explicitly true and the document is
        // not read-only; a null flag counts as false. For images set up in unpackArchive this
        // equals whether the type can be signed.
        param.setStripformfields(document.getAllowFormEditing() != null && document.getAllowFormEditing() && !document.isReadonly());
        param.setMakeThumbnail(makeThumbnail);
        return param;
    }

    public void setDocumentParser(DocumentParser documentParser) {
        this.documentParser = documentParser;
    }

    public DocumentParser getDocumentParser() {
        return documentParser;
    }

    public void setPDF2BitMapProvider(PDF2BitmapProvider pDF2BitMapProvider) {
        this.pDF2BitMapProvider = pDF2BitMapProvider;
    }

    public PDF2BitmapProvider getPDF2BitMapProvider() {
        return pDF2BitMapProvider;
    }
}
