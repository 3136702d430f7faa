/*
 * Stores per-room group settings in the MUCBaseInfor table and keeps chat-channel rows and open
 * chat windows in step with them. Writes that set the subject go through syncRoomSubject. It
 * builds a title with the member count, updates the ChatChannel row, schedules the window title
 * change on the JavaFX thread and requests a coalesced channel sync. Writes that set the
 * description only schedule an announcement-banner refresh. The three finders share one
 * column-to-object mapping.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.GroupTitleUtils;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MUCBaseInforDAO {
    private static final Logger logger = LoggerFactory.getLogger(MUCBaseInforDAO.class);
    /**
     * The eleven placeholders are bound in this column order, which the argument order in upsert
     * must follow. Every column comes from the passed object, so no earlier value is kept for the
     * written row.
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO MUCBaseInfor",
            "(roomJid, subject, description, maxusers, stickie, notice,",
            "shownick, hike, needAuth, saveToContacts, datatime)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    /**
     * After the row is written, the subject sync runs (skipped for a blank subject) and the banner
     * refresh is always scheduled. A failure in the subject sync surfaces as SQLException even
     * though the MUCBaseInfor row is already written.
     */
    public static void upsert(MUCBaseInfor roomInfo) throws SQLException {
        SQLiteHelper.executeUpdate(
                UPSERT_SQL,
                roomInfo.getRoomJid(),
                roomInfo.getSubject(),
                roomInfo.getDescription(),
                roomInfo.getMaxusers(),
                roomInfo.getStickie(),
                roomInfo.getNotice(),
                roomInfo.getShownick(),
                roomInfo.getHike(),
                roomInfo.getNeedAuth(),
                roomInfo.getSaveToContacts(),
                roomInfo.getDatatime()
        );
        syncRoomSubject(roomInfo.getRoomJid(), roomInfo.getSubject());
        syncRoomAnnouncement(roomInfo.getRoomJid());
    }

    /**
     * Returns null when the room is unknown, and the first row if several match.
     */
    public static MUCBaseInfor findByRoomJid(String roomJid) throws SQLException {
        String sql = "SELECT * FROM MUCBaseInfor WHERE roomJid = ?";

        List<MUCBaseInfor> result = SQLiteHelper.executeQuery(
                sql,
                rs -> new MUCBaseInfor(
                        rs.getString("roomJid"),
                        rs.getString("subject"),
                        rs.getString("description"),
                        rs.getInt("maxusers"),
                        rs.getInt("stickie"),
                        rs.getInt("notice"),
                        rs.getInt("shownick"),
                        rs.getInt("hike"),
                        rs.getInt("needAuth"),
                        rs.getInt("saveToContacts"),
                        rs.getTimestamp("datatime")
                ),
                roomJid
        );

        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Writes the subject even when it is blank, but then the channel and window sync is skipped.
     * datatime is left unchanged, unlike in updateDescription and updateSaveToContacts.
     */
    public static void updateMucSubject(String roomJid, String subject) throws SQLException {
        String sql = "update MUCBaseInfor set subject= ? where roomJid= ?";
        SQLiteHelper.executeUpdate(sql, subject, roomJid);
        syncRoomSubject(roomJid, subject);
    }


    /**
     * Neither updateStickie nor updateMaxusers touches datatime or triggers any sync.
     */
    public static void updateStickie(String roomJid, int stickie) throws SQLException {
        String sql = "update MUCBaseInfor set stickie= ? where roomJid= ?";
        SQLiteHelper.executeUpdate(sql, stickie, roomJid);
    }

    public static void updateMaxusers(String roomJid, int maxusers) throws SQLException {
        String sql = "update MUCBaseInfor set maxusers= ? where roomJid= ?";
        SQLiteHelper.executeUpdate(sql, maxusers, roomJid);
    }

    /**
     * Stamping datatime with now moves the room to the front of both datatime-descending lists.
     */
    public static void updateSaveToContacts(String roomJid, int saveToContacts) throws SQLException {
        String sql = "update MUCBaseInfor set saveToContacts = ?, datatime = ? where roomJid = ?";
        SQLiteHelper.executeUpdate(sql, saveToContacts, new Timestamp(System.currentTimeMillis()), roomJid);
    }

    public static void updateDescription(String roomJid, String description) throws SQLException {
        String sql = "update MUCBaseInfor set description = ?, datatime = ? where roomJid = ?";
        SQLiteHelper.executeUpdate(sql, description, new Timestamp(System.currentTimeMillis()), roomJid);
        syncRoomAnnouncement(roomJid);
    }

    /**
     * Returns the number of deleted rows. The ChatChannel row and any open window are left as they
     * are.
     */
    public static int deleteByRoomJid(String roomJid) throws SQLException {
        return SQLiteHelper.executeUpdate("DELETE FROM MUCBaseInfor WHERE roomJid = ?", roomJid);
    }

    public static List<MUCBaseInfor> findAllOrderByDatatimeDesc() throws SQLException {
        String sql = "SELECT * FROM MUCBaseInfor ORDER BY datatime DESC";

        return SQLiteHelper.executeQuery(
                sql,
                rs -> new MUCBaseInfor(
                        rs.getString("roomJid"),
                        rs.getString("subject"),
                        rs.getString("description"),
                        rs.getInt("maxusers"),
                        rs.getInt("stickie"),
                        rs.getInt("notice"),
                        rs.getInt("shownick"),
                        rs.getInt("hike"),
                        rs.getInt("needAuth"),
                        rs.getInt("saveToContacts"),
                        rs.getTimestamp("datatime")
                )
        );
    }

    /**
     * Matches saveToContacts = 1 exactly, so any other non-zero value is excluded.
     */
    public static List<MUCBaseInfor> findSavedToContactsOrderByDatatimeDesc() throws SQLException {
        String sql = "SELECT * FROM MUCBaseInfor WHERE saveToContacts = 1 ORDER BY datatime DESC";

        return SQLiteHelper.executeQuery(
                sql,
                rs -> new MUCBaseInfor(
                        rs.getString("roomJid"),
                        rs.getString("subject"),
                        rs.getString("description"),
                        rs.getInt("maxusers"),
                        rs.getInt("stickie"),
                        rs.getInt("notice"),
                        rs.getInt("shownick"),
                        rs.getInt("hike"),
                        rs.getInt("needAuth"),
                        rs.getInt("saveToContacts"),
                        rs.getTimestamp("datatime")
                )
        );
    }

    /**
     * The member count is the number of distinct members among the MUCItemMemberDAO rows for the
     * room. A failure fetching the group head is swallowed and leaves img as "". existingChatRoom
     * feeds only the debug log. The ChatChannel update runs on the calling thread, while the
     * window update is deferred and looks the room up again when it runs, since a window may open
     * or close in between.
     */
    private static void syncRoomSubject(String roomJid, String subject) throws SQLException {
        if (subject == null || subject.trim().isEmpty()) {
            return;
        }
        int memberCount = GroupTitleUtils.countDistinctMembers(MUCItemMemberDAO.findByRoomJid(roomJid));
        String displayTitle = GroupTitleUtils.appendMemberCount(subject, memberCount);
        String groupHead = "";
        try {
            groupHead = ChatHeadUtils.getGroupHead(roomJid);
        } catch (Exception ignored) {
        }
        ChatRoomController existingChatRoom =
                (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomJid);
        logger.debug("[GROUP_TITLE_TRACE] stage=sync_room_subject roomId={} "
                        + "inputSubject={} memberCount={} displayTitle={} "
                        + "groupHeadEmpty={} chatRoomOpen={}",
                roomJid,
                subject,
                memberCount,
                displayTitle,
                groupHead == null || groupHead.trim().isEmpty(),
                existingChatRoom != null);
        // img is overwritten even when the head lookup produced an empty string.
        SQLiteHelper.executeUpdate("update ChatChannel set title = ?, img = ? where id= ?", displayTitle, groupHead, roomJid);
        // Any exception in the deferred title update is swallowed, so it never reaches the caller.
        Platform.runLater(() -> {
            try {
                ChatRoomController chatRoomController =
                        (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomJid);
                if (chatRoomController != null) {
                    chatRoomController.setTitle(displayTitle);
                    chatRoomController.updateTitle(displayTitle);
                }
            } catch (Exception ignored) {
            }
        });
        // A one-element, insertion-ordered set carrying the tag "muc_info_subject_sync" is handed
        // to the coalesced channel sync.
        Set<String> changed = new LinkedHashSet<>();
        changed.add(roomJid);
        ChatChannelUtils.syncChangedChannelsCoalesced(changed, "muc_info_subject_sync");
    }

    /**
     * Only schedules work on the JavaFX thread and touches no table. It does nothing when the room
     * has no open window, and any exception is ignored.
     */
    private static void syncRoomAnnouncement(String roomJid) {
        Platform.runLater(() -> {
            try {
                ChatRoomController chatRoomController =
                        (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomJid);
                if (chatRoomController != null) {
                    chatRoomController.refreshGroupAnnouncementBanner();
                }
            } catch (Exception ignored) {
            }
        });
    }
}
