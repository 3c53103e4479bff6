/*
 * Walks the object graph of a PDF opened by an iText PdfReader, looking for dictionary entries
 * whose key begins with /JS, and passes each one to a callback that either deletes the entry or
 * records that it exists. traversePDF visits, in order: the trailer, the catalog, the outlines,
 * the page-tree root and its direct kids, and then every remaining cross-reference object. All
 * stages share one visited set, so each dictionary or array is entered at most once. After each
 * step the callback's finished() is checked to stop early. Entries whose value text starts with
 * "AF" are logged and left in place.
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.service.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class JavaScriptRemover {

    /**
     * Deletes every non-"AF" /JS entry from the dictionaries held by the stamper's reader, so the
     * stamper writes the document without them.
     */
    public void removeJavaScripts(PdfStamper stamper) {

        traversePDF(stamper.getReader(), new TraversePDFCallBack() {

            @Override
            public boolean finished() {
                // Always false, so the walk continues after a removal and deletes every match, not
                // just the first.
                return false;
            }

            @Override
            public void call(final PdfDictionary dict, final PdfName key, final String data) {
                Log.jlog.debug("removed JS Function : " + data);
                // Removing while the walk is running is fine because runthroughPDFDictionary loops
                // over a copy of the key set.
                dict.remove(key);
            }

        });

    }

    /**
     * Returns true as soon as one non-"AF" /JS entry is found; the traversal stops at that first
     * hit instead of scanning the rest of the document.
     */
    public boolean hasJavaScripts(final PdfReader reader) {

        final TraversePDFCallBack callBack = new TraversePDFCallBack() {

            // This flag is both the stop signal and the result, so the walk halts at the moment it
            // turns true.
            public boolean hasJavaScript = false;

            @Override
            public boolean finished() {
                return hasJavaScript;
            }

            @Override
            public void call(final PdfDictionary dict, final PdfName key, final String data) {
                Log.jlog.debug("found JS Function : " + data);
                hasJavaScript = true;
            }
        };

        traversePDF(reader, callBack);

        // finished() also serves as the result getter, because it returns the flag directly.
        return callBack.finished();

    }

    /**
     * Durchsucht das Dictionary rekursiv nach JS-Einträgen und meldet sie an den Callback. Bereits besuchte Objekte
     * werden übersprungen, /Parent-Verweise nicht verfolgt.
     *
     * @param dict
     * @param oPDFSet
     * @param callBack
     */
    public void runthroughPDFDictionary(final PdfDictionary dict, final Set<PdfObject> oPDFSet,
            final TraversePDFCallBack callBack) {

        // The visited check keeps cycles and shared objects from being walked twice or recursing
        // forever.
        if (oPDFSet.contains(dict)) {
            return;
        }
        oPDFSet.add(dict);

        Object data;

        // Iterates over a copy of the keys, so a callback that removes an entry does not disturb
        // the loop.
        for (final Object key : new ArrayList<Object>(dict.getKeys())) {

            if (key != null) {
                data = dict.get((PdfName) key);

                // Indirect references are resolved first, so the type checks below see the actual
                // dictionary or array.
                if (data instanceof PRIndirectReference) {
                    data = PdfReader.getPdfObject((PdfObject) data);
                }

                // indexOf(...) == 0 means the key name starts with "/JS", so /JS and any longer
                // name beginning with it both match.
                if (key.toString().indexOf("/JS") == 0) {

                    if (data.toString().startsWith("AF")) {
                        Log.jlog.debug("AF-JS Function : " + data + " in PDF.");
                    } else {
                        callBack.call(dict, (PdfName) key, data.toString());
                        // Returns as soon as the callback signals that it is finished, skipping
                        // the remaining keys and every enclosing level.
                        if (callBack.finished()) {
                            return;
                        }
                    }
                }

                // /Parent values are never descended into, which keeps the walk from climbing back
                // up the page tree; values other than dictionaries and arrays are ignored.
                if ((key.toString().indexOf("/Parent") != 0) && (data instanceof PdfDictionary)) {
                    runthroughPDFDictionary((PdfDictionary) data, oPDFSet, callBack);
                } else if ((key.toString().indexOf("/Parent") != 0) && (data instanceof PdfArray)) {
                    runthroughPdfArray((PdfArray) data, oPDFSet, callBack);
                }

                // Passes a stop from a nested call upward.
                if (callBack.finished()) {
                    return;
                }

            }

        }

    }

    /**
     * Applies the same visited rule as dictionaries; elements are only recursed into, since an
     * array has no keys to match against /JS.
     */
    public void runthroughPdfArray(final PdfArray array, final Set<PdfObject> oPDFSet, final TraversePDFCallBack callBack) {

        if (oPDFSet.contains(array)) {
            return;
        }
        oPDFSet.add(array);

        Object data;
        final Iterator< ? > iter = array.listIterator();

        while (iter.hasNext()) {

            data = iter.next();

            if (data instanceof PRIndirectReference) {
                data = PdfReader.getPdfObject((PdfObject) data);
            }

            if (data instanceof PdfDictionary) {
                runthroughPDFDictionary((PdfDictionary) data, oPDFSet, callBack);
                if (callBack.finished()) {
                    return;
                }
            } else if (data instanceof PdfArray) {
                runthroughPdfArray((PdfArray) data, oPDFSet, callBack);
                if (callBack.finished()) {
                    return;
                }
            }

        }

    }

    /**
     * The fixed visiting order lets the early-exit check run between stages; the shared set means
     * objects already reached are skipped in the final cross-reference sweep.
     */
    public void traversePDF(final PdfReader reader, final TraversePDFCallBack callBack) {
        final Set<PdfObject> runthroughPDF = new HashSet<PdfObject>();

        final PdfDictionary trailerDictionary = reader.getTrailer();
        runthroughPDFDictionary(trailerDictionary, runthroughPDF, callBack);

        if (callBack.finished()) {
            return;
        }

        final PdfDictionary catalogDictionary = reader.getCatalog();
        runthroughPDFDictionary(catalogDictionary, runthroughPDF, callBack);

        if (callBack.finished()) {
            return;
        }

        // Any exception here, such as a missing /Outlines or /First entry, is swallowed so that
        // documents without outlines still reach the page tree.
        try {

            // add the outlines
            final PdfDictionary outlinesDictionary = (PdfDictionary) reader.getPdfObject(((PdfIndirectReference) catalogDictionary
                    .get(PdfName.OUTLINES)).getNumber());
            runthroughPDFDictionary(outlinesDictionary, runthroughPDF, callBack);

            if (callBack.finished()) {
                return;
            }

            // /First is followed explicitly; if it was already reached through the outlines
            // dictionary, the visited check returns at once.
            final PdfObject first = reader.getPdfObject(((PdfIndirectReference) outlinesDictionary.get(PdfName.FIRST))
                    .getNumber());

            if (first instanceof PdfDictionary) {
                runthroughPDFDictionary((PdfDictionary) first, runthroughPDF, callBack);
            } else if (first instanceof PdfArray) {
                runthroughPdfArray((PdfArray) first, runthroughPDF, callBack);
            }

            if (callBack.finished()) {
                return;
            }
        } catch (final Exception e) {
            // ignored
        }

        // /Pages is expected to be an indirect reference; this lookup is outside the try, so a
        // missing or direct entry throws to the caller.
        final PdfDictionary pagesDictionary = (PdfDictionary) reader.getPdfObject(((PdfIndirectReference) catalogDictionary
                .get(PdfName.PAGES)).getNumber());
        runthroughPDFDictionary(pagesDictionary, runthroughPDF, callBack);

        if (callBack.finished()) {
            return;
        }

        // add the kids elements of Pages

        PdfArray kids;
        PdfDictionary kid = null;
        PdfIndirectReference kid_ref;
        // Only the direct kids of the root are walked here, and each kid is cast to an indirect
        // reference.
        final Iterator< ? > i = (kids = (PdfArray) pagesDictionary.get(PdfName.KIDS)).getArrayList().iterator();

        while (i.hasNext()) {
            kid_ref = (PdfIndirectReference) i.next();
            kid = (PdfDictionary) reader.getPdfObject(kid_ref.getNumber());
            runthroughPDFDictionary(kid, runthroughPDF, callBack);
            if (callBack.finished()) {
                return;
            }
        }

        // check all other objects for javascript

        PdfObject curObj;

        // The sweep over every cross-reference number also reaches objects not linked from the
        // roots above.
        final int numObjs = reader.getXrefSize();

        for (int objIndex = 0; objIndex < numObjs; objIndex++) {

            curObj = reader.getPdfObject(objIndex);

            if (!runthroughPDF.contains(curObj)) {

                if (curObj instanceof PdfDictionary) {
                    runthroughPDFDictionary((PdfDictionary) curObj, runthroughPDF, callBack);
                    if (callBack.finished()) {
                        return;
                    }
                } else if (curObj instanceof PdfArray) {
                    runthroughPdfArray((PdfArray) curObj, runthroughPDF, callBack);
                    if (callBack.finished()) {
                        return;
                    }
                }

            }

        }

    }

}
