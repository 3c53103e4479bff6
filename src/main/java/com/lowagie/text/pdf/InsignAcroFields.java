/*
 * Gives callers access to each widget of a form field: its appearance state names, whether its
 * field is a radio group, and its rectangle on the page corrected for page rotation. Fields
 * created while stamping are put into the inherited fields map by addField. They are also queued
 * in the stamper's addedFields map, which the stamper drains when it closes. getFields,
 * getFieldItem and addField all read and write that same map, so a field added here is found by
 * name at once.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.Rectangle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * AcroFields with per widget access (appearance states, position) and fields added by the stamper.
 */
public class InsignAcroFields extends AcroFields {

    /**
     * Package-private; InsignPdfReader creates it with a null writer, and InsignPdfStamper creates
     * it with its stamper implementation.
     */
    InsignAcroFields(PdfReader reader, PdfWriter writer) {
        super(reader, writer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Item> getFields() {
        // Returns the live inherited map rather than a copy, so entries put in by addField are
        // seen by every later lookup.
        return fields;
    }

    /**
     * Registers a new field under the given name on the given page (first page is 1); posindex is its
     * tab order. The stamper writes it when it is closed, so later changes such as the read-only flag
     * are kept, and a flattened field only leaves its appearance on the page.
     */
    public void addField(PdfStamper stamper, PdfFormField field, int page, String name, Integer posindex) {
        field.setPlaceInPage(page);
        // A name already in the map gets the new widget appended to its existing item, so several
        // widgets can share one name. Each add call below appends one entry per list, which keeps
        // widget index i pointing at the same widget in every list.
        Item item = getFields().get(name);
        if (item == null) {
            item = new Item();
            fields.put(name, item);
        }
        // The merged dictionary is the field's own keys plus, through mergeDifferent, the AcroForm
        // keys the field lacks; getAppearanceStates later reads /Ff from it.
        PdfDictionary merged = new PdfDictionary();
        merged.putAll(field);
        PdfDictionary acroForm = reader.getCatalog().getAsDict(PdfName.ACROFORM);
        if (acroForm != null) {
            merged.mergeDifferent(acroForm);
        }
        item.addValue(field);
        item.addWidget(field);
        item.addWidgetRef(field.getIndirectReference());
        item.addMerged(merged);
        item.addPage(page);
        // A null posindex is stored as tab order -1.
        item.addTabOrder(posindex != null ? posindex.intValue() : -1);
        ((InsignPdfStamper) stamper).addedFields.put(field, name);
    }

    /**
     * The appearance state names (keys of /AP /N) of widget index of the field, or null for an
     * unknown field.
     */
    public States getAppearanceStates(String fieldName, int index) {
        Item item = getFieldItem(fieldName);
        if (item == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<String>();
        PdfDictionary ap = item.getWidget(index).getAsDict(PdfName.AP);
        // Without /AP or /AP /N the name list stays empty, but a States object is still returned.
        PdfDictionary normal = ap != null ? ap.getAsDict(PdfName.N) : null;
        if (normal != null) {
            for (Object key : normal.getKeys()) {
                names.add(PdfName.decodeName(key.toString()));
            }
        }
        PdfNumber ff = item.getMerged(index).getAsNumber(PdfName.FF);
        // Radio is decided by the FF_RADIO bit of the merged field flags; a missing /Ff means no
        // group.
        return new States(names, ff != null && (ff.intValue() & PdfFormField.FF_RADIO) != 0);
    }

    /**
     * Page and rectangle of widget index of the item as {page, llx, lly, urx, ury}, turned with the
     * page like getFieldPositions.
     */
    public float[] getFieldPosition(Item item, int index) {
        Rectangle r = PdfReader.getNormalizedRectangle(item.getWidget(index).getAsArray(PdfName.RECT));
        int page = item.getPage(index).intValue();
        int rotation = reader.getPageRotation(page);
        if (rotation != 0) {
            Rectangle pageSize = reader.getPageSize(page);
            // Example for 90 degrees on a page 600 wide: rect (100,200)-(150,220) becomes llx 200,
            // lly 500, urx 220, ury 450, which normalize turns into (200,450)-(220,500). Any
            // rotation other than 90, 180 or 270 leaves the rectangle as read.
            switch (rotation) {
                case 270:
                    r = new Rectangle(pageSize.getTop() - r.getBottom(), r.getLeft(),
                        pageSize.getTop() - r.getTop(), r.getRight());
                    break;
                case 180:
                    r = new Rectangle(pageSize.getRight() - r.getLeft(), pageSize.getTop() - r.getBottom(),
                        pageSize.getRight() - r.getRight(), pageSize.getTop() - r.getTop());
                    break;
                case 90:
                    r = new Rectangle(r.getBottom(), pageSize.getRight() - r.getLeft(),
                        r.getTop(), pageSize.getRight() - r.getRight());
                    break;
            }
            // Turning can swap lower and upper edges, so normalize puts them back in order.
            r.normalize();
        }
        // The page number travels as a float in the first slot.
        return new float[] {page, r.getLeft(), r.getBottom(), r.getRight(), r.getTop()};
    }

    /** Appearance states of one widget. */
    public static class States {

        private final List<String> entries;

        private final boolean realGroup;

        States(List<String> entries, boolean realGroup) {
            this.entries = entries;
            this.realGroup = realGroup;
        }

        /** The state names; the list may be changed by the caller. */
        public List<String> getEntries() {
            return entries;
        }

        /** True for a radio button field, whose widgets form a group by definition. */
        public boolean isRealGroup() {
            return realGroup;
        }
    }
}
