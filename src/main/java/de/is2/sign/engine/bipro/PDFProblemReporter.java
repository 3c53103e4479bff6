/*
 * Logs a failure to open a PDF and can keep evidence of it. When keeping copies is enabled and the
 * configured path is an existing directory, it stores a copy of the file together with a text
 * report holding the transaction number, file name, message and stack trace.
 */
package de.is2.sign.engine.bipro;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PDFProblemReporter {

    @Value("${pdf.problemreports.path}")
    private File problemreportdir;
    @Value("${pdf.problemreports.keepcopyoffile}")
    private boolean keepcopyofproblematicfiles;

    public PDFProblemReporter() {
    }
    
    /**
     * A copy is written only if keepcopyoffile is on and the path names an existing directory; a
     * missing directory is logged as an error. The stream is read to its end, so callers pass a
     * fresh one.
     */
    public void reportPDFProblem(InputStream in, Exception exp, String filename, String transaktionsnummer, String message) {
        Log.jlog.info("Error opening PDF file. " + message + " (file:'" + filename + "',tan:" + transaktionsnummer + "):", exp);

        // Ablegen der problematischen Datei samt Bericht im konfigurierten Verzeichnis
        if (keepcopyofproblematicfiles && (null != problemreportdir)) {
            if (problemreportdir.exists() && problemreportdir.isDirectory()) {
                try {
                    // createTempFile gives a unique name inside the directory, and the report
                    // reuses it with .txt. Example: problem_123_file.pdf pairs with
                    // problem_123_file.txt.
                    File tempfilepdf = File.createTempFile("problem_", "_file.pdf", problemreportdir);
                    File tempfilereport = new File(tempfilepdf.getAbsolutePath().replaceFirst("\\.pdf", ".txt"));

                    IOUtils.copy(in, new FileOutputStream(tempfilepdf));
                    PrintWriter writer = new PrintWriter(tempfilereport);
                    writer.println("tan:" + transaktionsnummer);
                    writer.println("filename:" + filename);
                    writer.println("message:" + message);
                    writer.println("exception class:" + exp.getClass().getName());
                    writer.println("stacktrace:");
                    exp.printStackTrace(writer);
                    writer.close();
                } catch (IOException e) {
                    Log.jlog.error("Cannot create PDF Problem report in " + problemreportdir.getAbsolutePath(), e);
                }
            } else {
                Log.jlog.error("Cannot create PDF Problem report beacuse path does not exists or is not a directory: " + problemreportdir.getAbsolutePath());
            }
        }
    }
}
