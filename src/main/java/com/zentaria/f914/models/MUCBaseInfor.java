/*
 * Plain data record of one group chat room's settings and timestamp, with Lombok generating
 * accessors, equality and text form.
 */
package com.zentaria.f914.models;

import java.sql.Timestamp;

import lombok.Data;
import lombok.ToString;

/**
 * <p>
 * MUC base inforation
 * </p>
 *
 */
@Data
@ToString
public class MUCBaseInfor {

	private String			roomJid;
	private String			subject;
	private String			description;
	private int			maxusers;
	private int				stickie;
	private int				notice;
	private int				shownick;
	private int				hike;
	private int				needAuth;
	private int				saveToContacts;

	private Timestamp	datatime;

	/**
	 * Stores each argument unchanged and without checks, so nulls and any int values pass straight
	 * through.
	 */
	public MUCBaseInfor(String roomJid, String subject, String description, int maxusers, int stickie, int notice,
			int shownick, int hike, int needAuth, int saveToContacts, Timestamp datatime) {
		this.roomJid = roomJid;
		this.subject = subject;
		this.description = description;
		this.maxusers = maxusers;
		this.stickie = stickie;
		this.notice = notice;
		this.shownick = shownick;
		this.hike = hike;
		this.needAuth = needAuth;
		this.saveToContacts = saveToContacts;
		this.datatime = datatime;
	}

	/**
	 * Leaves the strings and the timestamp null and the ints zero until the generated setters fill
	 * them.
	 */
	public MUCBaseInfor() {
	}

}
