/*
 * Sends stored server-side callbacks as HTTP GET requests and keeps the queue up to date.
 * executeWaitingCallbacks loads the callbacks for this node, optionally limited by the configured
 * retry maximum, and passes each one to executeCallback. A callback is deleted when it gets HTTP
 * 200; otherwise its retry count goes up by one and it is saved again.
 */
package de.is2.sign.callback;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.ServerSideCallbackEntity;
import de.is2.sign.service.model.accessor.ServerSideCallbackDAO;
import de.is2.sign.util.BalancingCookieHelper;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ServerSideCallbackTransmission {

	@Value("${serversidecallback.retry.maxcount}")
	private int maxRetryCount = -1;

	@Autowired @Qualifier("defaultRestTemplate")
	private RestTemplate restTemplate;

	@Autowired
	private ServerSideCallbackDAO dao;

	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	
	public void executeWaitingCallbacks() {
		List<ServerSideCallbackEntity> waitingCallbacks = getWaitingCallbacks();

		if (waitingCallbacks.size() > 0) {
			Log.jlog.debug("Executing " + waitingCallbacks.size() + " waiting serversidecallbacks now.");
			for (ServerSideCallbackEntity callback : waitingCallbacks) {
				executeCallback(callback);
			}
		}
	}

	
	private List<ServerSideCallbackEntity> getWaitingCallbacks() {
		// Only callbacks stored for this worker's node id are loaded.
		String nodeid = balancingCookieHelper.getWorkerID();
		if (maxRetryCount < 0) {
			return dao.loadAll(nodeid);
		}
		else {
			// For example, a value of 3 passes 3 together with the node id to the DAO.
			return dao.loadAll(maxRetryCount, nodeid);
		}
	}

	public void executeCallback(ServerSideCallbackEntity callback) {
		// execute callback
		Log.jlog.info("Calling ServerSideCallback to URI "  + callback.getUri());
		boolean successful = tryCallback(callback, restTemplate);

		if (successful) {
			Log.jlog.info("callback successful, removing from queue");
			delete(callback);
		} else {
			Log.jlog.info("callback failed, increasing retry count");
			increaseRetryCount(callback);
		}

	}

	private void increaseRetryCount(ServerSideCallbackEntity callback) {
		callback.setRetryCount(callback.getRetryCount() + 1);
		dao.save(callback);
	}

	/**
	 * Method that tries to call the callback
	 */
	private boolean tryCallback(final ServerSideCallbackEntity callback, final RestTemplate restTemplate) {
		Log.jlog.debug("calling ServerSideCallback:");
		Log.jlog.debug(callback);
		try {
			ResponseEntity<String> response = doGetRequest(restTemplate, getUri(callback));
			// Only exactly 200 counts as success; any other status, or any exception such as a
			// malformed URI or a refused connection, counts as a failure.
			if (response.getStatusCode().equals(HttpStatus.OK))
				return true;
			else {
				logError(callback, null);
			}
		} catch (Exception e) {
			logError(callback, e);
		}
		return false;
	}

	private ResponseEntity<String> doGetRequest(RestTemplate restTemplate, URI uri) {
		ResponseEntity<String> response = restTemplate.getForEntity(uri, String.class);
		Log.jlog.debug("received response: " + response.getBody());
		return response;
	}

	private URI getUri(ServerSideCallbackEntity callback) {
		return URI.create(callback.getUri());
	}

	
	private void logError(ServerSideCallbackEntity callback, Exception e) {
		// issued is read as epoch milliseconds; the time part uses hyphens, not colons.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String issued = format.format(new Date(callback.getIssued()));
		Log.jlog.error("Error calling ServerSideCallback: " + callback.getUri() + " issued:" + issued, e);
	}

	
	/**
	 * A failed delete is only logged and not passed on to the caller.
	 */
	private void delete(ServerSideCallbackEntity callback) {
		try {
			dao.deletebyID(callback.getDbid());
		} catch (Exception e) {
			Log.jlog.error("Error deleting Serverside callback from database with id " + callback.getDbid(), e);
		}
	}
}
