/*
 * Holds the state that the chat-report pages share. The target id, title, reason code, owner
 * window and a copy of the selectable messages are fixed at construction. The chosen messages and
 * image paths change through replace-style setters that clear the old selection first. The
 * evidence page reads the image paths and both counts, and writes its edited copy of the paths
 * back through replaceSelectedImagePaths.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.models.MessageBubble;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.stage.Window;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * 聊天举报流程各页面之间共享的数据上下文。
 */
@Getter
public class ChatReportFlowContext {
    /**
     * Trimmed at construction, so a null or blank id becomes an empty string.
     */
    private final String reportTargetId;
    /**
     * Falls back to the trimmed target id when the given title is blank.
     */
    private final String roomTitle;
    private final String selectedReasonCode;
    private final Window flowOwnerWindow;
    private final List<MessageBubble> availableMessages;
    private final List<MessageBubble> selectedMessages = new ArrayList<>();
    private final List<String> selectedImagePaths = new ArrayList<>();
    /**
     * Kept in step with selectedMessages only by setSelectedMessages. Duplicate messages stay in
     * the list but collapse to a single key here.
     */
    private final Set<String> selectedMessageKeys = new LinkedHashSet<>();

    public ChatReportFlowContext(String reportTargetId,
                                 String roomTitle,
                                 String selectedReasonCode,
                                 Window flowOwnerWindow,
                                 List<MessageBubble> selectableMessages)
    {
        this.reportTargetId = StringUtils.trimToEmpty(reportTargetId);
        this.roomTitle = StringUtils.defaultIfBlank(roomTitle, this.reportTargetId);
        this.selectedReasonCode = StringUtils.trimToEmpty(selectedReasonCode);
        this.flowOwnerWindow = flowOwnerWindow;
        // Copied, so later changes to the caller's list do not reach this context; null gives an
        // empty list.
        this.availableMessages = selectableMessages == null ? new ArrayList<>() : new ArrayList<>(selectableMessages);
    }

    /**
     * 替换当前已选消息集合。
     *
     * @param selectedMessages 已选消息
     */
    public void setSelectedMessages(List<MessageBubble> selectedMessages) {
        // Both collections are cleared before any check, so passing null leaves nothing selected.
        // Null entries are skipped.
        this.selectedMessages.clear();
        this.selectedMessageKeys.clear();
        if (selectedMessages == null) {
            return;
        }
        for (MessageBubble message : selectedMessages) {
            if (message == null) {
                continue;
            }
            this.selectedMessages.add(message);
            this.selectedMessageKeys.add(resolveSelectionKey(message));
        }
    }

    /**
     * 替换当前已选图片本地路径集合。
     *
     * @param selectedImagePaths 图片路径
     */
    public void replaceSelectedImagePaths(List<String> selectedImagePaths) {
        this.selectedImagePaths.clear();
        if (selectedImagePaths == null) {
            return;
        }
        for (String path : selectedImagePaths) {
            // Drops blank and repeated paths and keeps first-seen order, so [a, "", a, b] becomes
            // [a, b].
            if (StringUtils.isNotBlank(path) && !this.selectedImagePaths.contains(path)) {
                this.selectedImagePaths.add(path);
            }
        }
    }

    /**
     * 判断消息是否已被选中。
     *
     * @param message 消息
     * @return 已选中则返回 {@code true}
     */
    public boolean isMessageSelected(MessageBubble message) {
        return selectedMessageKeys.contains(resolveSelectionKey(message));
    }

    /**
     * 获取已选消息数量。
     *
     * @return 已选消息数量
     */
    public int getSelectedMessageCount() {
        return selectedMessages.size();
    }

    /**
     * 获取已选图片数量。
     *
     * @return 已选图片数量
     */
    public int getSelectedImageCount() {
        return selectedImagePaths.size();
    }

    /**
     * 解析消息选择键，优先使用消息 ID。
     *
     * @param message 消息
     * @return 用于选择态判断的唯一键
     */
    public static String resolveSelectionKey(MessageBubble message) {
        if (message == null) {
            return "";
        }
        // A non-blank msgId wins and is trimmed. Otherwise type, timestamp, sender and content are
        // joined with nulls as empty strings, so text, 1, u1, hi gives "text|1|u1|hi". A null
        // message gives "".
        if (StringUtils.isNotBlank(message.getMsgId())) {
            return message.getMsgId().trim();
        }
        return String.join("|",
                StringUtils.defaultString(message.getMessageType()),
                StringUtils.defaultString(message.getTimestamp()),
                StringUtils.defaultString(message.getSender()),
                StringUtils.defaultString(message.getContent()));
    }

    /**
     * 判断消息是否允许出现在可选择的聊天记录历史中。
     *
     * @param message 消息
     * @return 可选择则返回 {@code true}
     */
    public static boolean isReportHistoryMessage(MessageBubble message) {
        if (message == null) {
            return false;
        }
        // The type is trimmed and lower-cased first. A missing type counts as selectable, while
        // "image" does not.
        String type = StringUtils.defaultString(message.getMessageType()).trim().toLowerCase();
        return type.isEmpty()
                || "text".equals(type)
                || "reply".equals(type)
                || "html".equals(type);
    }
}
