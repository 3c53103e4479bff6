package de.is2.sign.mail;

/**
 * Each value is a regular expression with escaped '#' delimiters. PlaceholderResolver matches them
 * case-insensitively.
 */
public enum MailPlaceholder {
    FOTOGESENDET("\\#FOTOGESENDET\\#"),
    PASSWORDZIP("\\#PASSWORDZIP\\#"),
    TAN("\\#TAN\\#"),
    TANNAME("\\#TAN-NAME\\#"), // replaced by the configured name of the TAN
    SESSIONNAME("\\#SESSIONNAME\\#"),
    BERATERNAME("\\#BERATERNAME\\#"),
    CUSTOMERNAME("\\#CUSTOMERNAME\\#"),
    DATE("\\#DATE\\#"),
    TIME("\\#TIME\\#"),
    EXTERNBETREFF("\\#EXTERNBETREFF\\#"),

    BESTAETIGUNGSLINK("\\#BESTAETIGUNGSLINK\\#"),
    /**
     * This token wraps a message key name, but it is still matched as a literal placeholder.
     */
    BESTAETIGUNGSLINKTXT("\\#mail.mustbereaddocs.bestaetigungslink\\#"),
    ;

    private String value;

    MailPlaceholder(String value) {
        this.value = value;
    }

    /**
     * Gets the reg. ex. of the mail placeholder
     *
     * @return the value of the placeholder
     */
    public String getValue() {
        return this.value;
    }
}
