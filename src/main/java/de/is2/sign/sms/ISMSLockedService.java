/*
 * Contract for per-mobile-number lockout and minimum-interval checks on SMS attempts.
 */
package de.is2.sign.sms;

public interface ISMSLockedService {
   boolean checkifLocked(String mobile) throws SmsSendingException;

   boolean checkLastUsed_OK(String mobile);
}
