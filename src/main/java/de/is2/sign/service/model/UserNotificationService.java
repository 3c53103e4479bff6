/*
 * Keeps one user's pending client notifications in a map keyed by client type plus pairing token,
 * so clients can long-poll for them. waitForNotification finds or creates an entry and returns it
 * at once if it is ready; otherwise it blocks on that entry's monitor for up to 15 seconds.
 * sendNotification fills every matching entry, marks it ready and wakes its waiters, or stores a
 * new entry if none matched. removeNotification drops an entry by the same key. The lookup in
 * waitForNotification and all of sendNotification lock on this instance.
 */
package de.is2.sign.service.model;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.nonpersist.ClientNotification;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class UserNotificationService {

	/**
	 * The key is clienttype followed by the pairing token, or by nothing when the token is null;
	 * "app" and "x1" give "appx1". A later put under the same key replaces the earlier entry.
	 */
	private transient ConcurrentHashMap<String, ClientNotification> notifications = new ConcurrentHashMap<>();

	String userID;

	public UserNotificationService(final String userID) {
		this.userID = userID;
	}

	public ClientNotification waitForNotification(final String clienttype, final String pairingToken) {

		final ClientNotification sema;
		synchronized (this) {
			sema = getClientNotification(clienttype, pairingToken);
			// contains tests values, not keys: an entry found by the lookup is already stored, so
			// only a newly created one is put.
			if (!notifications.contains(sema)) {
				notifications.put(clienttype + (pairingToken == null ? "" : pairingToken), sema);
			}
		}
		if (sema.isReady()) {

			Log.jlog.info("Notification " + sema.getNotificationid() + " versendet an " + clienttype + "-Client mit userid " + getUserID());
			return sema;
		} else {
			// Wakes on the notifyAll in sendNotification or after 15000 ms. The entry is returned
			// either way, so callers must check isReady themselves.
			synchronized (sema) {
				try {
					sema.wait(15000);
				} catch (final InterruptedException e) {
				}
			}
		}
		Log.jlog.info("Notification " + sema.getNotificationid() + " versendet an " + clienttype + "-Client mit userid " + getUserID());

		return sema;
	}

	public void removeNotification(final ClientNotification clientNotification) {
		final ClientNotification entfernt = notifications
				.remove(clientNotification.getClienttype()
						+ (clientNotification.getPairingToken() == null ? "" : clientNotification.getPairingToken()));
		Log.jlog.info("Notification: Notification mit MapID " + clientNotification.getClienttype() + " entfernt ("
				+ (entfernt != null ? "true" : "false") + ").");
	}

	protected ClientNotification getClientNotification(final String clienttype, final String pairingToken) {
		final Enumeration<ClientNotification> ne = notifications.elements();
		while (ne.hasMoreElements()) {
			final ClientNotification notification = ne.nextElement();

			// Entries with this notification id are matched with null in place of the caller's
			// pairing token.
			final boolean isStartSign = "UNTERSCHRIFT_METADATEN".equals(notification.getNotificationid());

			if (notification.matches(clienttype, getUserID(), isStartSign ? null : pairingToken)) {
				return notification;
			}
		}
		// A fresh entry without a notification id; it is not stored here, the caller puts it.
		return new ClientNotification(clienttype, null, getUserID(), pairingToken);
	}

	public synchronized boolean sendNotification(final String clienttype, final String notificationid, final String notificationmessage, final boolean isReady,
			final String pairingToken) {

		boolean bNotificationSend = false; // Notification versendet?
		final Enumeration<ClientNotification> ne = notifications.elements();
		while (ne.hasMoreElements()) {
			final ClientNotification notification = ne.nextElement();
			Log.jlog.debug("notification für clienttype = " + clienttype + "::::" + notification.getClienttype() + " userid: " + getUserID() + " :::: "
					+ notification.getUserid());

			if (notification.matches(clienttype, getUserID(), pairingToken)) {
				notification.setNotificationid(notificationid);
				notification.setNotification(notificationmessage);
				// Always true here; the isReady argument only applies to an entry created below.
				notification.setReady(true);
				// notifyAll needs the entry's own monitor, the same one waitForNotification waits
				// on.
				synchronized (notification) {

					notification.notifyAll();
					Log.jlog.info("Notification abgelegt und wartende " + clienttype + "-Clients informiert: " + notificationid);
					bNotificationSend = true;
				}
			}
		}

		// With no match, the new entry is stored, which replaces any entry under the same key, and
		// the method returns true.
		if (!bNotificationSend) {
			final ClientNotification clientNotification = new ClientNotification(clienttype, notificationid, getUserID(), pairingToken);
			clientNotification.setNotification(notificationmessage);
			clientNotification.setReady(isReady);
			notifications.put(clienttype + (clientNotification.getPairingToken() == null ? "" : clientNotification.getPairingToken()), clientNotification);
			Log.jlog.info("Notification für " + clienttype + "-Client abgelegt mit ID: " + notificationid);
			return true;
		}

		return bNotificationSend;
	}

	public ConcurrentHashMap<String, ClientNotification> getNotifications() {
		return notifications;
	}

	public void setNotifications(final ConcurrentHashMap<String, ClientNotification> notifications) {
		this.notifications = notifications;
	}

	public String getUserID() {
		return userID;
	}

}
