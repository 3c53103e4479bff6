/*
 * Clears the read-only flag on an annotation configuration when the form field's name starts with
 * any quoted name found in the PDF's JavaScript.
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.InsignPdfReader;

import de.is2.sign.service.model.AnnotationConfiguration;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Is used to enable Form fields that have been disabled by the backend system,
 * but are read-only according to the embedded JavaScript
 */
@Component
@Scope("singleton")
public class DWSReadonlyRemover {

	 @Autowired
	    @Qualifier("DWSReadonlyAnalyzer")
	    private DWSReadonlyAnalyzer analyzer;

    /**
     * The whole PDF is rescanned through the analyzer on every call. Matching is by prefix, so a
     * script name 'Kunde' clears the flag for both 'Kunde.Name' and 'Kundennummer'. The flag is
     * only ever set to false, and without a match retelem is left unchanged. Empty names never
     * reach the loop because the analyzer drops them.
     */
    public void enableScriptReadonlys(InsignPdfReader reader, String fieldname, AnnotationConfiguration retelem) {
        Set<String> fieldnamesInJavascript = getAnalyzer().getFieldnamesInJavascript(reader, "Readonly");
        for (String name : fieldnamesInJavascript) {
            if (fieldname.startsWith(name)) {
                retelem.setReadonly(false);
            }
        }
    }

	public void setAnalyzer(DWSReadonlyAnalyzer analyzer) {
		this.analyzer = analyzer;
	}

	public DWSReadonlyAnalyzer getAnalyzer() {
		return analyzer;
	}

}
