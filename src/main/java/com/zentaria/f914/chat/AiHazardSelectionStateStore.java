/*
 * Merges a hazard selection into its source message body in the database when that source row
 * exists and reads as a hazard diagnosis, and otherwise parks the selection in a process-wide map
 * keyed by room and source id. A later applyPendingToBody call for the same room and source id
 * takes the parked selection out and merges it into the body it is given. Both paths canonicalize
 * the room id first, so the same key is built each time.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.messages.AiHazardMessageSupport;
import com.zentaria.f914.messages.AiHazardSelectionSupport;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.util.MessageOwnershipResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AiHazardSelectionStateStore {
	private static final Logger logger = LoggerFactory.getLogger(AiHazardSelectionStateStore.class);
	/**
	 * Holds at most one payload per room and source message, so a newer deferred payload replaces
	 * an older one for the same key.
	 */
	private static final Map<String, AiHazardSelectionSupport.SelectionPayload> PENDING_SELECTIONS = new ConcurrentHashMap<>();

	private AiHazardSelectionStateStore() {
	}

	/**
	 * Returns the merged body only when the row was updated; null covers blank input, a blank
	 * merge result and a deferral.
	 */
	public static String applyOrDefer(String roomId, AiHazardSelectionSupport.SelectionPayload payload) {
		if (payload == null || StringUtils.isAnyBlank(roomId, payload.getSourceMsgId())) {
			return null;
		}
		String normalizedRoomId = MessageOwnershipResolver.canonicalizeRoomId(roomId);
		String key = key(normalizedRoomId, payload.getSourceMsgId());
		try {
			MessageBelieveModel source = MessageBelieveDAO.findByMsgIdAndRoomId(payload.getSourceMsgId(),
					normalizedRoomId);
			// A missing source or a body not recognised as a hazard diagnosis is deferred, so the
			// selection can still be merged once the body reaches applyPendingToBody.
			if (source == null || !AiHazardMessageSupport.isHazardDiagnosisBody(source.getBody())) {
				PENDING_SELECTIONS.put(key, payload);
				return null;
			}
			String mergedBody = AiHazardSelectionSupport.mergeSelectionIntoSource(source.getBody(), payload);
			// A blank merge neither stores this payload nor clears an earlier pending one for the
			// key.
			if (StringUtils.isBlank(mergedBody)) {
				return null;
			}
			MessageBelieveDAO.updateBodyByMsgIdAndRoomId(payload.getSourceMsgId(), normalizedRoomId, mergedBody);
			PENDING_SELECTIONS.remove(key);
			return mergedBody;
		} catch (Exception ex) {
			logger.warn("[AI_HAZARD_SELECTION] source update deferred roomId={} sourceMsgId={}",
					normalizedRoomId, payload.getSourceMsgId(), ex);
			PENDING_SELECTIONS.put(key, payload);
			return null;
		}
	}

	public static String applyPendingToBody(String roomId, String sourceMsgId, String sourceBody) {
		String normalizedRoomId = MessageOwnershipResolver.canonicalizeRoomId(roomId);
		// Removing instead of reading means two concurrent callers cannot both merge the same
		// payload.
		AiHazardSelectionSupport.SelectionPayload payload = PENDING_SELECTIONS.remove(key(normalizedRoomId, sourceMsgId));
		if (payload == null) {
			return sourceBody;
		}
		String mergedBody = AiHazardSelectionSupport.mergeSelectionIntoSource(sourceBody, payload);
		if (StringUtils.isBlank(mergedBody)) {
			// Restores the payload so a later body can retry the merge; the caller gets its body
			// back unchanged.
			PENDING_SELECTIONS.put(key(normalizedRoomId, sourceMsgId), payload);
			return sourceBody;
		}
		return mergedBody;
	}

	static void clearForTest() {
		PENDING_SELECTIONS.clear();
	}

	/**
	 * The room id is trimmed and lower-cased, but the message id is only trimmed, so it stays
	 * case-sensitive; for example " Room1 " and "M7" give "room1", a newline, then "M7".
	 */
	private static String key(String roomId, String sourceMsgId) {
		return StringUtils.lowerCase(StringUtils.trimToEmpty(roomId)) + "\n"
				+ StringUtils.trimToEmpty(sourceMsgId);
	}
}
