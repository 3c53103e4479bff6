/*
 * Appearance with a package-private constructor, which lets InsignPdfStamper build it over its
 * stamper implementation.
 */
package com.lowagie.text.pdf;

/**
 * The signature appearance handed out by InsignPdfStamper.createSignature.
 */
public class InsignPdfSignatureAppearance extends PdfSignatureAppearance {

    InsignPdfSignatureAppearance(PdfStamperImp writer) {
        super(writer);
    }
}
