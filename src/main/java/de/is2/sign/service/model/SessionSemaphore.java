package de.is2.sign.service.model;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Hands out one shared lock object per session id.
 */
@Component
public class SessionSemaphore {
	/**
	 * Entries are created on first request and never removed.
	 */
	private Map<String, Object> map = new HashMap<>();
	
	/**
	 * Synchronized so concurrent callers with the same id always get the same lock object.
	 */
	public synchronized Object get(String id){
		Object object = this.map.get(id);
		if(object == null){
			object = new Object();
			this.map.put(id, object);
		}
		return object;
	}

	
}
