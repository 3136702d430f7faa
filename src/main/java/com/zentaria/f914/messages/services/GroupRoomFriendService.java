/*
 * Builds member lists for a group chat room from the stored room members, either as a mention list
 * headed by an "All" entry or as a per-member read-state list for one message. The two read-state
 * variants build the same entries but differ in how they run. The void overload fills a
 * caller-supplied list, uses the ...Cached reader lookup and logs failures.
 * loadGroupMemberReadStates returns a new list, uses the plain lookup and lets SQLException reach
 * the caller.
 */
package com.zentaria.f914.messages.services;

import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.RoomReadDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.models.GroupRoomFriend;
import com.zentaria.f914.models.MUCItemMember;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 群组视图好友服务
 * 负责处理群组聊天相关的数据加载逻辑
 */
public class GroupRoomFriendService {

    private static final Logger logger = LoggerFactory.getLogger(GroupRoomFriendService.class);

    /**
     * 加载群组成员列表
     * @param roomId 房间ID
     * @param friendsList 好友列表（输出参数）
     */
    public static void loadGroupMembers(String roomId, ObservableList<GroupRoomFriend> friendsList) {
        try {
            // The "All" entry is appended before any lookup, so it comes first even when the
            // member query throws. Entries are appended to whatever the list already holds, so
            // calling this twice on one list duplicates them.
            GroupRoomFriend atAll = new GroupRoomFriend("All", "/images/atAll.png", "All");
            friendsList.add(atAll);

            List<MUCItemMember> list = MUCItemMemberDAO.findByRoomJid(roomId);
            for (MUCItemMember member : list) {
                // firstNonBlank takes the first non-blank of nick, fn and jid; for example, nick
                // "" and fn "Amy" give "Amy", and it yields null if all three are blank.
                GroupRoomFriend friend = new GroupRoomFriend(
                        StringUtils.firstNonBlank(member.getNick(), member.getFn(), member.getJid()),
                        member.getHead(),
                        member.getJid()
                );
                friendsList.add(friend);
            }
        } catch (Exception e) {
            // A failure partway through leaves the entries added so far in the list, and the
            // exception is only logged.
            logger.error("loadGroupMembers error", e);
        }
    }

    /**
     * 加载群组成员列表及已读状态
     * @param roomId 房间ID
     * @param msgId 消息ID
     * @param unReadfriendsList 成员列表（含已读状态，输出参数）
     */
    public static void loadGroupMembers(String roomId, String msgId, List<GroupRoomFriend> unReadfriendsList) {
        try {
            List<MUCItemMember> mucItemMemberList = MUCItemMemberDAO.findByRoomJid(roomId);
            // The membership test below compares jids exactly and is case-sensitive, while the
            // self check uses equalsIgnoreCase.
            Set<String> readerJids = RoomReadDAO.findEffectiveReaderJidsCached(roomId, msgId);

            String myJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
            for (MUCItemMember member : mucItemMemberList) {
                // 跳过自己
                if (myJid.equalsIgnoreCase(member.getJid())) {
                    continue;
                }
                GroupRoomFriend friend = new GroupRoomFriend(
                        StringUtils.firstNonBlank(member.getNick(), member.getFn(), member.getJid()),
                        member.getHead(),
                        member.getJid(),
                        readerJids.contains(member.getJid())
                );
                unReadfriendsList.add(friend);
            }
        } catch (Exception e) {
            logger.error("loadGroupMembers error", e);
        }
    }

    /**
     * Returns a fresh list that is empty when the room has no other members.
     */
    public static List<GroupRoomFriend> loadGroupMemberReadStates(String roomId, String msgId) throws SQLException {
        List<MUCItemMember> mucItemMemberList = MUCItemMemberDAO.findByRoomJid(roomId);
        Set<String> readerJids = RoomReadDAO.findEffectiveReaderJids(roomId, msgId);
        String myJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
        List<GroupRoomFriend> friends = new ArrayList<>();
        for (MUCItemMember member : mucItemMemberList) {
            if (myJid.equalsIgnoreCase(member.getJid())) {
                continue;
            }
            friends.add(new GroupRoomFriend(
                    StringUtils.firstNonBlank(member.getNick(), member.getFn(), member.getJid()),
                    member.getHead(),
                    member.getJid(),
                    readerJids.contains(member.getJid())
            ));
        }
        return friends;
    }
}
