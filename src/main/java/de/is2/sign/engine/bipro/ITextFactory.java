/*
 * Creates InsignPdfStamper instances for writing into a PDF. Append mode is used only when the
 * caller asks for it, the pdf.noappendmode setting allows it, and the document carries no
 * JavaScript. Any failure while opening in append mode is recorded through PDFProblemReporter and
 * followed by a second attempt without append mode; a failure there is reported and rethrown. Each
 * returned stamper has a substitution font from PdfUtils registered on its form fields.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfStamper;

import de.is2.sign.engine.JavaScriptRemover;
import de.is2.sign.utils.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ITextFactory{

    /**
     * When true, append mode is never attempted, whatever the caller passes.
     */
    @Value("${pdf.noappendmode}")
    private boolean noappendmode;

    @Autowired
    @Qualifier("PDFProblemReporter")
    private PDFProblemReporter pDFProblemReporter;

    @Autowired
    @Qualifier("javaScriptRemover")
    private JavaScriptRemover javaScriptRemover;

    @Autowired
    @Qualifier("pdfUtils")
    private PdfUtils pdfUtils;

    /**
     * Erzeugt einen insignPDFStamper, im Appendmode falls gewuenscht, erlaubt
     * und moeglich, sonst ohne Appendmode.
     * @param step
     * @param version
     * @param dest
     * @param in
     * @param filename
     * @param transaktionsnummer
     * @param ownerPasswordForReading
     * @param tryappendMode
     * @return insignPDFStamper
     * @throws IOException
     * @throws DocumentException
     */
     public InsignPdfStamper createStamper(int step, int version, OutputStream dest, InputStream in, String filename, String transaktionsnummer, String ownerPasswordForReading, boolean tryappendMode) throws IOException, DocumentException {
        // The input is buffered once so each reader attempt and each problem report can read the
        // same bytes from the start.
        byte[] inStream = IOUtils.toByteArray(in);

        InsignPdfStamper stamper = null;
        boolean appendmode = tryappendMode;
        if (noappendmode) {
            appendmode = false;
        }
        if (appendmode) {

            try {
                InsignPdfReader reader = new InsignPdfReader(inStream, ownerPasswordForReading==null?null:ownerPasswordForReading.getBytes());

                // A document containing JavaScript is stamped in non-append mode instead.
                if (javaScriptRemover.hasJavaScripts(reader)) {
                    appendmode = false;
                } else {
                    stamper = new InsignPdfStamper(reader, dest, (char) version, true);
                }
            } catch (java.lang.Exception oExp) {
                // Catches every exception, unchecked ones included, so any append-mode problem
                // leads to the fallback rather than a failure.
                pDFProblemReporter.reportPDFProblem(new ByteArrayInputStream(inStream), oExp, filename, transaktionsnummer, "File cannot be opened in append mode. Opening in non-append mode. (step" + step + ")");

                appendmode = false;
            }

        }

        if (!appendmode) {
            try {
                // The fallback builds a fresh reader; the reader from the append attempt is not
                // reused.
                InsignPdfReader reader = new InsignPdfReader(inStream, ownerPasswordForReading==null?null:ownerPasswordForReading.getBytes());
                // version is narrowed to a char, the form in which the stamper takes the PDF
                // version.
                stamper = new InsignPdfStamper(reader, dest, (char) version, false);
            } catch (IOException oExp2) {
                pDFProblemReporter.reportPDFProblem(new ByteArrayInputStream(inStream), oExp2, filename, transaktionsnummer, "File cannot be opened. (step" + step + ")");
                throw oExp2;
            } catch (DocumentException oExp2) {
                pDFProblemReporter.reportPDFProblem(new ByteArrayInputStream(inStream), oExp2, filename, transaktionsnummer, "File cannot be opened. (step" + step + ")");
                throw oExp2;

            }
        }
        // Registering a substitution font lets field appearances be drawn for characters the
        // fields' own fonts lack.
        stamper.getAcroFields().addSubstitutionFont(getPdfUtils().getBaseFont(stamper.getReader(), Color.BLACK));

        return stamper;
    }

    public void setPDFProblemReporter(PDFProblemReporter pDFProblemReporter) {
        this.pDFProblemReporter = pDFProblemReporter;
    }

    public PDFProblemReporter getPDFProblemReporter() {
        return pDFProblemReporter;
    }

    public void setJavaScriptRemover(JavaScriptRemover javaScriptRemover) {
        this.javaScriptRemover = javaScriptRemover;
    }

    public JavaScriptRemover getJavaScriptRemover() {
        return javaScriptRemover;
    }

    public void setPdfUtils(PdfUtils pdfUtils) {
        this.pdfUtils = pdfUtils;
    }

    public PdfUtils getPdfUtils() {
        return pdfUtils;
    }
}
