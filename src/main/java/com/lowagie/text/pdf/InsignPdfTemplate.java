/*
 * Form XObject of the size of rect with the image added to it. getFormXObject puts the meta
 * dictionary into the stream dictionary every time the template is written, which is how role and
 * display name end up in the file.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;

import java.io.IOException;

/**
 * Form XObject holding a signature image of the size of rect. Its dictionary carries
 * /INSI_Meta &lt;&lt;/INSI_Role (role) /INSI_Displayname (displayname)&gt;&gt;, by which the signatures of a
 * role are found in the document again.
 */
public class InsignPdfTemplate extends PdfTemplate {

    /**
     * Filled once in the constructor; role is always set, while a null displayname leaves its
     * entry out.
     */
    private final PdfDictionary meta = new PdfDictionary();

    public InsignPdfTemplate(PdfWriter writer, String role, String displayname, Image image, Rectangle rect)
                    throws DocumentException {
        super(writer);
        setWidth(rect.getWidth());
        setHeight(rect.getHeight());
        addImage(image);
        meta.put(new PdfName("INSI_Role"), new PdfString(role));
        if (displayname != null) {
            meta.put(new PdfName("INSI_Displayname"), new PdfString(displayname));
        }
    }

    @Override
    PdfStream getFormXObject(int compressionLevel) throws IOException {
        PdfStream xobject = super.getFormXObject(compressionLevel);
        xobject.put(new PdfName("INSI_Meta"), meta);
        return xobject;
    }
}
