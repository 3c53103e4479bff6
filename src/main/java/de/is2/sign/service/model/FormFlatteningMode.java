package de.is2.sign.service.model;

/**
 * Form Flattening modes
 * 
 * 
 * 
 * How should Signer handle PDF forms.
 * 
 * currently 4 modes are defined:
 * 
 * none: Keep as is
 * 
 * flatten: PDF is flattening during signing.
 * 
 * (Filled in annotations appear like they were written in the document. Annotations are deleted)
 * 
 * Selected/Ticked/Checked state is represented by a special (usually hidden) character from the ZAPF-Dingbat Font.
 * 
 * This mode is (standing alone) in general not useful with forms which have to be stored editable in the
 * 
 * document and be signed in a later step. (because filled in entries are lost and signature fields are deleted)
 * 
 * But this mode is (when storing the document in the signer archive) useful for meta fields which are used in various markups.
 * 
 * Signer replaces markups like "${CUSTOMER.ANREDE}" with the field contents.
 * 
 * makereadonly: Form fields are marked as read only in the document. This allows filling out in pdf viewers but
 * 
 * entries are not stored in the document. But they were submitted and stored in Signer Database.
 * 
 * If the form contains an signature field, the field is not deleted but pdf signing must be completed.
 * 
 * readonlywhensigned: Important to modify mode if you have not forms but meta data or forms are filled out with
 * 
 * multiple perspectives. (for example filling out on Tablet and reviewing by a customer or pressing and signing on labelscanner
 * 
 * then sending to customer for check)
 * 
 * Form fields are marked as read only in the document after pressing the sign button.
 * 
 * Entries are stored in Signer database and when this database should be syncronized with the signed document
 * 
 * you can use SessionService.synchronizeEditedPDF() for extracting the filledout data.
 */
public enum FormFlatteningMode {
    /**
     * The constant names are also the text values that FormFlatteningModeEditor accepts, compared
     * without regard to case. Renaming a constant changes which configuration text selects it.
     * Unrecognised text maps to none, and "true" also selects flatten.
     */
    none, flatten, makereadonly, readonlywhensigned
}
