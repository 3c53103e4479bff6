/*
 * Scans every object in a PDF's cross-reference table for dictionaries whose JS entry is a string
 * and collects those script texts. It returns the contents of all quoted string literals in them
 * as a set of candidate field names. DWSReadonlyRemover calls it with a function name and matches
 * the result against form field names.
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Analyze the embedded JavaScript to find the readonly information i.e. form
 * fields that may be read only according to JavaScript
 */
@Component
@Scope("singleton")
public class DWSReadonlyAnalyzer {

    /**
     * Matches a single- or double-quoted literal. The backreference makes the closing quote equal
     * the opening one, a backslash-escaped quote of that kind stays inside, and the lazy
     * repetition stops at the first closing quote. In getField('Name').readonly the match is
     * 'Name'.
     */
    private Pattern QUOTES_PATTERN = Pattern.compile("([\"'])(?:\\\\\\1|.)*?\\1");

    protected Set<String> getFieldnamesInJavascript(PdfReader oPdfReader, String... strFunctionnames) {

        List<String> oScriptList = new ArrayList<String>();

        // Indices run from 0 through getXrefSize inclusive, and every object goes through
        // collectScripts whatever its type.
        for (int i = 0; i <= oPdfReader.getXrefSize(); i++) {

            Object oPdfObj = oPdfReader.getPdfObject(i);
            collectScripts(oPdfObj, oScriptList);
        }

        return extractFields(oScriptList, strFunctionnames);
    }

    /**
     * Runs the same scan as the overload above, passing an empty string as the only function name.
     */
    protected Set<String> getFieldnamesInJavascript(PdfReader oPdfReader) {

        List<String> oScriptList = new ArrayList<String>();

        for (int i = 0; i <= oPdfReader.getXrefSize(); i++) {

            Object oPdfObj = oPdfReader.getPdfObject(i);
            collectScripts(oPdfObj, oScriptList);
        }

        return extractFields(oScriptList, "");
    }

    private void collectScripts(Object oPdfObj, List<String> oScriptList) {
        if (oPdfObj instanceof PdfArray) {

            PdfArray array = (PdfArray) oPdfObj;

            // Arrays are walked recursively, but for a dictionary only its own JS entry is read;
            // its other values are not descended into.
            for (int j = 0; j < array.size(); j++) {

                collectScripts(array.getPdfObject(j), oScriptList);
            }
        } else if (oPdfObj instanceof PdfDictionary) {

            PdfDictionary pd = (PdfDictionary) oPdfObj;
            // The JS value is resolved through PdfReader.getPdfObject, so an indirect reference to
            // a string counts. A script held in any other object type, such as a stream, is not
            // collected.
            PdfObject pdfObject = PdfReader.getPdfObject(pd.get(PdfName.JS));

            if ((pdfObject != null) && pdfObject instanceof PdfString) {
                oScriptList.add(pdfObject.toString());
            }
        }
    }

    private Set<String> extractFields(List<String> oScriptList, String... strFunctionnames) {

        Set<String> oFieldnames = new HashSet<String>();

        for (String strScript : oScriptList) {

            // function names are not evaluated yet; every quoted string is collected
            for (String strFunctionname : strFunctionnames) {
                if (strScript.contains(strFunctionname)) {
                }
            }
            Matcher oMatcher = QUOTES_PATTERN.matcher(strScript);

            while (oMatcher.find()) {

                String strParam = oMatcher.group(0);
                // All quote characters are removed, not just the enclosing pair. A literal that
                // ends up empty, such as '', is dropped, and the set merges duplicates across
                // scripts.
                String strCleaned = strParam.replaceAll("\"", "").replaceAll("'", "");

                if (!strCleaned.isEmpty()) {
                    oFieldnames.add(strCleaned);
                }
            }
        }
        return oFieldnames;
    }
}
