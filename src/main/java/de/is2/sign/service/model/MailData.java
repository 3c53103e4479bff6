/*
 * Embeddable JPA value that stores, inside its owning entity's table, the mail mode, recipient
 * lists for internal, external, SMS and Applos delivery, and subject and body templates for
 * several mail kinds. Lombok generates accessors, equals, hashCode and toString. init fills most
 * fields from session configuration defaults, and setAll points the main and copy recipients at
 * one address.
 */
package de.is2.sign.service.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import lombok.Data;

@Embeddable
@Data
public class MailData {
    @Column(length = 2000)
    @Size(max = 2000)
    private String mailMode;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaenger;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerKopie;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerBCC;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerSMS;

    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerExtern;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerCCExtern;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerBCCExtern;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerSMSExtern;

    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerApplos;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerSMSApplos;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerKundeApplos;
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerKundeSMSApplos;



    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_orignalunterlagen;
    /**
     * Body texts allow 50000 characters, 25 times the limit for subjects and recipients, with the
     * same schema and validation pairing.
     */
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_orignalunterlagen;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_nozip_orignalunterlagen;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_mustberead;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_mustberead;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_nozip_mustberead;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_extern;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_extern;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_fertig;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_fertig;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_nozip_fertig;
    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_tan;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_tan;
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_tan_sms;

    /**
     * Overwrites recipients, subjects and texts with the configuration's defaults. mailMode and
     * all SMS and Applos recipient fields keep their previous values. A null sessionConfig throws
     * NullPointerException on the first call, before any field changes.
     */
    public void init(ISessionConfigImmutable sessionConfig){
        setEmpfaenger(sessionConfig.getDefaultEmpfaenger());
        setEmpfaengerKopie(sessionConfig.getDefaultEmpfaengerCC());
        setEmpfaengerBCC(sessionConfig.getDefaultEmpfaengerBCC());

        setEmpfaengerExtern(sessionConfig.getDefaultEmpfaengerExtern());
        setEmpfaengerCCExtern(sessionConfig.getDefaultEmpfaengerCCExtern());
        setEmpfaengerBCCExtern(sessionConfig.getDefaultEmpfaengerBCCExtern());

        // Each setter writes one independent field, so the order of these calls does not affect
        // the result.
        setSubject_orignalunterlagen(sessionConfig.getDefaultSubjectOrignalunterlagen());

        setSubject_extern(sessionConfig.getDefaultSubjectExtern());
        setText_extern(sessionConfig.getDefaultTextExtern());
        setSubject_fertig(sessionConfig.getDefaultSubjectFertig());
        setText_fertig(sessionConfig.getDefaultTextFertig());
        setText_nozip_fertig(sessionConfig.getDefaultTextNoZipFertig());
        setSubject_tan(sessionConfig.getDefaultSubjectTAN());
        setText_orignalunterlagen(sessionConfig.getDefaultTextOrignalunterlagen());
        setText_nozip_orignalunterlagen(sessionConfig.getDefaultTextNoZipOrignalunterlagen());
        setText_tan(sessionConfig.getDefaultTextTAN());
        setText_tan_sms(sessionConfig.getDefaultTextTANSMS());
        setSubject_mustberead(sessionConfig.getDefaultSubjectMustberead());
        setText_mustberead(sessionConfig.getDefaultTextMustberead());
        setText_nozip_mustberead(sessionConfig.getDefaultTextNoZipMustberead());
    }

    @Transient
    public void setAll(String emailadress){
        // Only the main and copy recipients are replaced, so one address fills both. BCC,
        // external, SMS and Applos recipients stay as they were, and a null argument clears both
        // fields.
        setEmpfaenger(emailadress);
        setEmpfaengerKopie(emailadress);
    }
}
