/*
 * Installs InsignAcroFields as the stamper's form fields, so fields added through them are queued
 * in addedFields and written as annotations on close. For signing, createSignature builds the
 * stamper over either a memory buffer or a temporary file and binds an
 * InsignPdfSignatureAppearance to it. close then calls preClose, feeds the range stream to the
 * signer, and writes the signer's bytes into /Contents. A stamper made with a plain constructor
 * has no sigApp, and its close ends in PdfStamper.close.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PdfStamper whose AcroFields are InsignAcroFields; createSignature gives one that signs with an
 * InsignPdfSignatureAppearance.
 */
public class InsignPdfStamper extends PdfStamper {

    /** Fields from InsignAcroFields.addField with their names, written on close. */
    final Map<PdfFormField, String> addedFields = new LinkedHashMap<PdfFormField, String>();

    /** Set by createSignature only (PdfStamper keeps its own private). */
    private InsignPdfSignatureAppearance sigApp;

    public InsignPdfStamper(PdfReader reader, OutputStream os) throws DocumentException, IOException {
        this(reader, os, '\0', false);
    }

    public InsignPdfStamper(PdfReader reader, OutputStream os, char pdfVersion, boolean append)
                    throws DocumentException, IOException {
        super(reader, os, pdfVersion, append);
        // The stamper's acroFields is swapped right after construction, so this stamper's form
        // fields are InsignAcroFields bound to the stamper implementation.
        stamper.acroFields = new InsignAcroFields(reader, stamper);
    }

    /**
     * As PdfStamper.createSignature: the document is signed when the stamper (or the appearance after
     * preClose) is closed.
     */
    public static InsignPdfStamper createSignature(PdfReader reader, OutputStream os, char pdfVersion, File tempFile,
                    boolean append) throws DocumentException, IOException {
        InsignPdfStamper stp;
        if (tempFile == null) {
            // Without a temp file the whole intermediate output is collected in memory, and the
            // appearance gets that buffer as its sigout.
            ByteBuffer bout = new ByteBuffer();
            stp = new InsignPdfStamper(reader, bout, pdfVersion, append);
            stp.sigApp = new InsignPdfSignatureAppearance(stp.stamper);
            stp.sigApp.setSigout(bout);
        } else {
            if (tempFile.isDirectory()) {
                // A directory means that a new temp file with prefix "pdf" is created inside it.
                tempFile = File.createTempFile("pdf", null, tempFile);
            }
            stp = new InsignPdfStamper(reader, new FileOutputStream(tempFile), pdfVersion, append);
            stp.sigApp = new InsignPdfSignatureAppearance(stp.stamper);
            stp.sigApp.setTempFile(tempFile);
        }
        // os receives only the final signed document; the stream given to the constructor holds
        // the intermediate output.
        stp.sigApp.setOriginalout(os);
        stp.sigApp.setStamper(stp);
        PdfDictionary catalog = reader.getCatalog();
        PdfDictionary acroForm = (PdfDictionary) PdfReader.getPdfObject(catalog.get(PdfName.ACROFORM), catalog);
        if (acroForm != null) {
            acroForm.remove(PdfName.NEEDAPPEARANCES);
            // markUsed makes the changed AcroForm, now without NeedAppearances, part of the
            // written output.
            stp.stamper.markUsed(acroForm);
        }
        return stp;
    }

    /** Adds the template to the document but not to a page's resources. */
    public void addDirectTemplateSimple(PdfTemplate template, PdfName forcedName) {
        stamper.addDirectTemplateSimple(template, forcedName);
    }

    @Override
    public PdfSignatureAppearance getSignatureAppearance() {
        return sigApp;
    }

    @Override
    public void close() throws DocumentException, IOException {
        // An added field that is flattened is not written: the flattening draws its appearance.
        for (Map.Entry<PdfFormField, String> added : addedFields.entrySet()) {
            // A field counts as flattened when flattening is on and either no partial list was
            // given or its name is in that list.
            boolean flattened = stamper.flat
                            && (stamper.partialFlattening.isEmpty() || stamper.partialFlattening.contains(added.getValue()));
            if (!flattened) {
                stamper.addAnnotation(added.getKey(), added.getKey().getPlaceInPage());
            }
        }
        // Cleared after writing, so each queued field is added once only.
        addedFields.clear();
        if (sigApp == null) {
            super.close();
            return;
        }
        // as PdfStamper.close() for a signature
        sigApp.preClose();
        PdfSigGenericPKCS sig = sigApp.getSigStandard();
        PdfLiteral lit = (PdfLiteral) sig.get(PdfName.CONTENTS);
        // /Contents is written in hex with two delimiters, so the room in bytes is (length - 2) /
        // 2; for example, a placeholder of 8194 characters leaves 4096 bytes.
        int totalBuf = (lit.getPosLength() - 2) / 2;
        byte buf[] = new byte[8192];
        int n;
        InputStream inp = sigApp.getRangeStream();
        try {
            // Reads the whole byte range until read returns 0 or -1, and updates the signer chunk
            // by chunk.
            while ((n = inp.read(buf)) > 0) {
                sig.getSigner().update(buf, 0, n);
            }
        } catch (SignatureException se) {
            throw new ExceptionConverter(se);
        }
        buf = new byte[totalBuf];
        byte[] bsig = sig.getSignerContents();
        // The signature is copied to the front of a zero-filled buffer of exactly the reserved
        // size, so the string fills the slot. A longer signature makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(bsig, 0, buf, 0, bsig.length);
        PdfString str = new PdfString(buf);
        str.setHexWriting(true);
        PdfDictionary dic = new PdfDictionary();
        dic.put(PdfName.CONTENTS, str);
        sigApp.close(dic);
        // The reader is closed only after the signed document has been written.
        stamper.reader.close();
    }
}
