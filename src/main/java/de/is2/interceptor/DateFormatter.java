/*
 * Formats dates as text with two Joda-Time patterns read from the message source under
 * "datetimepattern" and "datepattern". init builds both formatters after injection, and
 * propertiesRealoded builds them again, so changed patterns apply without a restart. format and
 * formatDateOnly print with whichever formatter was built last. A null date yields an empty
 * string.
 */
package de.is2.interceptor;

import de.is2.messages.IS2MessageSource;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.util.IDateFormatter;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DateFormatter implements IDateFormatter, PropertyReloadingWatcher {

    @Autowired
    private IS2MessageSource messageSource;

    private DateTimeFormatter formatter;

    private DateTimeFormatter formatterDateOnly;

    @PostConstruct
    private void init() {
        // A key missing from both properties and bundle resolves to "?", and that text is then
        // used as the pattern.
        formatter = DateTimeFormat.forPattern(messageSource.getMessage("datetimepattern"));
        formatterDateOnly = DateTimeFormat.forPattern(messageSource.getMessage("datepattern"));
    }

    @Override
    public String format(Date date) {
        return date != null ? formatter.print(date.getTime()) : "";
    }

    public String formatDateOnly(Date date) {
        return date != null ? formatterDateOnly.print(date.getTime()) : "";
    }

    @Override
    public void propertiesRealoded() {
        init();
    }

}
