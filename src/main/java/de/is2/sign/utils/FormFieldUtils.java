package de.is2.sign.utils;

import de.is2.sign.model.signature.IFieldConfiguration;

import org.springframework.stereotype.Component;

@Component
public class FormFieldUtils {

    /**
     * Überprüft, ob ein Formularfeld versteckt ist und nicht mehr
     * am Dokument auftauchen soll.
     **/
    public boolean isHidden(IFieldConfiguration field) {
        // A null visibility counts as visible. HIDDEN_BUT_PRINTABLE also counts as hidden.
        String visibility = field.getVisibility();
        return visibility != null &&
            (visibility.equals("HIDDEN") || visibility.equals("HIDDEN_BUT_PRINTABLE"));
    }

    /**
     * Any other value, including null, is left unchanged.
     */
    public void setVisible(IFieldConfiguration field) {
        if(isHidden(field)) {
            field.setVisibility("VISIBLE");
        }
    }
}
