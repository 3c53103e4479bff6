/*
 * Lombok bean bundling a document, engine and watermark configuration, transaction number, page,
 * and flags for stripping form fields and making a thumbnail.
 */
package de.is2.sign.engine;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.WaterMarkConfig;

import lombok.Data;

@Data
public class RenderParam {

    private boolean stripformfields;

    private String transaktionsnummer;

    private Document document;

    private ISignEngineConfig signengineConfig;

    private WaterMarkConfig watermarkConfig;

    private boolean makeThumbnail;

    private int page;

}
