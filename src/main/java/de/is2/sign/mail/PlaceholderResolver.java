/*
 * Substitutes marker strings in mail text with session values, one MailPlaceholder at a time,
 * matching each marker case-insensitively. resolvePlaceholders runs a fixed sequence of these
 * substitutions. It pulls the TAN label from the message source and stamps the current date and
 * time.
 */
package de.is2.sign.mail;

import de.is2.messages.IS2MessageSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PlaceholderResolver {
    @Autowired
    @Qualifier("is2MessageSource")
    private IS2MessageSource messageSource;

    /**
     * Blank input, including null, yields an empty string rather than the input. quoteReplacement
     * makes dollar signs and backslashes in the replacement literal, so a value such as a$1 is
     * inserted as written instead of being read as a group reference.
     */
    public String resolve(String input, String replacement, MailPlaceholder placeholder) {
        if (StringUtils.isBlank(input)) return "";

        return Pattern.compile(placeholder.getValue(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(input)
                .replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Uses the same case-insensitive pattern as resolve, so a marker in any letter case counts as
     * found.
     */
    public boolean placeholderFound(String input, MailPlaceholder placeholder) {
        return Pattern.compile(placeholder.getValue(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(input)
                .find();
    }

    public String resolveFotoGesendet(String input, String replacement) {
        return resolve(input, replacement, MailPlaceholder.FOTOGESENDET);
    }

    /**
     * Each step works on the previous step's output, so text inserted earlier is itself scanned by
     * later steps. For example, a customer name containing #DATE# would then receive the date.
     * Only the last four values get null defaults of an empty string.
     */
    public String resolvePlaceholders(String input, String passwordZip, String sessionName, String tan, String customerName, String beraterName, String externBetreff, String bestaetigungslinkTxt) {

        String output = resolve(input, passwordZip, MailPlaceholder.PASSWORDZIP);
        output = resolve(output, tan, MailPlaceholder.TAN);
        output = resolve(output, messageSource.getMessage("tan.name"), MailPlaceholder.TANNAME); // name of the TAN from the message source
        output = resolve(output, customerName!=null ? customerName : "", MailPlaceholder.CUSTOMERNAME);
        output = resolve(output, beraterName!=null ? beraterName : "", MailPlaceholder.BERATERNAME);
        output = resolve(output, externBetreff!=null ? externBetreff : "", MailPlaceholder.EXTERNBETREFF);
        output = resolve(output, bestaetigungslinkTxt!=null ? bestaetigungslinkTxt : "", MailPlaceholder.BESTAETIGUNGSLINKTXT);

        output = resolve(output, sessionName, MailPlaceholder.SESSIONNAME);

        // Date and time are formatted from one instant, so #DATE# and #TIME# agree. The patterns
        // give a two-digit year and a 24-hour clock in the default time zone.
        Date now = new GregorianCalendar().getTime();
        output = resolve(output, new SimpleDateFormat("dd.MM.yy").format(now), MailPlaceholder.DATE);

        output = resolve(output, new SimpleDateFormat("HH:mm").format(now), MailPlaceholder.TIME);


        return output;
    }

}
