/*
 * Embeds files into a PDF being written and reads embedded files back out. addAttachment builds a
 * file specification whose EF entry points to a compressed embedded-file stream, then registers it
 * with the writer. getAttachments returns the Names array of the catalog's EmbeddedFiles tree.
 * extractAttachment writes the stream of one file specification to an output stream.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfEFStream;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PDFAttachmentEngine implements Serializable {

    private static final long serialVersionUID = -1l;

    public PDFAttachmentEngine() {
    }

    /**
     * This subclass only adds a setter, so a file specification can be bound to a writer after
     * construction.
     */
    public class PdfFileSpecification extends com.lowagie.text.pdf.PdfFileSpecification {

        public void setWriter(PdfWriter writer) {
            this.writer = writer;
        }
    }

    public void addAttachment(PdfWriter writer, InputStream src, String displayName) throws IOException {
        // Uses an empty MIME type, no extra file parameters and best compression.
        PdfFileSpecification fs = fileEmbedded(writer, src, displayName, "", null, PdfStream.BEST_COMPRESSION);
        writer.addFileAttachment(fs);
    }

    /**
     * Returns a file specification whose F and UF names are fileDisplay and whose EF entry maps
     * both F and UF to the same embedded stream. The input stream is closed afterwards, even on
     * failure, and errors from closing are ignored.
     */
    protected PdfFileSpecification fileEmbedded(PdfWriter writer, InputStream input, String fileDisplay, String mimeType, PdfDictionary fileParameter, int compressionLevel) throws IOException {
        PdfFileSpecification fs = new PdfFileSpecification();
        fs.setWriter(writer);
        fs.put(PdfName.F, new PdfString(fileDisplay));
        fs.setUnicodeFileName(fileDisplay, false);

        PdfIndirectReference ref;
        try {
            // This reference is reserved before the stream is written. That way the stream's
            // Params entry can point to the parameter dictionary, which is filled only once the
            // stream's size is known.
            PdfIndirectReference refFileLength = writer.getPdfIndirectReference();

            PdfEFStream stream = new PdfEFStream(input, writer);
            stream.put(PdfName.TYPE, PdfName.EMBEDDEDFILE);
            stream.flateCompress(compressionLevel);
            stream.put(PdfName.PARAMS, refFileLength);
            if (null != mimeType) {
                stream.put(PdfName.SUBTYPE, new PdfName(mimeType));
            }
            ref = writer.addToBody(stream).getIndirectReference();
            // The length is written after the stream has been added to the body, when its final
            // size is known.
            stream.writeLength();

            PdfDictionary params = new PdfDictionary();
            if (null != fileParameter) {
                params.merge(fileParameter);
            }
            params.put(PdfName.SIZE, new PdfNumber(stream.getRawLength()));
            writer.addToBody(params, refFileLength);

        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }

        PdfDictionary f = new PdfDictionary();
        f.put(PdfName.F, ref);
        f.put(PdfName.UF, ref);
        fs.put(PdfName.EF, f);

        return fs;
    }

    /**
     * Returns the Names array held directly in the EmbeddedFiles name tree, which in the PDF
     * format alternates a name string with its file specification. Returns an empty array when the
     * catalog has no Names or no EmbeddedFiles entry.
     */
    public PdfArray getAttachments(InputStream src) throws IOException {
        PdfReader reader = new PdfReader(src);
        PdfDictionary root = reader.getCatalog();
        PdfDictionary names = root.getAsDict(PdfName.NAMES);
        if (null == names) {
            return new PdfArray();
        }
        PdfDictionary embedded = names.getAsDict(PdfName.EMBEDDEDFILES);
        if (null == embedded) {
            return new PdfArray();
        }
        return embedded.getAsArray(PdfName.NAMES);
    }

    /**
     * Writes the decoded bytes of the first stream found in the file specification's EF
     * dictionary, then flushes and closes out. The loop stops after one entry.
     */
    public void extractAttachment(PdfReader reader, OutputStream out, PdfString name,PdfDictionary filespec) throws IOException{
        PdfDictionary refs = filespec.getAsDict(new PdfName("EF"));
        for (Object key : refs.getKeys()) {
            PRStream stream = (PRStream)PdfReader.getPdfObject(refs.getAsIndirectObject((PdfName)key));
            out.write(PdfReader.getStreamBytes(stream));
            out.flush();
            out.close();
            break;
        }
    }
}
