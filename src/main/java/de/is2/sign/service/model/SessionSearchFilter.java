/*
 * Builds a WHERE clause with named placeholders from optional search criteria, and the map of
 * values to bind to those placeholders. Both methods test the same conditions, so they must be
 * used together on one query. Each criterion that is set adds one condition joined by AND, and
 * criteria left unset add nothing.
 */
package de.is2.sign.service.model;

import java.util.Date;
import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SessionSearchFilter {
	private boolean withoutDeleted = false;
	private boolean onlyDeleted = false;
	private boolean withoutCompleted = false;
	private Date modifiedBefore = null;
	private Date modifiedAfter = null;
	private Date createdBefore = null;
	private Date createdAfter = null;
	private String user = null;
	private boolean withDocs = true;
	
	public String makeWhere(){
		StringBuilder sb = new StringBuilder();
		sb.append("WHERE ");
		boolean appended = false;
		
		// A null or blank user adds no condition; the same test in getParameterValues makes :user
		// bound only when it appears here.
		if(user != null && user.trim().length() > 0){
			sb.append("user = :user");
			appended = true;
		}
		if(withoutDeleted){
			if(appended) sb.append(" AND ");
			sb.append("markedAsDeleted = false");
			appended = true;
		}
		// If withoutDeleted is also set, both opposite conditions are ANDed together and no row
		// can match.
		if(onlyDeleted){
			if(appended) sb.append(" AND ");
			sb.append("markedAsDeleted = true");
			appended = true;
		}
		if(withoutCompleted){
			if(appended) sb.append(" AND ");
			sb.append("sucessfullyCompleted = false");
			appended = true;
		}
		if(modifiedBefore != null){
			if(appended) sb.append(" AND ");
			// The modification time is the later of touched and touchedextern; for example,
			// touched 10:00 and touchedextern 11:00 compares 11:00 against the bound date.
			sb.append("case when touched > touchedextern then touched else touchedextern end < :modifiedBefore");
			appended = true;
		}
		if(modifiedAfter != null){
			if(appended) sb.append(" AND ");
			sb.append("case when touched > touchedextern then touched else touchedextern end > :modifiedAfter");
			appended = true;
		}
		if(createdBefore != null){
			if(appended) sb.append(" AND ");
			sb.append("created < :createdBefore");
			appended = true;
		}
		if(createdAfter != null){
			if(appended) sb.append(" AND ");
			sb.append("created > :createdAfter");
			appended = true;
		}
		// When nothing was added, only "WHERE " is present, so an empty string is returned and a
		// caller can append the result unconditionally.
		if(sb.length() <= "WHERE ".length()) sb = new StringBuilder();
		return sb.toString();
	}
	
	public HashMap<String, Object> getParameterValues(){
		HashMap<String, Object> ret = new HashMap<>();
		if(user != null && user.trim().length() > 0){
			// The user value is trimmed and lowercased before binding, so "  Alice " binds as
			// "alice".
			ret.put("user", user.trim().toLowerCase());
		}
		if(modifiedBefore != null)ret.put("modifiedBefore", modifiedBefore);
		if(modifiedAfter != null)ret.put("modifiedAfter", modifiedAfter);
		if(createdBefore != null)ret.put("createdBefore", createdBefore);
		if(createdAfter != null)ret.put("createdAfter", createdAfter);
		
		return ret;
	}
	
}
