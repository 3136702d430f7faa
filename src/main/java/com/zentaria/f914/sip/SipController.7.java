package com.zentaria.f914.sip;
import com.zentaria.f914.dao.SipCallNoteDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.MultiCallInviteTarget;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.StringCUtils;
import com.zentaria.f914.util.UIManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipController {
    private static final Logger logger = LoggerFactory.getLogger(SipController.class);
    private final Map<String, String> contactNameCache = new ConcurrentHashMap<>();
    private final Map<String, String> sipNoteCache = new ConcurrentHashMap<>();
    private final Set<String> vcardRefreshInFlight = ConcurrentHashMap.newKeySet();
    private final Set<String> vcardRefreshRequested = ConcurrentHashMap.newKeySet();
    private final SipManager sipManager = SipManager.getInstance();
    private volatile String selfBareJid = "";
    private volatile String selfSipNum = "";

    /**
     * Lookup order is: note remark, post-dial digits, cached name, local vCard, userJid, then JID
     * user part, then the SIP number. The result is cached even when it is "", which stops
     * repeated lookups until the cache is evicted.
     */
    private String resolveContactName(SipCallContactInfo contact) {
        String noteRemark = findNoteRemark(contact.getSipNum());
        if (StringUtils.isNotBlank(noteRemark)) {
            return noteRemark;
        }
        String postDialDisplay = extractPostDialDisplayNumber(contact.getSipNum());
        if (StringUtils.isNotBlank(postDialDisplay)) {
            return resolveSipNameOrNumber(postDialDisplay);
        }
        String cacheKey = StringUtils.defaultIfBlank(contact.getUserJidDomain(), contact.getSipNum());
        if (StringUtils.isBlank(cacheKey)) {
            return "";
        }
        String cached = contactNameCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        String resolved = "";
        boolean shouldFetchVCard = false;
        if (StringUtils.isNotBlank(contact.getUserJidDomain())) {
            try {
                VCardInfo info = VCardInfoDAO.findByJid(contact.getUserJidDomain());
                if (info != null) {
                    resolved = firstNonBlank(info.getFirstname(), info.getNickname(), info.getCivetId());
                    // A name coming only from the civet id still triggers a vCard refresh, because
                    // first name and nickname are both blank.
                    shouldFetchVCard = StringUtils.isBlank(firstNonBlank(info.getFirstname(), info.getNickname()));
                } else {
                    shouldFetchVCard = true;
                }
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][SipController] resolveContactName failed jid={}", contact.getUserJidDomain(), ex);
                shouldFetchVCard = true;
            }
        }
        if (StringUtils.isBlank(resolved) && StringUtils.isNotBlank(contact.getUserJid())) {
            resolved = normalizeSipIdentityDisplay(contact.getUserJid());
        }
        if (StringUtils.isBlank(resolved) && StringUtils.isNotBlank(contact.getUserJidDomain())) {
            resolved = normalizeSipIdentityDisplay(StringCUtils.jidRemoveSuffix(contact.getUserJidDomain()));
        }
        if (StringUtils.isBlank(resolved)) {
            resolved = normalizeSipDisplayValue(contact.getSipNum());
        }
        if (shouldFetchVCard) {
            scheduleVCardRefresh(contact.getUserJidDomain(), cacheKey);
        }
        contactNameCache.put(cacheKey, StringUtils.defaultString(resolved));
        return resolved;
    }

    private String normalizeSipIdentityDisplay(String identity) {
        String normalized = StringUtils.trimToEmpty(identity);
        if (StringUtils.startsWithIgnoreCase(normalized, "sips:")) {
            return normalizeSipDisplayValue("sip:" + normalized.substring(5));
        }
        if (StringUtils.startsWithIgnoreCase(normalized, "sip:")) {
            return normalizeSipDisplayValue(normalized);
        }
        return normalized;
    }

    /**
     * Cached under "sip:"+number so it is kept apart from the JID keys used in resolveContactName.
     * A refresh is scheduled only when the vCard gave no name and the number itself is being
     * shown.
     */
    private String resolveSipNameOrNumber(String sipNum) {
        String normalizedSip = normalizeSipDisplayValue(sipNum);
        if (StringUtils.isBlank(normalizedSip)) {
            return "";
        }
        String noteRemark = findNoteRemark(normalizedSip);
        if (StringUtils.isNotBlank(noteRemark)) {
            return noteRemark;
        }
        String cacheKey = "sip:" + normalizedSip;
        String cached = contactNameCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        String resolved = "";
        String resolvedJid = "";
        try {
            Optional<VCardInfo> bySip = VCardInfoDAO.findBySipNum(normalizedSip);
            if (bySip.isPresent()) {
                VCardInfo info = bySip.get();
                resolvedJid = StringUtils.trimToEmpty(info.getJid());
                resolved = firstNonBlank(
                        info.getFirstname(),
                        info.getNickname(),
                        info.getCivetId(),
                        StringCUtils.jidRemoveSuffix(resolvedJid)
                );
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] resolveSipNameOrNumber failed sipNum={}", normalizedSip, ex);
        }
        if (StringUtils.isBlank(resolved)) {
            resolved = normalizedSip;
        }
        contactNameCache.put(cacheKey, resolved);
        if (StringUtils.isNotBlank(resolvedJid)
                && !StringUtils.equalsIgnoreCase(resolvedJid, selfBareJid)
                && resolved.equals(normalizedSip)) {
            scheduleVCardRefresh(resolvedJid, cacheKey);
        }
        return resolved;
    }

    /**
     * Each JID is fetched at most once per controller life, because vcardRefreshRequested is never
     * cleared. Blank JIDs and self are never fetched.
     */
    private void scheduleVCardRefresh(String jid, String cacheKey) {
        boolean blankJid = StringUtils.isBlank(jid);
        boolean selfJid = !blankJid && jid.equalsIgnoreCase(selfBareJid);
        boolean firstRequested = !blankJid && vcardRefreshRequested.add(jid);
        boolean firstInFlight = firstRequested && vcardRefreshInFlight.add(jid);
        if (blankJid || selfJid || !firstRequested || !firstInFlight) {
            return;
        }
        // On completion both the caller's cache key and the raw JID are evicted, so the next
        // render looks the name up again. The repaint is posted to the FX thread.
        BelieveAPI.refreshVCardAsync(jid, BelieveManager.getSessionManager().getSsoAccessToken(), fresh -> {
            vcardRefreshInFlight.remove(jid);
            contactNameCache.remove(cacheKey);
            contactNameCache.remove(jid);
            Platform.runLater(this::refreshVisibleNames);
        }, false);
    }

    /**
     * Runs on a daemon thread so it cannot keep the app alive. Caches are rebuilt on the FX thread
     * only after a successful sync, and the name cache is cleared because remarks take priority
     * over names.
     */
    private void syncNotesFromServerAsync() {
        Thread thread = new Thread(() -> {
            String username = StringUtils.defaultIfBlank(
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    BelieveManager.getSessionManager().getUsername()
            );
            if (BelieveAPI.syncSipCallNotes(username)) {
                Platform.runLater(() -> {
                    reloadNoteCache();
                    contactNameCache.clear();
                    refreshVisibleNames();
                });
            }
        }, "sip-call-note-sync");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Replaces the whole map, so remarks deleted on the server disappear here too.
     */
    private void reloadNoteCache() {
        sipNoteCache.clear();
        sipNoteCache.putAll(SipCallNoteDAO.findAllRemarkMapCached());
    }

    private String findNoteRemark(String sipNum) {
        String normalizedSipNum = normalizeSipDisplayValue(sipNum);
        if (StringUtils.isBlank(normalizedSipNum)) {
            return "";
        }
        return StringUtils.defaultString(sipNoteCache.get(normalizedSipNum));
    }

    private SipCallContactInfo getPrimaryPeerContact(SipCallRecordInfo record) {
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (contact != null && !isSelfContact(contact)) {
                return hydratePeerContact(contact);
            }
        }
        return null;
    }

    /**
     * Peers are de-duplicated by lowercased JID, or by SIP number when there is no JID. The first
     * occurrence wins and record order is kept. Self and peers with neither identifier are
     * skipped.
     */
    private List<SipCallContactInfo> getCallablePeerContacts(SipCallRecordInfo record) {
        List<SipCallContactInfo> peers = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (SipCallContactInfo contact : safeContacts(record)) {
            SipCallContactInfo hydrated = hydratePeerContact(contact, false);
            if (hydrated == null) {
                continue;
            }
            if (isSelfContact(hydrated)) {
                continue;
            }
            String targetJid = StringUtils.trimToEmpty(hydrated.getUserJidDomain());
            String sipNumber = resolveCallableSipNumber(hydrated);
            if (StringUtils.isBlank(targetJid) && StringUtils.isBlank(sipNumber)) {
                continue;
            }
            String key = StringUtils.isNotBlank(targetJid)
                    ? "jid:" + targetJid.toLowerCase()
                    : "sip:" + sipNumber;
            if (seen.add(key)) {
                peers.add(hydrated);
            }
        }
        return peers;
    }

    /**
     * JID-callable peers become contact targets and the rest become manual-number targets.
     * Duplicates across the list are dropped by the same jid:/sip: keys. A null list yields an
     * empty result.
     */
    List<MultiCallInviteTarget> buildConferenceCallbackTargetsForRecord(List<SipCallContactInfo> callablePeers) {
        List<MultiCallInviteTarget> targets = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (SipCallContactInfo contact : callablePeers == null ? List.<SipCallContactInfo>of() : callablePeers) {
            if (contact == null) {
                continue;
            }
            if (canCallByJid(contact)) {
                String targetJid = StringUtils.trimToEmpty(contact.getUserJidDomain());
                String key = "jid:" + targetJid.toLowerCase();
                if (seen.add(key)) {
                    targets.add(MultiCallInviteTarget.contact(targetJid, resolveContactName(contact)));
                }
                continue;
            }
            String sipNumber = resolveCallableSipNumber(contact);
            if (StringUtils.isBlank(sipNumber)) {
                continue;
            }
            String key = "sip:" + normalizeSipDisplayValue(sipNumber);
            if (seen.add(key)) {
                targets.add(MultiCallInviteTarget.manualNumber(sipNumber));
            }
        }
        return targets;
    }

    private SipCallContactInfo findContactByJid(List<SipCallContactInfo> contacts, String targetJid) {
        if (contacts == null || StringUtils.isBlank(targetJid)) {
            return null;
        }
        for (SipCallContactInfo contact : contacts) {
            if (contact == null) {
                continue;
            }
            if (StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(contact.getUserJidDomain()), StringUtils.trimToEmpty(targetJid))) {
                return contact;
            }
        }
        return null;
    }

    private boolean hasCallableRecordTargets(SipCallRecordInfo record) {
        for (SipCallContactInfo contact : getCallablePeerContacts(record)) {
            if (canCallByJid(contact) || StringUtils.isNotBlank(resolveCallableSipNumber(contact))) {
                return true;
            }
        }
        return false;
    }

    private String buildConferenceCallbackDisplayName(List<SipCallContactInfo> contacts) {
        List<String> names = new ArrayList<>();
        for (SipCallContactInfo contact : contacts) {
            String name = resolveContactName(contact);
            if (StringUtils.isNotBlank(name)) {
                names.add(name);
            }
        }
        return names.isEmpty() ? i18n("sip.call.multi", "多人通話") : String.join(", ", names);
    }

    private SipCallContactInfo hydratePeerContact(SipCallContactInfo source) {
        return hydratePeerContact(source, true);
    }

    /**
     * Works on a copy so the record's contacts are not changed. Lookup failures are logged and the
     * partly filled copy is still returned. Passing hydrateJidFromSip=false keeps number-only
     * peers unbound to a JID.
     */
    private SipCallContactInfo hydratePeerContact(SipCallContactInfo source, boolean hydrateJidFromSip) {
        if (source == null) {
            return null;
        }
        SipCallContactInfo resolved = new SipCallContactInfo();
        resolved.setRoomId(source.getRoomId());
        resolved.setSipNum(StringUtils.trimToEmpty(source.getSipNum()));
        resolved.setUserJid(source.getUserJid());
        resolved.setUserJidDomain(source.getUserJidDomain());
        resolved.setCallType(source.getCallType());
        resolved.setIs_dynamic(source.getIs_dynamic());

        try {
            // Fills the SIP number from the local vCard only when it is missing; an existing
            // number is never overwritten.
            if (StringUtils.isBlank(resolved.getSipNum()) && StringUtils.isNotBlank(resolved.getUserJidDomain())) {
                VCardInfo info = VCardInfoDAO.findByJid(resolved.getUserJidDomain());
                if (info != null) {
                    resolved.setSipNum(StringUtils.defaultIfBlank(resolved.getSipNum(), info.getSipNum()));
                }
            }
            if (hydrateJidFromSip
                    && StringUtils.isBlank(resolved.getUserJidDomain())
                    && StringUtils.isNotBlank(resolved.getSipNum())) {
                String lookupSipNum = normalizeSipDisplayValue(resolved.getSipNum());
                VCardInfoDAO.findBySipNum(lookupSipNum).ifPresent(info -> {
                    resolved.setUserJidDomain(StringUtils.defaultIfBlank(resolved.getUserJidDomain(), info.getJid()));
                    resolved.setUserJid(StringUtils.defaultIfBlank(resolved.getUserJid(), StringCUtils.jidRemoveSuffix(info.getJid())));
                });
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] hydratePeerContact failed sipNum={} jid={}", resolved.getSipNum(), resolved.getUserJidDomain(), ex);
        }
        return resolved;
    }

    /**
     * Routing by JID is refused for number-only contacts, for numbers with post-dial digits (which
     * must be dialled as numbers), for blank JIDs and for self. When selfBareJid is still blank,
     * the self check is skipped.
     */
    private boolean canCallByJid(SipCallContactInfo contact) {
        if (contact == null) {
            return false;
        }
        if (isSyntheticSipOnlyJid(contact)) {
            return false;
        }
        if (hasPostDialSuffix(extractSipCallbackNumber(contact.getSipNum()))) {
            return false;
        }
        String targetJid = StringUtils.trimToEmpty(contact.getUserJidDomain());
        if (StringUtils.isBlank(targetJid)) {
            return false;
        }
        return StringUtils.isBlank(selfBareJid) || !StringUtils.equalsIgnoreCase(targetJid, selfBareJid);
    }

    private boolean hasDialDigit(String value) {
        String text = StringUtils.defaultString(value);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the user part of the JID equals the SIP number, e.g. user "1001" with sip "1001".
     * Such contacts are treated as number-only and are never called by JID.
     */
    private boolean isSyntheticSipOnlyJid(SipCallContactInfo contact) {
        if (contact == null) {
            return false;
        }
        String sipNumber = normalizeSipDisplayValue(contact.getSipNum());
        if (StringUtils.isBlank(sipNumber)) {
            return false;
        }
        String userNo = StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(contact.getUserJid()),
                StringCUtils.jidRemoveSuffix(StringUtils.trimToEmpty(contact.getUserJidDomain()))
        );
        String normalizedUserNo = normalizeSipDisplayValue(userNo);
        return StringUtils.isNotBlank(normalizedUserNo)
                && StringUtils.equalsIgnoreCase(normalizedUserNo, sipNumber);
    }

    /**
     * Returns the callback number including any post-dial part, or "" when it is blank or is our
     * own number. A number with a post-dial suffix is never treated as self, even if the trunk
     * matches selfSipNum.
     */
    private String resolveCallableSipNumber(SipCallContactInfo contact) {
        if (contact == null) {
            return "";
        }
        String candidate = extractSipCallbackNumber(contact.getSipNum());
        if (StringUtils.isBlank(candidate)) {
            return "";
        }
        String primaryCandidate = extractSipDialNumber(candidate);
        if (!hasPostDialSuffix(candidate)
                && StringUtils.isNotBlank(selfSipNum)
                && StringUtils.equalsIgnoreCase(primaryCandidate, normalizeSipDisplayValue(selfSipNum))) {
            return "";
        }
        return candidate;
    }

    private void startManualCallFromRecord(String sipNumber, String displayName) {
        if (!sipManager.isRuntimeSupported()) {
            UIManager.toast(getUnsupportedRuntimeMessage());
            return;
        }
        try {
            // The registration state is read before the dial starts, so the status text reflects
            // whether registration has to happen first. Async dial failures are reported later on
            // the FX thread.
            boolean needsRegistration = sipManager.getCallStateForUserDial("sipController.startManualCallFromRecord") != SipCallState.REGISTERED;
            sipManager.startManualCallAsync(sipNumber)
                    .whenComplete((ignored, error) -> {
                        if (error != null) {
                            Platform.runLater(() -> showStatus(resolveThrowableMessage(
                                    error,
                                    i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。")
                            )));
                        }
                    });
            showStatus((needsRegistration
                    ? i18n("sip.manual.call.registering_then_dial", "正在完成 SIP 註冊後撥號：")
                    : i18n("sip.dial.calling", "撥號中：")) + StringUtils.defaultIfBlank(displayName, sipNumber));
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][SipController] startManualCallFromRecord failed sip={}", sipNumber, ex);
            showStatus(i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。"));
        }
    }

    /**
     * Priority is: post-dial digits, then the parsed dial number, then the raw text with quotes
     * and any post-dial suffix removed. So "800,1234" normalizes to "1234", not "800". Note caches
     * and lookups key on this value.
     */
    private String normalizeSipDisplayValue(String raw) {
        String value = StringUtils.trimToEmpty(raw);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String postDialDisplay = extractPostDialDisplayNumber(value);
        if (StringUtils.isNotBlank(postDialDisplay)) {
            return postDialDisplay;
        }
        String parsed = extractSipDialNumber(value);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        // Reached only when no dial characters were found, e.g. a plain name, which is then kept
        // as text.
        return stripPostDialSuffix(value.replace("\"", "").replace("'", "").trim());
    }

    private String resolveRecordSipDisplayValue(String raw) {
        String callbackValue = extractPostDialCallbackDisplayValue(raw);
        if (StringUtils.isNotBlank(callbackValue)) {
            return callbackValue;
        }
        return normalizeSipDisplayValue(raw);
    }

    /**
     * Returns the whole callback string ("800,1234") only when it carries post-dial digits.
     * Otherwise it returns "", so callers fall back to the normalized form.
     */
    private String extractPostDialCallbackDisplayValue(String raw) {
        String callbackNumber = extractSipCallbackNumber(raw);
        if (!hasPostDialSuffix(callbackNumber)) {
            return "";
        }
        return StringUtils.trimToEmpty(callbackNumber);
    }

    /**
     * Returns the digits after the first separator, e.g. "800,1234" gives "1234". Those digits are
     * what gets shown and looked up in place of the trunk number.
     */
    private String extractPostDialDisplayNumber(String raw) {
        String callbackNumber = extractSipCallbackNumber(raw);
        if (StringUtils.isBlank(callbackNumber)) {
            return "";
        }
        int separatorIndex = firstPostDialSeparatorIndex(callbackNumber);
        // A separator in the last position has no digits after it, so this returns "" rather than
        // an empty post-dial display.
        if (separatorIndex < 0 || separatorIndex >= callbackNumber.length() - 1) {
            return "";
        }
        String postDial = callbackNumber.substring(separatorIndex + 1);
        String display = postDial.replaceAll("[^0-9+*#]", "");
        return StringUtils.trimToEmpty(display);
    }

    private boolean hasPostDialSuffix(String value) {
        return firstPostDialSeparatorIndex(StringUtils.trimToEmpty(value)) >= 0;
    }

    /**
     * Unlike extractSipDialNumber, this keeps the post-dial part of a bare number, so "1001;22"
     * gives "1001,22" and "1001" with post-dial "22" can still be dialled back.
     */
    private String extractSipCallbackNumber(String raw) {
        String value = StringUtils.trimToEmpty(raw);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String lower = value.toLowerCase();
        int sipIdx = lower.indexOf("sip:");
        if (sipIdx < 0) {
            return normalizeCallbackDialNumber(value);
        }

        // Takes the text after the first "sip:" (case-insensitive) and cuts it at ';', then '>',
        // then '@'. For "<sip:1001@host;x=y>" this leaves "1001". A ';' inside the user part is
        // cut here too, so no post-dial digits survive the URI form.
        String token = value.substring(sipIdx + 4);
        int semicolonIdx = token.indexOf(';');
        if (semicolonIdx >= 0) {
            token = token.substring(0, semicolonIdx);
        }
        int gtIdx = token.indexOf('>');
        if (gtIdx >= 0) {
            token = token.substring(0, gtIdx);
        }
        int atIdx = token.indexOf('@');
        if (atIdx >= 0) {
            token = token.substring(0, atIdx);
        }
        return normalizeCallbackDialNumber(token);
    }

    /**
     * Quotes are removed and ';' is turned into ',' so later steps only have to look for one
     * separator.
     */
    private String normalizeCallbackDialNumber(String value) {
        String cleaned = StringUtils.trimToEmpty(value)
                .replace("\"", "")
                .replace("'", "")
                .replace(';', ',');
        if (StringUtils.isBlank(cleaned)) {
            return "";
        }
        // Keeps the comma so the post-dial boundary survives cleaning, e.g. "\"1001;22\"" becomes
        // "1001,22". Every other character but digits, '+', '*' and '#' is dropped.
        return cleaned.replaceAll("[^0-9+*#,]", "");
    }

    /**
     * Returns only the primary number, without post-dial digits and with only 0-9 + * # kept.
     * "sip:1001,22@host" gives "1001"; "abc" gives "".
     */
    private String extractSipDialNumber(String raw) {
        String value = StringUtils.trimToEmpty(raw);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String lower = value.toLowerCase();
        int sipIdx = lower.indexOf("sip:");
        if (sipIdx >= 0) {
            String token = value.substring(sipIdx + 4);
            int semicolonIdx = token.indexOf(';');
            if (semicolonIdx >= 0) {
                token = token.substring(0, semicolonIdx);
            }
            int gtIdx = token.indexOf('>');
            if (gtIdx >= 0) {
                token = token.substring(0, gtIdx);
            }
            int atIdx = token.indexOf('@');
            if (atIdx >= 0) {
                token = token.substring(0, atIdx);
            }
            token = stripPostDialSuffix(token);
            String cleaned = token.replace("\"", "").replace("'", "").trim();
            return cleaned.replaceAll("[^0-9+*#]", "");
        }
        String cleaned = stripPostDialSuffix(value).replace("\"", "").replace("'", "").trim();
        String dial = cleaned.replaceAll("[^0-9+*#]", "");
        return StringUtils.isNotBlank(dial) ? dial : "";
    }

    private String stripPostDialSuffix(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        int separatorIndex = firstPostDialSeparatorIndex(normalized);
        if (separatorIndex < 0) {
            return normalized;
        }
        return normalized.substring(0, separatorIndex).trim();
    }

    private int firstPostDialSeparatorIndex(String value) {
        if (StringUtils.isBlank(value)) {
            return -1;
        }
        // Both ',' and ';' mark the start of post-dial digits; -1 means neither is present,
        // including for blank input.
        int commaIndex = value.indexOf(',');
        int semicolonIndex = value.indexOf(';');
        if (commaIndex < 0) {
            return semicolonIndex;
        }
        if (semicolonIndex < 0) {
            return commaIndex;
        }
        return Math.min(commaIndex, semicolonIndex);
    }

    private boolean isDarkMode() {
        try {
            // Any failure reading the session falls back to light mode.
            return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        } catch (Exception ex) {
            return false;
        }
    }

    private void applyDialogTheme(Dialog<?> dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (BelieveManager.getSessionManager().getStageGlobal() != null) {
                dialog.initOwner(BelieveManager.getSessionManager().getStageGlobal());
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] init dialog owner failed", ex);
        }
        DialogPane pane = dialog.getDialogPane();
        pane.getStyleClass().add("myDialog");
        if (isDarkMode()) {
            pane.getStyleClass().add("dark-mode");
        }
        // Dark mode is read again here, so the stylesheet follows the current setting. A missing
        // CSS resource is silently skipped.
        String cssFile = isDarkMode() ? "/util/DialogUtils-dark.css" : "/util/DialogUtils-light.css";
        URL cssUrl = SipController.class.getResource(cssFile);
        if (cssUrl != null) {
            pane.getStylesheets().add(cssUrl.toExternalForm());
        }
    }

}
