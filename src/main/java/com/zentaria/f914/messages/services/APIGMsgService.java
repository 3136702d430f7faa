package com.zentaria.f914.messages.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zentaria.f914.dao.RoomReadDAO;
import com.zentaria.f914.messages.models.APIGroupMsgReplyItem;
import com.zentaria.f914.messages.models.APIGroupReply;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.TimestampConverter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APIGMsgService - 處理 APIG 消息回復相關操作
 *
 * 功能：
 * - 解析 APIG 消息回復 JSON 數據
 * - 獲取消息回復列表
 * - 提取閱讀者 username
 * - 批量解析消息回復
 *
 * 用途：獲取群組消息的回復狀態、閱讀狀態
 */
public class APIGMsgService {

    private static final Logger logger = LoggerFactory.getLogger(APIGMsgService.class);
    /**
     * One shared mapper serves every call; it is configured once in the static block and not
     * reconfigured afterwards.
     */
    private static final ObjectMapper objectMapper;

    static {
        objectMapper = new ObjectMapper();
        // 忽略未知屬性，防止因字段缺失導致解析失敗
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // 將日期序列化為ISO格式
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * 解析 JSON 字符串為 APIGroupMsgReplyItem 列表
     *
     * @param jsonString API 返回的 JSON 字符串
     * @return APIGroupMsgReplyItem 列表，如果解析失敗返回 null
     */
    public static List<APIGroupMsgReplyItem> parseGroupMsgReplyList(String jsonString) {
        // Every failure path returns null rather than an empty list, so callers must null-check
        // before streaming.
        try {
            JsonNode jsonNode = objectMapper.readTree(jsonString);

            // 獲取 result.list 路徑
            JsonNode resultNode = jsonNode.get("result");
            // A payload without a result object is treated like a parse failure, returning null
            // and logging nothing.
            if (resultNode == null) {
                return null;
            }

            JsonNode listNode = resultNode.get("list");
            // A list that is present but not an array also yields null; an empty array yields an
            // empty list.
            if (listNode == null || !listNode.isArray()) {
                return null;
            }

            // 將整個 list 數組作為 APIGroupMsgReplyItem 列表解析
            return objectMapper.readValue(
                listNode.toString(),
                objectMapper.getTypeFactory().constructCollectionType(List.class, APIGroupMsgReplyItem.class)
            );

        } catch (Exception e) {
            logger.error("解析群組消息回覆列表失敗", e);
            return null;
        }
    }

    /**
     * 解析完整的 API 回復數據為 APIGroupReply 對象
     *
     * @param jsonString API 返回的完整 JSON 字符串
     * @return APIGroupReply 對象，解析失敗返回 null
     */
    public static APIGroupReply parseAPIGroupReply(String jsonString) {
        try {
            return objectMapper.readValue(jsonString, APIGroupReply.class);
        } catch (Exception e) {
            logger.error("解析 APIGroupReply 失敗", e);
            return null;
        }
    }

    /**
     * 獲取 API 返回的 resultCode
     *
     * @param jsonString API 返回的完整 JSON 字符串
     * @return 結果碼（200 表示成功），如果解析失敗返回 -1
     */
    public static int getResultCode(String jsonString) {
        // A missing resultCode makes get() return null, and the resulting exception is caught here
        // and reported as -1.
        try {
            JsonNode jsonNode = objectMapper.readTree(jsonString);
            // asInt() turns a non-numeric value into 0 rather than failing, so such a payload
            // reads as code 0, not -1.
            return jsonNode.get("resultCode").asInt();
        } catch (Exception e) {
            logger.error("獲取 resultCode 失敗", e);
            return -1;
        }
    }

    /**
     * 檢查 API 返回是否成功
     *
     * @param jsonString API 返回的完整 JSON 字符串
     * @return true 表示成功，false 表示失敗
     */
    public static boolean isSuccess(String jsonString) {
        // Only exactly 200 counts as success; -1 from a parse failure and 0 from a non-numeric
        // code both yield false.
        int resultCode = getResultCode(jsonString);
        return resultCode == 200;
    }

    /**
     * 提取所有閱讀者的 username
     *
     * @param jsonString API 返回的 JSON 字符串
     * @return 閱讀者 username 列表，如果解析失敗返回 null
     */
    public static List<String> getReadUsernames(String jsonString) {
        List<APIGroupMsgReplyItem> items = parseGroupMsgReplyList(jsonString);

        // Usernames are copied as they come, so null or repeated usernames stay in the list in
        // their original order.
        if (items != null) {
            return items.stream()
                .map(APIGroupMsgReplyItem::getUsername)
                .collect(Collectors.toList());
        }

        return null;
    }

    /**
     * 根據 messageID 篩選消息回復記錄
     *
     * @param jsonString API 返回的 JSON 字符串
     * @param messageId 消息 ID
     * @return 匹配的消息回復列表，如果解析失敗返回 null
     */
    public static List<APIGroupMsgReplyItem> getRepliesByMessageId(
        String jsonString,
        String messageId
    ) {
        List<APIGroupMsgReplyItem> items = parseGroupMsgReplyList(jsonString);

        // A null messageId returns null, the same as a parse failure, not an empty list.
        if (items != null && messageId != null) {
            return items.stream()
                .filter(item -> messageId.equals(item.getMessageID()))
                .collect(Collectors.toList());
        }

        return null;
    }

    /**
     * 根據 roomID 篩選消息回復記錄
     *
     * @param jsonString API 返回的 JSON 字符串
     * @param roomId 群組房間 ID
     * @return 匹配房間的消息回復列表，如果解析失敗返回 null
     */
    public static List<APIGroupMsgReplyItem> getRepliesByRoomId(
        String jsonString,
        String roomId
    ) {
        List<APIGroupMsgReplyItem> items = parseGroupMsgReplyList(jsonString);

        // A null roomId returns null; the match is exact and case-sensitive.
        if (items != null && roomId != null) {
            return items.stream()
                .filter(item -> roomId.equals(item.getRoomID()))
                .collect(Collectors.toList());
        }

        return null;
    }

    /**
     * 通過 API 設置房間消息的讀取狀態
     *
     * 調用 BelieveAPI.groupChatReply() 獲取閱讀者列表，然後逐條存儲到本地數據庫。
     *
     * @param roomId 房間 ID
     * @param myJid 當前用戶 JID
     * @param pageNum 頁碼
     * @param pageSize 每頁大小
     */
    public static void setRoomReadFromAPI(String roomId, String myJid,  int pageNum, int pageSize) {
        // Blank input is skipped before the remote call, so no request is sent for it.
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(myJid)) {
            logger.warn("setRoomReadFromAPI skipped: blank roomId/myJid roomId={} myJid={}", roomId, myJid);
            return;
        }

        // 只允許群組
        if (!StringUtils.containsIgnoreCase(roomId, "@conference.")) {
            // Only rooms whose ID contains "@conference." in any letter case are queried; direct
            // chats end here.
            logger.debug("setRoomReadFromAPI skipped: non-group roomId={}", roomId);
            return;
        }

        JsonArray jsonArray = BelieveAPI.groupChatReply(roomId, myJid, pageNum, pageSize);

        if (jsonArray == null || jsonArray.isEmpty()) {
            logger.info("setRoomReadFromAPI empty result roomId={} myJid={} pageNum={} pageSize={}", roomId, myJid, pageNum, pageSize);
            return;
        }

        // Each element is handled on its own, so one bad entry is logged and skipped without
        // aborting the rest of the page.
        for (JsonElement jsonElement : jsonArray) {
            try {
                // The username is lowercased before comparing, but myJid is not, so the self-skip
                // only matches when myJid is already lowercase.
                String username = jsonElement.getAsJsonObject().get("username").getAsString().toLowerCase();

                if(myJid.equals(username)) {
                    continue;
                }

                String creationDate = jsonElement.getAsJsonObject().get("creationDate").getAsString();
                Timestamp timestamp = TimestampConverter.convertTToTimestamp(creationDate);

                String messageID = jsonElement.getAsJsonObject().get("messageID").getAsString();
                // Every reader of the page is inserted in turn; the count is only logged, and a -1
                // is noted as possibly not an error.
                int iCount  = RoomReadDAO.insert(roomId, messageID, username, timestamp);

                logger.info("setRoomReadFromAPI -1 不代表一定錯誤，iCount:{}", iCount);

            } catch (Exception itemEx) {
                // Only the payload length and exception type are logged, not the entry itself.
                logger.warn("setRoomReadFromAPI item parse failed roomId={} payloadLength={} errorType={}",
                    roomId, jsonElement == null ? 0 : jsonElement.toString().length(),
                    itemEx.getClass().getSimpleName());
            }
        }
    }

}
