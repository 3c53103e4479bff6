/*
 * Converts configuration text into a FormFlatteningMode for JavaBeans property binding.
 */
package de.is2.sign.service.model;

import java.beans.PropertyEditorSupport;

public class FormFlatteningModeEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String formflattening) {
        // Matching ignores case, and "true" also selects flatten; any other text, e.g. "false",
        // "none" or "", falls through to none, and null throws NullPointerException.
        if (formflattening.equalsIgnoreCase("true") || formflattening.equalsIgnoreCase(FormFlatteningMode.flatten.toString())) {
            setValue(FormFlatteningMode.flatten);
        } else {
            if (formflattening.equalsIgnoreCase(FormFlatteningMode.makereadonly.toString())) {
                setValue(FormFlatteningMode.makereadonly);
            } else if (formflattening.equalsIgnoreCase(FormFlatteningMode.readonlywhensigned.toString())) {
                setValue(FormFlatteningMode.readonlywhensigned);
            } else {
                setValue(FormFlatteningMode.none);
            }

        }

    }
}
