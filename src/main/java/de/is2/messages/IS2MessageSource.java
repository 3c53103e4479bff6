/*
 * Resolves message texts by key. It checks a properties-backed accessor first and falls back to a
 * resource-bundle message source. The one-argument lookups and getAllMessages let property values
 * override bundle entries. The overloads that take parameters go straight to the bundle. No method
 * lets NoSuchMessageException escape: each maps it to a fixed placeholder or to a fallback
 * supplied by the caller.
 */
package de.is2.messages;

import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Eigene MessageSource als Zugriff auf ResourceBundles, welche
 * erweitert wurde zusaetzlich auf die Properties zu greifen.
 */
@Component
@Scope(value = "singleton")
@Qualifier(value = "is2MessageSource")
public class IS2MessageSource {

    @Autowired
    @Qualifier("messageSource")
    private IS2ResourceBundleMessageSource messageSource;

    @Autowired
    @Qualifier("is2MessagePropertiesAccessor")
    private IS2MessagePropertiesAccessor messageSourcefromProperties;

    public String getMessage(String a_strPropertyName) {
        String strMessage = messageSourcefromProperties.getMessageFromProperty(a_strPropertyName);
        if (null != strMessage) {
            return strMessage;
        }

        try {
            // A null locale is passed, so locale selection is left to the bundle source; a key
            // found neither in properties nor in the bundle yields "?".
            return messageSource.getMessage(a_strPropertyName, null, null);
        } catch (NoSuchMessageException a_oException) {
            return "?";
        }
    }

    public String getMessage(String a_strPropertyName, Object[] params) {
        try {
            // Unlike getMessage(String), this overload skips the properties accessor, so a
            // property override for the same key has no effect once parameters are supplied.
            return messageSource.getMessage(a_strPropertyName, params, null);
        } catch (NoSuchMessageException a_oException) {
            return "Message nicht gefunden!";
        }
    }

    public String getMessage_withFallback(String a_strPropertyName, String a_strFallback) {
        String strMessage = messageSourcefromProperties.getMessageFromProperty(a_strPropertyName);
        if (null != strMessage) {
            return strMessage;
        }

        try {
            return messageSource.getMessage(a_strPropertyName, null, null);
        } catch (NoSuchMessageException a_oException) {
            return a_strFallback;
        }
    }

    public String getMessage_withFallback(String a_strPropertyName, Object[] params, String a_strFallback) {
        try {
            return messageSource.getMessage(a_strPropertyName, params, null);
        } catch (NoSuchMessageException a_oException) {
            return a_strFallback;
        }
    }

    public Map<String, String> getAllMessages(Locale locale) {
        Map<String, String> resultMap = messageSource.retrieveAllMessages(locale);
        // Values are replaced in place through Map.Entry.setValue, so only keys already in the
        // bundle map can be overridden; keys that exist only in the properties are not added to
        // the result.
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String helper = messageSourcefromProperties.getMessageFromProperty(entry.getKey());
            if (null != helper) {
                entry.setValue(helper);
            }
        }
        return resultMap;
    }

}
