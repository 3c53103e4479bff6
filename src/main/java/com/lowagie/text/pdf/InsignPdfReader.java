/*
 * Returns InsignAcroFields from getAcroFields. Every call builds a new field map, so fields added
 * to one instance are missing from the next.
 */
package com.lowagie.text.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * PdfReader whose AcroFields are InsignAcroFields.
 */
public class InsignPdfReader extends PdfReader {

    public InsignPdfReader(InputStream is, byte[] ownerPassword) throws IOException {
        super(is, ownerPassword);
    }

    public InsignPdfReader(byte[] pdfIn, byte[] ownerPassword) throws IOException {
        super(pdfIn, ownerPassword);
    }

    @Override
    public AcroFields getAcroFields() {
        return new InsignAcroFields(this, null);
    }
}
