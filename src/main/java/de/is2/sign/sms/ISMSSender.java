/*
 * Contract for sending one SMS text to a recipient, reporting failure as SmsSendingException.
 */
package de.is2.sign.sms;

public interface ISMSSender {

    void sendSMS(String recipient, String body) throws SmsSendingException;

}
