/*
 * Extends the Spring resource bundle message source so all texts of a locale can be read at once
 * as a map of key to raw text.
 */
package de.is2.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * MessageSource ueber die Message-Bundles im Classpath (Bean "messageSource"), die zusaetzlich
 * alle Messages einer Locale auf einmal liefert, z.B. fuer die Oberflaeche.
 */
public class IS2ResourceBundleMessageSource extends ResourceBundleMessageSource {

    /**
     * All keys of the bundles for the locale (with their fallback bundles) and their texts, as
     * stored, without MessageFormat processing. As in getMessage, the first basename wins. The
     * map is a fresh copy that the caller may change. A null locale means the default locale.
     */
    public Map<String, String> retrieveAllMessages(Locale locale) {
        Locale bundleLocale = (locale != null) ? locale : Locale.getDefault();
        List<String> basenames = new ArrayList<String>(getBasenameSet());
        // Basenames are walked from last to first, and later puts overwrite earlier ones, so the
        // first basename wins. Example: with basenames [a, b] both defining x, the text from b is
        // put first and a overwrites it.
        Collections.reverse(basenames);

        Map<String, String> result = new HashMap<String, String>();
        for (String basename : basenames) {
            ResourceBundle bundle = getResourceBundle(basename, bundleLocale);
            // A basename with no bundle for the locale is skipped; keySet also covers keys that
            // come from parent bundles.
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    result.put(key, bundle.getString(key));
                }
            }
        }
        return result;
    }

}
