/*
 * Parses and orders offline-message cursor ids of the form PREFIX:user:day:messageId:timestamp.
 * Parsing returns empty instead of throwing, and ordering is by server timestamp with ties broken
 * by the raw id string.
 */
package com.zentaria.f914.chat;

import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class OfflineMsgCursor {

	public static final String PREFIX = "OFFMSG";

	/**
	 * Equal timestamps fall back to comparing raw ids, so two different cursors never compare as
	 * equal.
	 */
	public static final Comparator<OfflineMsgCursor> BY_SERVER_TIME =
			Comparator.comparingLong(OfflineMsgCursor::getTimestamp)
					.thenComparing(OfflineMsgCursor::getRawId);

	private final String rawId;
	private final String username;
	private final String day;
	private final String messageId;
	private final long timestamp;

	private OfflineMsgCursor(String rawId, String username, String day, String messageId, long timestamp) {
		this.rawId = rawId;
		this.username = username;
		this.day = day;
		this.messageId = messageId;
		this.timestamp = timestamp;
	}

	/**
	 * Example: "OFFMSG:bob:d1:m7:42" gives user bob and timestamp 42. The split limit of 5 leaves
	 * any extra colons in the last part, which then fails parseLong and yields empty.
	 */
	public static Optional<OfflineMsgCursor> parse(String rawId) {
		if (StringUtils.isBlank(rawId)) {
			return Optional.empty();
		}
		String[] parts = rawId.split(":", 5);
		if (parts.length != 5
				|| !PREFIX.equals(parts[0])
				|| StringUtils.isAnyBlank(parts[1], parts[2], parts[3], parts[4])) {
			return Optional.empty();
		}
		try {
			return Optional.of(new OfflineMsgCursor(
					rawId,
					parts[1],
					parts[2],
					parts[3],
					Long.parseLong(parts[4])
			));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	/**
	 * A blank username matches any cursor.
	 */
	public boolean isForUser(String username) {
		return StringUtils.isBlank(username) || StringUtils.equalsIgnoreCase(this.username, username);
	}

	/**
	 * A null other counts as earlier, so any cursor is after it.
	 */
	public boolean isAfter(OfflineMsgCursor other) {
		return other == null || BY_SERVER_TIME.compare(this, other) > 0;
	}

	public String getRawId() {
		return rawId;
	}

	public String getUsername() {
		return username;
	}

	public String getDay() {
		return day;
	}

	public String getMessageId() {
		return messageId;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
