/*
 * Plain data record of one member of a group chat room, holding identifiers, affiliation, role,
 * nickname details, a timestamp and a sort value, with Lombok generating accessors, equality and
 * text form.
 */
package com.zentaria.f914.models;

import java.sql.Timestamp;

import lombok.Data;
import lombok.ToString;

/**
 * <p>
 * MUC item member
 * </p>
 *
 */
@Data
@ToString
public class MUCItemMember {

	private String			roomJid;
	private String			jid;
	private String			affiliation;
	private String			role;
	
	private String			rawNick;
	private String			nick;
	// user full name
	private String			fn;
	private String			head;
	private String			jobStatus;
	
	private Timestamp	datatime;
	
	private int orderBy;

	
	/**
	 * Delegates to the full constructor with rawNick set to null, for callers that have no raw
	 * nick.
	 */
	public MUCItemMember(String roomJid, String jid, String affiliation, String role, String nick, String fn, String head, String jobStatus, Timestamp datatime,int orderBy) {
		this(roomJid, jid, affiliation, role, null, nick, fn, head, jobStatus, datatime,orderBy);
	}
	
	/**
	 * Assigns each argument to its field unchanged and without validation.
	 */
	public MUCItemMember(String roomJid, String jid, String affiliation, String role, String rawNick, String nick, String fn, String head, String jobStatus, Timestamp datatime,int orderBy) {
		this.roomJid = roomJid;
		this.jid = jid;
		this.affiliation = affiliation;
		this.role = role;

		this.rawNick = rawNick;
		this.nick = nick;
		this.fn = fn;
		this.head = head;
		this.jobStatus = jobStatus;
		
		this.datatime = datatime;
		
		this.orderBy = orderBy;
	}

}
