package com.zentaria.f914.sip;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.util.JsonUtils;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipController {

    private static final Logger logger = LoggerFactory.getLogger(SipController.class);
    private static final DateTimeFormatter SIP_LIST_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SIP_LIST_TODAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter SIP_DETAIL_TODAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    @FXML private Label detailAvatarLabel;
    @FXML private ImageView detailAvatarImage;

    /**
     * Volatile because these are replaced as a whole by refreshSelfIdentityFromLocal and read
     * during display building.
     */
    private volatile String selfBareJid = "";
    private volatile String selfUsername = "";
    private volatile String selfSipNum = "";
    private volatile VCardInfo selfVCardSnapshot;

    private record AvatarTarget(String jid, String avatarPath) {
        private static AvatarTarget empty() {
            return new AvatarTarget("", "");
        }

        private boolean hasAvatar() {
            return StringUtils.isNotBlank(jid) && StringUtils.isNotBlank(avatarPath);
        }
    }

    /**
     * The label with the first letter of the title (or "?" when the title is blank) is shown first
     * and the image is hidden. The image replaces the label only when it loads without error, so
     * any failure leaves the letter in place.
     */
    private void updateDetailAvatar(SipCallContactInfo contact, String title) {
        detailAvatarLabel.setText(StringUtils.isBlank(title) ? "?" : title.substring(0, 1));
        detailAvatarImage.setImage(null);
        detailAvatarImage.setVisible(false);
        detailAvatarImage.setManaged(false);
        detailAvatarLabel.setVisible(true);
        detailAvatarLabel.setManaged(true);
        if (contact == null) {
            return;
        }
        AvatarTarget avatarTarget = resolveAvatarTarget(contact);
        if (!avatarTarget.hasAvatar()) {
            return;
        }
        try {
            Image avatar = BelieveManager.getSessionManager()
                    .getCacheImageIcon(avatarTarget.jid(), avatarTarget.avatarPath());
            if (avatar != null && !avatar.isError()) {
                detailAvatarImage.setImage(avatar);
                detailAvatarImage.setVisible(true);
                detailAvatarImage.setManaged(true);
                detailAvatarLabel.setVisible(false);
                detailAvatarLabel.setManaged(false);
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] updateDetailAvatar failed jid={} path={}",
                    avatarTarget.jid(), avatarTarget.avatarPath(), ex);
        }
    }

    private String resolveAvatarPath(SipCallContactInfo contact) {
        return resolveAvatarTarget(contact).avatarPath();
    }

    /**
     * Lookup order: a post-dial number in the contact's SIP number first, then the contact's JID,
     * and only when the JID is blank, the SIP number itself.
     */
    private AvatarTarget resolveAvatarTarget(SipCallContactInfo contact) {
        if (contact == null) {
            return AvatarTarget.empty();
        }
        AvatarTarget postDialAvatar = resolveAvatarTargetBySipNum(extractPostDialDisplayNumber(contact.getSipNum()));
        if (postDialAvatar.hasAvatar()) {
            return postDialAvatar;
        }
        String jid = StringUtils.trimToEmpty(contact.getUserJidDomain());
        if (StringUtils.isBlank(jid)) {
            return resolveAvatarTargetBySipNum(contact.getSipNum());
        }
        // With a JID present, the SIP-number lookup is skipped even if the JID has no avatar path;
        // the target may then have a JID but an empty path and hasAvatar() is false.
        return new AvatarTarget(jid, resolveAvatarPathByJid(jid, ""));
    }

    /**
     * The session cache "HEAD" value wins over the stored vCard head URL, and the fallback is used
     * only when both are blank. Lookup failures are ignored so one bad source does not stop the
     * next.
     */
    private String resolveAvatarPathByJid(String jid, String fallbackHeadUrl) {
        String normalizedJid = StringUtils.trimToEmpty(jid);
        if (StringUtils.isBlank(normalizedJid)) {
            return StringUtils.trimToEmpty(fallbackHeadUrl);
        }
        try {
            JsonObject cache = BelieveManager.getSessionManager().getBelieveInfo(normalizedJid);
            String fromCache = JsonUtils.getString(cache, "HEAD");
            if (StringUtils.isNotBlank(fromCache)) {
                return fromCache;
            }
        } catch (Exception ignored) {
        }
        try {
            VCardInfo info = VCardInfoDAO.findByJid(normalizedJid);
            if (info != null && StringUtils.isNotBlank(info.getHeadUrl())) {
                return info.getHeadUrl();
            }
        } catch (Exception ignored) {
        }
        return StringUtils.trimToEmpty(fallbackHeadUrl);
    }

    /**
     * Tries the promoter's post-dial number, then each contact's post-dial number, and for
     * outgoing records any contact SIP number that is neither the promoter's nor our own. The
     * first target with both a JID and a path wins.
     */
    private AvatarTarget resolvePostDialAvatarTarget(SipCallRecordInfo record) {
        if (record == null) {
            return AvatarTarget.empty();
        }
        AvatarTarget target = resolveAvatarTargetBySipNum(extractPostDialDisplayNumber(record.getPromoter()));
        if (target.hasAvatar()) {
            return target;
        }
        for (SipCallContactInfo contact : safeContacts(record)) {
            String postDial = contact == null ? "" : extractPostDialDisplayNumber(contact.getSipNum());
            target = resolveAvatarTargetBySipNum(postDial);
            if (target.hasAvatar()) {
                return target;
            }
        }
        if (isOutgoingRecord(record)) {
            String promoterDisplay = normalizeSipDisplayValue(record.getPromoter());
            String normalizedSelfSip = normalizeSipDisplayValue(selfSipNum);
            // Skipped when our own SIP number is unknown or equals the promoter, so the peer is
            // only picked when it can be told apart from both sides.
            if (StringUtils.isNotBlank(promoterDisplay)
                && StringUtils.isNotBlank(normalizedSelfSip)
                && !promoterDisplay.equalsIgnoreCase(normalizedSelfSip)) {
                for (SipCallContactInfo contact : safeContacts(record)) {
                    String contactSipDisplay = contact == null ? "" : normalizeSipDisplayValue(contact.getSipNum());
                    if (!StringUtils.isBlank(contactSipDisplay)
                        && !contactSipDisplay.equalsIgnoreCase(promoterDisplay)
                        && !contactSipDisplay.equalsIgnoreCase(normalizedSelfSip)) {
                        target = resolveAvatarTargetBySipNum(contactSipDisplay);
                        if (target.hasAvatar()) {
                            return target;
                        }
                    }
                }
            }
        }
        return AvatarTarget.empty();
    }

    private AvatarTarget resolveAvatarTargetBySipNum(String sipNum) {
        String normalizedSip = normalizeSipDisplayValue(sipNum);
        if (StringUtils.isBlank(normalizedSip)) {
            return AvatarTarget.empty();
        }
        try {
            Optional<VCardInfo> bySip = VCardInfoDAO.findBySipNum(normalizedSip);
            if (bySip.isPresent()) {
                VCardInfo info = bySip.get();
                String jid = StringUtils.trimToEmpty(info.getJid());
                String avatarPath = resolveAvatarPathByJid(jid, info.getHeadUrl());
                // A known JID with no avatar path asks for a vCard refresh, so a later render can
                // find the avatar; this call still returns the empty path.
                if (StringUtils.isNotBlank(jid) && StringUtils.isBlank(avatarPath)) {
                    scheduleVCardRefresh(jid, "sip:" + normalizedSip);
                }
                return new AvatarTarget(jid, avatarPath);
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] resolveAvatarTargetBySipNum failed sipNum={}",
                normalizedSip, ex);
        }
        return AvatarTarget.empty();
    }

    private List<SipCallRecordInfo> sanitizeRecords(List<SipCallRecordInfo> source) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }
        List<SipCallRecordInfo> clean = new ArrayList<>(source.size());
        for (SipCallRecordInfo item : source) {
            if (item == null || !isAndroidDisplayEligibleRecord(item)) {
                continue;
            }
            clean.add(item);
        }
        // Newest first. Ties on the parsed start time fall back to the raw start text, then the
        // end text, then the record id, all descending, so records that share a timestamp keep a
        // stable order across reloads. Records with no parseable time all share Long.MIN_VALUE and
        // end up at the bottom.
        clean.sort((left, right) -> {
            long rightEpoch = resolveSortEpochMillis(right);
            long leftEpoch = resolveSortEpochMillis(left);
            int byEpoch = Long.compare(rightEpoch, leftEpoch);
            if (byEpoch != 0) {
                return byEpoch;
            }
            int byStartText = StringUtils.defaultString(right.getStarTimeStr())
                .compareTo(StringUtils.defaultString(left.getStarTimeStr()));
            if (byStartText != 0) {
                return byStartText;
            }
            int byEndText = StringUtils.defaultString(right.getEndTimeStr())
                .compareTo(StringUtils.defaultString(left.getEndTimeStr()));
            if (byEndText != 0) {
                return byEndText;
            }
            return StringUtils.defaultString(right.getRecordId())
                .compareTo(StringUtils.defaultString(left.getRecordId()));
        });
        return clean;
    }

    /**
     * A record with no contacts is still shown if it has a promoter, room id or record id; only a
     * record with none of these is dropped.
     */
    private boolean isAndroidDisplayEligibleRecord(SipCallRecordInfo record) {
        if (record == null) {
            return false;
        }
        if (record.getContactsArr() != null && !record.getContactsArr().isEmpty()) {
            return true;
        }
        return StringUtils.isNotBlank(record.getPromoter())
            || StringUtils.isNotBlank(record.getRoomId())
            || StringUtils.isNotBlank(record.getRecordId());
    }

    /**
     * Only the start time decides the epoch; the end time is never used here, so a record with a
     * blank or unparseable start sorts as Long.MIN_VALUE, after every dated record.
     */
    private long resolveSortEpochMillis(SipCallRecordInfo record) {
        if (record == null) {
            return Long.MIN_VALUE;
        }
        long startEpoch = parseTimeToEpochMillis(record.getStarTimeStr());
        if (startEpoch != Long.MIN_VALUE) {
            return startEpoch;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Returns Long.MIN_VALUE when nothing parses; callers test for that sentinel rather than
     * catching an exception. Formats are tried in order: numeric epoch, ISO instant, ISO offset
     * date-time, then each pattern in SIP_RECORD_TIME_FORMATTERS.
     */
    private long parseTimeToEpochMillis(String rawTime) {
        if (StringUtils.isBlank(rawTime)) {
            return Long.MIN_VALUE;
        }
        String time = rawTime.trim();
        // A 10 to 13 digit string is read as a Unix epoch. Values of at least 1_000_000_000_000
        // are taken as milliseconds, smaller ones as seconds, so "1700000000" becomes
        // 1700000000000 ms while "1700000000000" is kept as is.
        if (time.matches("^\\d{10,13}$")) {
            try {
                long epoch = Long.parseLong(time);
                return epoch >= 1_000_000_000_000L ? epoch : epoch * 1000L;
            } catch (NumberFormatException ignored) {
            }
        }
        try {
            return Instant.parse(time).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(time).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        for (DateTimeFormatter formatter : SIP_RECORD_TIME_FORMATTERS) {
            try {
                LocalDateTime local = LocalDateTime.parse(time, formatter);
                // Strings without an offset are taken as local wall-clock time in the system
                // default zone, so the same text gives a different epoch on machines in other
                // zones.
                return local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException ignored) {
            }
        }
        return Long.MIN_VALUE;
    }

    private void enrichDisplayFields(List<SipCallRecordInfo> loaded) {
        for (SipCallRecordInfo record : loaded) {
            record.setDisplayTitle(buildDisplayTitle(record));
            record.setDisplaySubtitle(buildDisplaySubtitle(record));
            record.setDisplayStatusText(buildStatusText(record));
            record.setDisplayTimeText(buildDisplayTime(record));
        }
    }

    /**
     * A post-dial callback value, if any, is the whole title. Otherwise, names of the other
     * contacts are used, in order and without duplicates, then the promoter, then the room id.
     * More than three names show as "a, b, c +N"; for five names N is 2.
     */
    private String buildDisplayTitle(SipCallRecordInfo record) {
        String postDialTitle = resolvePostDialDisplayTitle(record);
        if (StringUtils.isNotBlank(postDialTitle)) {
            return postDialTitle;
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (isSelfContact(contact)) {
                continue;
            }
            String displayName = resolveContactName(contact);
            if (StringUtils.isNotBlank(displayName)) {
                names.add(displayName);
            }
        }
        if (names.isEmpty() && StringUtils.isNotBlank(record.getPromoter())) {
            names.add(normalizeSipDisplayValue(record.getPromoter()));
        }
        if (names.isEmpty() && StringUtils.isNotBlank(record.getRoomId())) {
            names.add(record.getRoomId());
        }
        List<String> ordered = new ArrayList<>(names);
        if (ordered.isEmpty()) {
            return i18n("sip.records.unknown", "未知通話");
        }
        if (ordered.size() <= 3) {
            return String.join(", ", ordered);
        }
        return String.join(", ", ordered.subList(0, 3)) + " +" + (ordered.size() - 3);
    }

    private String resolvePostDialDisplayTitle(SipCallRecordInfo record) {
        if (record == null) {
            return "";
        }
        String promoterCallback = extractPostDialCallbackDisplayValue(record.getPromoter());
        if (StringUtils.isNotBlank(promoterCallback)) {
            return promoterCallback;
        }
        for (SipCallContactInfo contact : safeContacts(record)) {
            String contactCallback = contact == null ? "" : extractPostDialCallbackDisplayValue(contact.getSipNum());
            if (StringUtils.isNotBlank(contactCallback)) {
                return contactCallback;
            }
        }
        return resolveApiPostDialDisplayTitle(record);
    }

    /**
     * Only for outgoing records where our own SIP number is known and differs from the promoter.
     * It returns the first contact SIP that matches neither of them.
     */
    private String resolveApiPostDialDisplayTitle(SipCallRecordInfo record) {
        if (!isOutgoingRecord(record)) {
            return "";
        }
        String promoterDisplay = resolveRecordSipDisplayValue(record.getPromoter());
        String normalizedSelfSip = normalizeSipDisplayValue(selfSipNum);
        if (StringUtils.isBlank(promoterDisplay)
            || StringUtils.isBlank(normalizedSelfSip)
            || promoterDisplay.equalsIgnoreCase(normalizedSelfSip)) {
            return "";
        }
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (contact == null) {
                continue;
            }
            String contactSipDisplay = resolveRecordSipDisplayValue(contact.getSipNum());
            if (StringUtils.isBlank(contactSipDisplay)) {
                continue;
            }
            if (contactSipDisplay.equalsIgnoreCase(promoterDisplay)
                || contactSipDisplay.equalsIgnoreCase(normalizedSelfSip)) {
                continue;
            }
            return contactSipDisplay;
        }
        return "";
    }

    private boolean isOutgoingRecord(SipCallRecordInfo record) {
        if (record == null) {
            return false;
        }
        int status = record.getRecordStatus();
        // Status 0 and 1 to 4 are the outgoing codes; buildStatusText treats 0 as connected and 1
        // to 4 as missed.
        return status == 0 || (status >= 1 && status <= 4);
    }

    /**
     * Blank whenever the title came from a post-dial value, so the number is not shown twice.
     * Contacts that are ourselves or dynamic are skipped. More than two values show as "a  ·  b  ·
     * +N".
     */
    String buildDisplaySubtitle(SipCallRecordInfo record) {
        if (StringUtils.isNotBlank(resolvePostDialDisplayTitle(record))) {
            return "";
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (isSelfContact(contact) || shouldHidePeerSipForDisplay(contact)) {
                continue;
            }
            if (StringUtils.isNotBlank(contact.getSipNum())) {
                values.add(normalizeSipDisplayValue(contact.getSipNum()));
            } else if (StringUtils.isNotBlank(contact.getUserJidDomain())) {
                values.add(contact.getUserJidDomain());
            }
        }
        List<String> ordered = new ArrayList<>(values);
        if (ordered.isEmpty()) {
            return "";
        }
        if (ordered.size() <= 2) {
            return String.join("  ·  ", ordered);
        }
        return String.join("  ·  ", ordered.subList(0, 2)) + "  ·  +" + (ordered.size() - 2);
    }

    /**
     * Status 0 and 300 are connected calls, 1 to 4 and 301 to 304 are missed. Any other code with
     * a positive duration is labelled as outgoing, and without one it falls to isMissedRecord. A
     * negative duration is clamped to 0, so it counts as not connected.
     */
    private String buildStatusText(SipCallRecordInfo record) {
        int status = record.getRecordStatus();
        int duration = Math.max(0, record.getDurationTime());
        if (status == 0) {
            return duration > 0
                ? i18n("sip.records.outgoing_seconds", "撥出 ") + formatDurationSeconds(duration)
                : i18n("sip.records.outgoing_connected", "撥出已接通");
        }
        if (status == 300) {
            return duration > 0
                ? i18n("sip.records.incoming_seconds", "接聽 ") + formatDurationSeconds(duration)
                : i18n("sip.records.incoming_connected", "來電已接通");
        }
        if (status >= 1 && status <= 4) {
            return i18n("sip.records.outgoing_missed", "撥出未接");
        }
        if (status >= 301 && status <= 304) {
            return i18n("sip.records.incoming_missed", "來電未接");
        }
        if (duration > 0) {
            return i18n("sip.records.outgoing_seconds", "撥出 ") + formatDurationSeconds(duration);
        }
        return isMissedRecord(record)
            ? i18n("sip.records.incoming_missed", "來電未接")
            : i18n("sip.records.no_connect", "未接通");
    }

    /**
     * List format: HH:mm for today, yyyy-MM-dd otherwise. When parsing fails, text of 16 or more
     * characters is sliced by position, assuming "yyyy-MM-dd HH:mm..." (chars 0-10 are the date,
     * 11-16 the time).
     */
    private String buildDisplayTime(SipCallRecordInfo record) {
        String detailTime = resolveDetailTime(record);
        if (StringUtils.isBlank(detailTime)) {
            return "";
        }
        long epoch = parseTimeToEpochMillis(detailTime);
        if (epoch != Long.MIN_VALUE) {
            LocalDateTime localDateTime = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (localDateTime.toLocalDate().equals(LocalDateTime.now().toLocalDate())) {
                return localDateTime.format(SIP_LIST_TODAY_TIME_FORMATTER);
            }
            return localDateTime.toLocalDate().format(SIP_LIST_DATE_FORMATTER);
        }
        if (detailTime.length() >= 16) {
            String datePart = detailTime.substring(0, 10);
            String today = LocalDateTime.now().toLocalDate().format(SIP_LIST_DATE_FORMATTER);
            if (today.equals(datePart)) {
                return detailTime.substring(11, 16);
            }
            return datePart;
        }
        return detailTime.length() >= 10 ? detailTime.substring(0, 10) : detailTime;
    }

    /**
     * The start time is preferred, and the end time is used only when the start is blank.
     */
    private String resolveDetailTime(SipCallRecordInfo record) {
        if (record == null) {
            return "";
        }
        if (StringUtils.isNotBlank(record.getStarTimeStr())) {
            return record.getStarTimeStr();
        }
        if (StringUtils.isNotBlank(record.getEndTimeStr())) {
            return record.getEndTimeStr();
        }
        return "";
    }

    /**
     * Same as buildDisplayTime but shows seconds for today. The fallback slice needs 19
     * characters, so chars 11-19 give HH:mm:ss.
     */
    private String formatDetailDisplayTime(SipCallRecordInfo record) {
        String detailTime = resolveDetailTime(record);
        if (StringUtils.isBlank(detailTime)) {
            return "";
        }
        long epoch = parseTimeToEpochMillis(detailTime);
        if (epoch != Long.MIN_VALUE) {
            LocalDateTime localDateTime = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (localDateTime.toLocalDate().equals(LocalDateTime.now().toLocalDate())) {
                return localDateTime.format(SIP_DETAIL_TODAY_TIME_FORMATTER);
            }
            return localDateTime.toLocalDate().format(SIP_LIST_DATE_FORMATTER);
        }
        if (detailTime.length() >= 19) {
            String datePart = detailTime.substring(0, 10);
            String today = LocalDateTime.now().toLocalDate().format(SIP_LIST_DATE_FORMATTER);
            if (today.equals(datePart)) {
                return detailTime.substring(11, 19);
            }
            return datePart;
        }
        return detailTime.length() >= 10 ? detailTime.substring(0, 10) : detailTime;
    }

    private List<SipCallContactInfo> safeContacts(SipCallRecordInfo record) {
        return record == null || record.getContactsArr() == null ? List.of() : record.getContactsArr();
    }

    static boolean shouldHidePeerSipForDisplay(SipCallContactInfo contact) {
        return contact != null && contact.getIs_dynamic() == 1;
    }

    /**
     * Matches on bare JID, on username, or on our normalized SIP number, all ignoring case. Blank
     * self values never match because blank contact fields are rejected first.
     */
    private boolean isSelfContact(SipCallContactInfo contact) {
        if (contact == null) {
            return false;
        }
        if (StringUtils.isNotBlank(contact.getUserJidDomain())
                && contact.getUserJidDomain().equalsIgnoreCase(selfBareJid)) {
            return true;
        }
        if (StringUtils.isNotBlank(contact.getUserJid())
                && contact.getUserJid().equalsIgnoreCase(selfUsername)) {
            return true;
        }
        String normalizedSelfSip = normalizeSipDisplayValue(selfSipNum);
        String normalizedContactSip = normalizeSipDisplayValue(contact.getSipNum());
        return StringUtils.isNotBlank(normalizedSelfSip)
                && StringUtils.isNotBlank(normalizedContactSip)
                && normalizedSelfSip.equalsIgnoreCase(normalizedContactSip);
    }

    /**
     * All self fields are reset first, so an identity left over from an earlier session cannot
     * survive. The SIP number comes from the cached contact item, then the session "SIP_NUM" info,
     * then the stored vCard, and each later source is tried only while it is still blank.
     */
    private void refreshSelfIdentityFromLocal() {
        selfBareJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
        selfUsername = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
        selfSipNum = "";
        selfVCardSnapshot = null;
        ContactItem cachedSelfContact = BelieveManager.getSessionManager().getMyContactItem();
        if (cachedSelfContact != null) {
            selfSipNum = StringUtils.defaultString(cachedSelfContact.getSip_num()).trim();
        }
        if (StringUtils.isBlank(selfSipNum) && StringUtils.isNotBlank(selfBareJid)) {
            JsonObject selfInfo = BelieveManager.getSessionManager().getBelieveInfo(selfBareJid);
            selfSipNum = StringUtils.defaultString(JsonUtils.getString(selfInfo, "SIP_NUM")).trim();
        }
        if (StringUtils.isNotBlank(selfBareJid)) {
            try {
                VCardInfo dbVcard = VCardInfoDAO.findByJid(selfBareJid);
                if (dbVcard != null) {
                    selfVCardSnapshot = dbVcard;
                    if (StringUtils.isBlank(selfSipNum)) {
                        selfSipNum = StringUtils.defaultString(dbVcard.getSipNum()).trim();
                    }
                }
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][SipController] load self sip number from DB failed jid={}", selfBareJid, ex);
            }
        }
        // These run after the self SIP number is settled, since the dial state depends on it.
        updateDialRangeIdentity();
        updateDialPermissionTooltip();
        updateDialPermissionDescription();
        updateDialCallTypeFromInput();
    }

}
