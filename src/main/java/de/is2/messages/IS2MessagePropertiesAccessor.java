/*
 * Finds an override text for a message key in the application configuration: the first
 * configuration element whose key equals the message key supplies the text.
 */
package de.is2.messages;

import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Liest Message-Texte aus den Properties der Anwendung: ein Property mit dem Namen eines
 * Message-Keys ueberschreibt den Text aus dem Resource-Bundle.
 */
@Component("is2MessagePropertiesAccessor")
@Scope(value = "singleton")
public class IS2MessagePropertiesAccessor {

    @Autowired
    private AppConfiguration appConfiguration;

    /**
     * Returns the value of the setting named like the message key, or null if there is none. The
     * current configuration is read on every call, so a reload applies at once.
     */
    public String getMessageFromProperty(String key) {
        // Scans all elements on every call. With duplicate keys the first element wins, and an
        // element whose value is null gives the same null as no match.
        for (ConfigurationElement element : appConfiguration.getConfigurationElement()) {
            if (element.getKey().equals(key)) {
                return element.getValue();
            }
        }
        return null;
    }

}
