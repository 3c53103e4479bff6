/*
 * JPA entity stored as sessionnode that ties a session id to a node and a user, with an optional
 * customer id and pairing code. It also keeps a timestamp of when the row was last touched. The
 * generated dbid is the primary key, while the session id, node and userID columns are declared
 * not null.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Index;

/**
 * This Entity helps to persist session -> node and node -> session relation.
 */
@Entity(name="sessionnode")
public class SessionNode {
	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Not the primary key and indexed without a uniqueness constraint, so several rows may carry
	 * the same session id.
	 */
	@Index(name = "sessionnodeididx")
	@Column(nullable = false)
	private String id;

	@Column
	private String customerID;

	@Column(nullable = false)
	private String node;

	@Column(nullable = false)
	private String userID;

	@Column
	private String pairingCode;

	@Temporal(TemporalType.TIMESTAMP)
	private Date touched;

	/**
	 * Calls touch() so a newly built row always starts with the current time in touched.
	 */
	public SessionNode(String id, String node, String userID) {
		super();
		this.id = id;
		this.node = node;
		this.userID = userID;
		this.touch();
	}

	/**
	 * No-argument constructor that JPA needs to instantiate loaded rows; touched stays null here
	 * until it is set.
	 */
	public SessionNode() {
	}

	/**
	 * Overwrites touched with the current system time; the new value only reaches the database
	 * once the entity is persisted or flushed.
	 */
	public void touch() {
		this.touched = new Date();
	}

	public Long getDbid() {
		return dbid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPairingCode() {
		return pairingCode;
	}

	public void setPairingCode(String pairingCode) {
		this.pairingCode = pairingCode;
	}

	public Date getTouched() {
		return touched;
	}

	public void setTouched(Date touched) {
		this.touched = touched;
	}

	
}
