/*
 * Splits text messages into summary segments bounded by an estimated token cost, and marks one
 * anchor bubble per segment with that segment's items. It also remembers the newest segment so
 * that segment can be moved near the top visible row while history mode is on. recalculate resets
 * every marker and walks the list from the last index down, closing a segment each time the cost
 * reaches the limit. It then records the newest anchor in the shared fields and places it.
 * onHistoryModeChanged reuses those fields, so it only moves anything after recalculate has found
 * an anchor. shouldShowBadge reads the flags set here.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.models.AiSummaryItem;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

final class AiSummaryMarkerSupport {
    private static final String MESSAGE_TYPE_TEXT = "text";

    /**
     * Starts false and changes only through onHistoryModeChanged; it gates both badge display and
     * relocation of the newest segment.
     */
    private boolean historyMode;
    /**
     * Index of the newest segment's anchor as found by recalculate, or -1 when no segment was
     * formed.
     */
    private int latestOriginalAnchorIndex = -1;
    /**
     * Index where the newest payload currently sits; it differs from the original index only after
     * a move to a first-page target.
     */
    private int dynamicAnchorIndex = -1;
    /**
     * Own copy of the newest anchor's items, so placement can restore it onto any bubble.
     */
    private List<AiSummaryItem> latestPayload;

    AiSummaryMarkerSupport() {
        this.historyMode = false;
        this.latestPayload = new ArrayList<>();
    }

    /**
     * Each segment is anchored on its highest-index eligible bubble, and its items are reversed
     * into ascending index order. For example, if indices 4 and 3 reach the limit, anchor 4 gets
     * items for 3 then 4. The remaining 2, 1 and 0 become a final segment anchored at 2.
     */
    void recalculate(List<MessageBubble> messages,
                     boolean channelRoom,
                     int minMessageCount,
                     int maxTokenLimit,
                     Function<String, String> contentNormalizer,
                     int topVisibleIndex) {
        // Resetting before the null check means a null list also leaves no stale newest anchor.
        latestOriginalAnchorIndex = -1;
        dynamicAnchorIndex = -1;
        latestPayload = new ArrayList<>();

        if (messages == null) {
            return;
        }

        // Every bubble is cleared before the early return, so channel rooms and short lists end
        // with no markers at all.
        for (MessageBubble bubble : messages) {
            if (bubble == null) {
                continue;
            }
            bubble.setShowAiSummary(false);
            bubble.setAiSummaryItems(new ArrayList<>());
        }

        // minMessageCount is compared against all entries, including non-text and null ones.
        if (channelRoom || messages.size() < minMessageCount) {
            return;
        }

        int segmentAnchorIndex = -1;
        List<AiSummaryItem> summaryWindow = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageBubble bubble = messages.get(i);
            if (!isEligibleBubble(bubble)) {
                continue;
            }

            // Bubbles whose normalized content is blank are skipped and never become an anchor.
            String normalizedContent = contentNormalizer.apply(bubble.getContent());
            if (StringUtils.isBlank(normalizedContent)) {
                continue;
            }

            if (segmentAnchorIndex == -1) {
                segmentAnchorIndex = i;
            }

            summaryWindow.add(new AiSummaryItem(StringUtils.defaultString(bubble.getTimestamp()), normalizedContent));
            // The cost is checked after the add, so the item that crosses the limit closes its own
            // segment. With a limit of zero or less, every eligible message forms a segment by
            // itself.
            if (estimateTokenCost(summaryWindow) >= maxTokenLimit) {
                if (segmentAnchorIndex >= 0 && segmentAnchorIndex < messages.size() && !summaryWindow.isEmpty()) {
                    List<AiSummaryItem> payload = new ArrayList<>(summaryWindow);
                    Collections.reverse(payload);
                    MessageBubble anchor = messages.get(segmentAnchorIndex);
                    anchor.setShowAiSummary(true);
                    anchor.setAiSummaryItems(payload);
                }
                summaryWindow.clear();
                segmentAnchorIndex = -1;
            }
        }

        // Whatever is left holds the lowest-index messages and becomes a segment even though it
        // stayed under the limit.
        if (segmentAnchorIndex >= 0 && segmentAnchorIndex < messages.size() && !summaryWindow.isEmpty()) {
            List<AiSummaryItem> payload = new ArrayList<>(summaryWindow);
            Collections.reverse(payload);
            MessageBubble anchor = messages.get(segmentAnchorIndex);
            anchor.setShowAiSummary(true);
            anchor.setAiSummaryItems(payload);
        }

        // Placement reads the fields captured here, so these two calls must keep this order.
        captureLatestSummaryAnchor(messages);
        applyFirstPagePlacement(messages, topVisibleIndex);
    }

    /**
     * Returns false without touching bubbles when the mode is unchanged; after a real change it
     * always returns true.
     */
    boolean onHistoryModeChanged(List<MessageBubble> messages, boolean nextHistoryMode, int topVisibleIndex) {
        boolean modeChanged = this.historyMode != nextHistoryMode;
        this.historyMode = nextHistoryMode;
        if (!modeChanged) {
            return false;
        }
        return applyFirstPagePlacement(messages, topVisibleIndex) || modeChanged;
    }

    /**
     * Markers are stored regardless of mode, but the badge is only reported in history mode and
     * only for text bubbles.
     */
    boolean shouldShowBadge(MessageBubble item) {
        return item != null
                && historyMode
                && item.isShowAiSummary()
                && item.getAiSummaryItems() != null
                && !item.getAiSummaryItems().isEmpty()
                && MESSAGE_TYPE_TEXT.equalsIgnoreCase(StringUtils.defaultString(item.getMessageType()));
    }

    // Rough cost estimate: twice the length of the serialized JSON.
    private int estimateTokenCost(List<AiSummaryItem> summaryWindow) {
        if (summaryWindow == null || summaryWindow.isEmpty()) {
            return 0;
        }
        String payload = JsonUtils.toJson(summaryWindow);
        if (StringUtils.isBlank(payload)) {
            return 0;
        }
        return (int) (payload.length() * 2L);
    }

    /**
     * A null message type becomes an empty string and is therefore ineligible; the match ignores
     * case.
     */
    private boolean isEligibleBubble(MessageBubble bubble) {
        if (bubble == null) {
            return false;
        }
        return MESSAGE_TYPE_TEXT.equalsIgnoreCase(StringUtils.defaultString(bubble.getMessageType()));
    }

    /**
     * The newest anchor is the highest index still showing non-empty items; if none is found, the
     * fields keep the reset values from recalculate.
     */
    private void captureLatestSummaryAnchor(List<MessageBubble> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        int latestAnchor = -1;
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageBubble bubble = messages.get(i);
            if (bubble == null || !bubble.isShowAiSummary() || bubble.getAiSummaryItems() == null || bubble.getAiSummaryItems().isEmpty()) {
                continue;
            }
            latestAnchor = i;
            break;
        }
        if (latestAnchor < 0) {
            return;
        }
        latestOriginalAnchorIndex = latestAnchor;
        dynamicAnchorIndex = latestAnchor;
        latestPayload = new ArrayList<>(messages.get(latestAnchor).getAiSummaryItems());
    }

    /**
     * Puts the newest payload back on its original anchor. In history mode it then moves the
     * payload to the first free text bubble below the top visible row. Returns whether the current
     * index changed.
     */
    private boolean applyFirstPagePlacement(List<MessageBubble> messages, int topVisibleIndex) {
        int previousDynamicAnchorIndex = dynamicAnchorIndex;
        if (messages == null || messages.isEmpty()
                || latestOriginalAnchorIndex < 0
                || latestOriginalAnchorIndex >= messages.size()
                || latestPayload == null
                || latestPayload.isEmpty()) {
            return false;
        }

        // Removing every bubble with an equal payload keeps the newest summary from appearing
        // twice, including when an earlier move left it on another bubble.
        clearDuplicatedLatestSummaryAnchors(messages);

        // Clear the previously moved anchor so only one marker carries the latest summary.
        if (dynamicAnchorIndex >= 0 && dynamicAnchorIndex < messages.size() && dynamicAnchorIndex != latestOriginalAnchorIndex) {
            MessageBubble previous = messages.get(dynamicAnchorIndex);
            if (previous != null) {
                previous.setShowAiSummary(false);
                previous.setAiSummaryItems(new ArrayList<>());
            }
        }

        MessageBubble original = messages.get(latestOriginalAnchorIndex);
        if (original != null) {
            original.setShowAiSummary(true);
            original.setAiSummaryItems(new ArrayList<>(latestPayload));
        }
        dynamicAnchorIndex = latestOriginalAnchorIndex;

        if (!historyMode) {
            return previousDynamicAnchorIndex != dynamicAnchorIndex;
        }
        // A top index on the last row, or beyond it, leaves no row below to move to. For example,
        // with 10 messages, a top index of 9 keeps the original anchor.
        if (topVisibleIndex < 0 || topVisibleIndex >= messages.size() - 1) {
            return previousDynamicAnchorIndex != dynamicAnchorIndex;
        }

        int targetIndex = findFirstPageTargetIndex(messages, topVisibleIndex + 1);
        if (targetIndex < 0 || targetIndex == latestOriginalAnchorIndex) {
            return previousDynamicAnchorIndex != dynamicAnchorIndex;
        }

        MessageBubble target = messages.get(targetIndex);
        if (target == null) {
            return previousDynamicAnchorIndex != dynamicAnchorIndex;
        }
        // Moving clears the original so only the target carries the payload.
        MessageBubble origin = messages.get(latestOriginalAnchorIndex);
        if (origin != null) {
            origin.setShowAiSummary(false);
            origin.setAiSummaryItems(new ArrayList<>());
        }
        target.setShowAiSummary(true);
        target.setAiSummaryItems(new ArrayList<>(latestPayload));
        dynamicAnchorIndex = targetIndex;
        return previousDynamicAnchorIndex != dynamicAnchorIndex;
    }

    private void clearDuplicatedLatestSummaryAnchors(List<MessageBubble> messages) {
        if (messages == null || messages.isEmpty() || latestPayload == null || latestPayload.isEmpty()) {
            return;
        }
        // Remove every badge still carrying the latest payload before it is placed again.
        for (int i = 0; i < messages.size(); i++) {
            MessageBubble bubble = messages.get(i);
            if (bubble == null || !bubble.isShowAiSummary()) {
                continue;
            }
            if (isSamePayload(bubble.getAiSummaryItems(), latestPayload)) {
                bubble.setShowAiSummary(false);
                bubble.setAiSummaryItems(new ArrayList<>());
            }
        }
    }

    /**
     * Items are compared element by element, in order, through List.equals.
     */
    private boolean isSamePayload(List<AiSummaryItem> left, List<AiSummaryItem> right) {
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        return left.equals(right);
    }

    /**
     * Returns the first text bubble at or after startIndex that is not the original anchor and
     * shows no marker yet, or -1 if there is none. A negative start is treated as 0.
     */
    private int findFirstPageTargetIndex(List<MessageBubble> messages, int startIndex) {
        if (messages == null || messages.isEmpty()) {
            return -1;
        }
        for (int i = Math.max(0, startIndex); i < messages.size(); i++) {
            if (i == latestOriginalAnchorIndex) {
                continue;
            }
            MessageBubble bubble = messages.get(i);
            if (bubble == null || !isEligibleBubble(bubble) || bubble.isShowAiSummary()) {
                continue;
            }
            return i;
        }
        return -1;
    }
}
