/*
 * Converts between PagePosition values and iText Rectangles in PDF user space. When built by
 * fromiTextPageRect, a PagePosition is expressed as fractions of the page's crop box, with y
 * measured down from the top edge. fromiTextPageRect, reached through convertPosition, normalises
 * an absolute rectangle against the crop box. toiTextPageRect and toiTextPageRectSig scale
 * fractions back, after turning the crop box to match the page rotation. toRect and
 * getAdjustedRectangle use the PagePosition numbers as absolute coordinates without scaling.
 */
package de.is2.sign.engine;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import de.is2.sign.model.signature.PagePosition;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PagePositionConverter {

    /**
     * With no scaling, x0=10 and w=100 give llx 10 and urx 110.
     */
    public Rectangle toRect(final PagePosition pos) {
        return new Rectangle(pos.getX0().floatValue(), pos.getY0().floatValue(), (float) (pos.getX0() + pos.getW()),
                (float) (pos.getY0() + pos.getH()));
    }

    public Rectangle getAdjustedRectangle(final PagePosition pos) {

        final float llx = pos.getX0().floatValue();
        final float lly = pos.getY0().floatValue();
        final float urx = (float) (pos.getX0() + pos.getW());
        final float ury = (float) (pos.getY0() + pos.getH());

        return new Rectangle(llx, lly, urx, ury);
    }

    /**
     * @param reader
     *            Eingabe - Dokumentenleser
     * @param fieldname
     *            Eingabe - der name des feldes aus dem original
     * @param pos
     *            Eingabe - position und seiten nummer
     * @param forSignature
     * @return die PagePosition
     */
    public PagePosition convertPosition(final PdfReader reader, final String fieldname, final float[] pos,
            final boolean forSignature) {
        // pos is read as page, llx, lly, urx, ury. pos[0]=3 yields page 3 when forSignature is
        // true and 2 otherwise, but the crop box is always taken from page pos[0].
        int page;
        if (forSignature) {
            page = (int) pos[0];
        } else {
            page = (int) pos[0] - 1;
        }
        final Rectangle cropBox = reader.getCropBox((int) pos[0]);

        return fromiTextPageRect(new Rectangle(pos[1], pos[2], pos[3], pos[4]), cropBox, page, fieldname, reader);
    }

    /**
     * Returns null if either rectangle is null; fieldref is passed through unchanged.
     */
    public PagePosition fromiTextPageRect(final Rectangle pos, final Rectangle cropBox, final int page,
            final String fieldref, final PdfReader reader) {

        if ((pos != null) && (cropBox != null)) {

            float left = pos.getLeft();
            float top = pos.getTop();

            // Shifts the coordinates by the crop-box origin; a zero origin leaves them as they
            // are.
            if (cropBox.getLeft() != 0) {
                left = pos.getLeft() - cropBox.getLeft();
            }
            if (cropBox.getBottom() != 0) {
                top = pos.getTop() - cropBox.getBottom();
            }

            // For a 600x800 crop box at the origin and a rectangle 60,600 to 180,700:
            // x0=60/600=0.1, y0=1-700/800=0.125, w=120/600=0.2, h=100/800=0.125.
            return new PagePosition(page, (left / cropBox.getWidth()), (1F - (top / cropBox.getHeight())), pos.getWidth()
                    / cropBox.getWidth(), (pos.getHeight() / cropBox.getHeight()), fieldref);
        } else {
            return null;
        }

    }

    public Rectangle toiTextPageRect(final PagePosition pos, final PdfReader reader, final int page) {
        Rectangle cropBox = reader.getCropBox(page);

        int rotation = reader.getPageRotation(page);

        // Each pass turns the crop box by 90 degrees, swapping width and height, until the
        // remaining rotation reaches zero.
        while (rotation != 0) {
            cropBox = cropBox.rotate();
            rotation -= 90;
        }

        final float cropWidth = cropBox.getWidth();
        final float cropHeight = cropBox.getHeight();

        // Tracing the example back on 600x800 gives llx 60, lly 700, urx 180, ury 600, so lly
        // holds the top edge and ury the lower one.
        final float llx = (float) (pos.getX0() * cropWidth);
        final float lly = (float) (1 - pos.getY0()) * cropHeight;
        final float urx = (float) ((pos.getX0() * cropWidth) + (pos.getW() * cropWidth));
        final float ury = (float) (((1 - pos.getY0()) * cropHeight) - (pos.getH() * cropHeight));

        final Rectangle ret = new Rectangle(llx, lly, urx, ury);

        return ret;
    }

    // Variante von toiTextPageRect, llx wird in float berechnet
    public Rectangle toiTextPageRectSig(final PagePosition pos, final PdfReader reader, final int page) {

        Rectangle cropBox = reader.getCropBox(page);

        int rotation = reader.getPageRotation(page);

        while (rotation != 0) {
            cropBox = cropBox.rotate();
            rotation -= 90;
        }

        final float cropWidth = cropBox.getWidth();
        final float cropHeight = cropBox.getHeight();

        // Differs from toiTextPageRect only here: the llx product is computed in float rather than
        // double.
        final float llx = (pos.getX0().floatValue() * cropWidth);
        final float lly = (float) (1 - pos.getY0()) * cropHeight;
        final float urx = (float) ((pos.getX0() * cropWidth) + (pos.getW() * cropWidth));
        final float ury = (float) (((1 - pos.getY0()) * cropHeight) - (pos.getH() * cropHeight));
        return new Rectangle(llx, lly, urx, ury);

    }

}
