/*
 * Keeps per-mobile-number attempt counts and timestamps in in-memory maps, to lock a number after
 * too many SMS attempts and to enforce a gap between attempts. checkifLocked records every attempt
 * before deciding; once the count reaches sms.pwsendtries, the number stays locked for
 * sms.locktime hours, and the first call after that clears the lock. checkLastUsed_OK compares the
 * last recorded attempt with sms.sendduration. Because checkifLocked rewrites that timestamp,
 * calling checkLastUsed_OK right after it for the same number returns false whenever the duration
 * is positive.
 */
package de.is2.sign.sms;

import de.is2.sign.service.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SmsLockedService implements ISMSLockedService{

	@Value("${sms.pwsendtries}")
	private Integer tries;
	@Value("${sms.locktime}")
	private Integer locktime;
	@Value("${sms.sendduration}")
	private Integer smsSendDuration;
	private Map<String, Date> mobileLockTime = new HashMap<String, Date>();
	private Map<String, Integer> mobileSentCounter = new HashMap<String, Integer>();
	private Map<String, Date> lastUsed = new HashMap<String, Date>();

	//-------------------------------------------------------------------------------------
	@Override
	public synchronized boolean checkifLocked(String mobile) throws SmsSendingException {
		// The attempt is counted before the lock test, so the call that reaches the limit already
		// returns true: with tries 3, calls one and two return false and call three returns true.
		// Calls made while locked still raise the counter.
		addTry(mobile);
		if (getMobileLockTime().containsKey(mobile)) {
			// there is an entry for that mobile-Number
			long lockDate = getMobileLockTime().get(mobile).getTime();
			// Converts locktime hours to milliseconds in int arithmetic, so 2 gives 7,200,000;
			// values above 596 overflow.
			Date unlockDate = new Date(lockDate + (getLocktime() * 60000 * 60));
			Date now = new Date();
			if (now.after(unlockDate)) {
				// lock period is over -> unlocked again
				// remove the entry from lockMap; this call counts as the first try again
				getMobileLockTime().remove(mobile);
				getMobileSentCounter().put(mobile, 1);
				return false;
			} else {
				// still locked
				return true;
			}
		} else {
			// no entry for that number -> no lock -> unlocked
			return false;
		}
	}

	//-------------------------------------------------------------------------------------
	private void addTry(String mobile) {
		getLastUsed().put(mobile, new Date());
		if (getMobileSentCounter().containsKey(mobile)) {
			Integer i = getMobileSentCounter().get(mobile);
			i+=1;
			getMobileSentCounter().put(mobile, i);
			// Exact equality sets the lock date only once, when the counter hits tries; later
			// attempts pass this point without relocking. A tries of 1 or less never locks,
			// because the first attempt takes the else branch and later counts already exceed it,
			// and a null tries never matches.
			if (i.equals(getTries())) {
				Date lockDate = new Date();
				getMobileLockTime().put(mobile, lockDate);
				Log.jlog.error("SmsLockedService: Nummer " + mobile + " wurde am "
						+ DateFormat.getDateInstance().format(lockDate) + " um "
						+ DateFormat.getTimeInstance().format(lockDate)
						+ "Uhr gesperrt");
			}
		} else {
			// there are no tries already with that mobile number -- get the
			// first one
			getMobileSentCounter().put(mobile, 1);
		}
	}

	//-------------------------------------------------------------------------------------
	@Override
	public synchronized boolean checkLastUsed_OK(String mobile) {
		if (getLastUsed().containsKey(mobile)) {
			long lastUsed = getLastUsed().get(mobile).getTime();
			// time in seconds when the service can be used again
			int smsDeadTime = getSmsSendDuration();
			// The product is computed in int, so 60 gives 60,000 ms; an unset duration throws
			// NullPointerException on unboxing.
			Date lastUsedDuration = new Date(lastUsed
					+ (smsDeadTime * 1000));

			Date now = new Date();
			if (now.before(lastUsedDuration)) {
				// still waiting time!
				long diff = (lastUsedDuration.getTime() - now.getTime());
				// Splits the remaining time for the log, so 125,000 ms gives 2 minutes and 5
				// seconds; whole hours are dropped by the modulo.
				long diffSeconds = diff / 1000 % 60;
				long diffMinutes = diff / (60 * 1000) % 60;
				Log.jlog.error("SMS Service for mobile: " + mobile
						+ " kann erst wieder in " + diffMinutes
						+ " Minuten und " + diffSeconds
						+ " Sekunden wieder benutzt werden.");
				// This check does not refresh the timestamp, so the wait is still measured from
				// the last recorded attempt.
				return false;
			}
		}
		// no entry for lastused
		// or there is an entry but times are over
		return true;
	}
	//-------------------------------------------------------------------------------------
	public Integer getTries() {
		return tries;
	}
	//-------------------------------------------------------------------------------------
	public void setTries(Integer tries) {
		this.tries = tries;
	}
	//-------------------------------------------------------------------------------------
	public Integer getLocktime() {
		return locktime;
	}
	//-------------------------------------------------------------------------------------
	public void setLocktime(Integer locktime) {
		this.locktime = locktime;
	}
	//-------------------------------------------------------------------------------------
	public Integer getSmsSendDuration() {
		return smsSendDuration;
	}
	//-------------------------------------------------------------------------------------
	public void setSmsSendDuration(Integer smsSendDuration) {
		this.smsSendDuration = smsSendDuration;
	}
	//-------------------------------------------------------------------------------------
	public Map<String, Date> getMobileLockTime() {
		// The getters return the live maps, and the setters replace them without synchronization,
		// so changes made through them bypass the instance locking used by the two checks.
		return mobileLockTime;
	}
	//-------------------------------------------------------------------------------------
	public void setMobileLockTime(Map<String, Date> mobileLockTime) {
		this.mobileLockTime = mobileLockTime;
	}
	//-------------------------------------------------------------------------------------
	public Map<String, Integer> getMobileSentCounter() {
		return mobileSentCounter;
	}
	//-------------------------------------------------------------------------------------
	public void setMobileSentCounter(Map<String, Integer> mobileSentCounter) {
		this.mobileSentCounter = mobileSentCounter;
	}
	//-------------------------------------------------------------------------------------
	public Map<String, Date> getLastUsed() {
		return lastUsed;
	}
	//-------------------------------------------------------------------------------------
	public void setLastUsed(Map<String, Date> lastUsed) {
		this.lastUsed = lastUsed;
	}
}
