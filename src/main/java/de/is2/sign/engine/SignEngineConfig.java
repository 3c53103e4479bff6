/*
 * Spring prototype bean whose fields are injected from application properties, so each lookup gets
 * a new instance. Lombok setters let callers change values on that instance after injection.
 */
package de.is2.sign.engine;

import de.is2.sign.service.model.FormFlatteningMode;
import de.is2.sign.service.model.ISignEngineConfig;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@Scope("prototype")
public class SignEngineConfig implements ISignEngineConfig {

    @Value("${pdf.signature.qualityscale}")
    private Double qualityscale;

    /**
     * Spring converts the property text to a FormFlatteningMode constant, so the value must match
     * a constant name.
     */
    @Value("${pdf.formflattening}")
    private FormFlatteningMode formflattening;

    @Value("${timestamping.tsa.enabled}")
    private boolean tsaEnabled;

    @Value("${pdf.stampOriginals}")
    private boolean stampOriginalDocuments;

    @Value("${pdf.embedBiometricData}")
    private boolean embedBiometricData;

    @Value("${pdf.removejavascript}")
    private boolean removeScripts;

}
