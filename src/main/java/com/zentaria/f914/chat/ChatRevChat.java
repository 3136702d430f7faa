/*
 * Takes one received or self-sent one-to-one chat message and resolves the peer's room id and a
 * roster entry, which is never null, for display names. It then classifies the body and handles it
 * in the first branch that matches. That branch shows the message in the open chat view when there
 * is one and stores it through a ChatPersist call for that kind, whose ChatChannel is returned.
 * The order of the checks decides which branch handles a body, so moving a check changes how
 * messages are classified.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.AiHazardMessageSupport;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.messages.MergeForwardMessageSupport;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.ReplyPreview;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.UnicodeUtils;

import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRevChat {

	public static final Logger logger = LoggerFactory.getLogger(ChatRevChat.class);

    /**
     * Keeps the blocking roster lookup by passing false for preferNonBlockingRoster.
     */
    public static ChatChannel revMsg(ChatRoomController child, Message message,RevUser revUser,boolean isMeSend,boolean isSelectedChat) throws InterruptedException {
        return revMsg(child, message, revUser, isMeSend, isSelectedChat, false);
    }

    /**
     * Returns null for WebRTC signalling messages, which are neither shown nor stored. Every other
     * message reaches exactly one persist call, and only that call's result is returned.
     */
    public static ChatChannel revMsg(ChatRoomController child, Message message,RevUser revUser,boolean isMeSend,boolean isSelectedChat, boolean preferNonBlockingRoster) throws InterruptedException {
    	// Runs before any field of the message is read, so skipped messages cost no roster lookup.
    	if (ChatBelieve.isWebrtcMessage(message)) {
    		logger.info("skip webrtc chat message stanzaId={}", message == null ? null : message.getStanzaId());
    		return null;
    	}
        String strMsg = "";
    	String replyTime = "";
    	// This stamp is the timestamp passed to every add call below.
    	replyTime = revUser.getStamp();
    	BareJid bareJID= null;
    	// For my own sent messages the peer is the recipient, otherwise the sender. Taking the
    	// bare JID drops the resource, so all of the peer's devices map to one room.
    	if(isMeSend){
    		bareJID=message.getTo().asBareJid();

    	}else {
    		bareJID=message.getFrom().asBareJid();
    	}
    	// The canonical form is the key handed to every persist call and the last fallback for the
    	// peer's display name.
    	String roomId = MessageOwnershipResolver.canonicalizeRoomId(bareJID.asUnescapedString());
    	CivetRosterItem civetRosterItem = resolveSafeRosterItem(bareJID, revUser, preferNonBlockingRoster);

    	// My name falls back from nickname to name to the session username, and blank counts as
    	// missing. For example, a nickname of "" and a name of "Lee" give "Lee".
    	String myNickname = ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getNickname();
    	String myName = ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getName();
    	String myDisplayName = StringUtils.defaultIfBlank(myNickname,
    			StringUtils.defaultIfBlank(myName, BelieveManager.getSessionManager().getUsername()));
    	// Safe without a null check because resolveSafeRosterItem substitutes a fallback item when
    	// the roster has none.
    	String peerDisplayName = StringUtils.defaultIfBlank(civetRosterItem.getFn(), roomId);
    	String nickName = isMeSend ? myDisplayName : peerDisplayName;

        // Resolved once from the body; the image, vcard, audio, doc, video and sharelocation
        // branches test this value.
        String strMsgType= ChatBelieve.resolveMessageContentType(message.getBody());
        // Composite bodies are checked before the type branches, so they never reach them. The
        // stored text is the preview string built from the parsed parts, while the view receives
        // the raw body.
        if (CompositeMessageSupport.isCompositeBody(message.getBody())) {
            String upfilestr = CompositeMessageSupport.preview(CompositeMessageSupport.parse(message.getBody()), "附件");
            // Display needs both an open chat and a controller, but persistence below runs either
            // way. The same guard repeats in every branch.
            if (isSelectedChat && child != null) {
                child.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), nickName, message.getBody(), replyTime, isMeSend, "composite", false, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, "chat", upfilestr, "", null, revUser, civetRosterItem);
        }
        // Hazard-diagnosis bodies are shown raw and stored by their own persist call, ahead of any
        // type-based handling.
        if (AiHazardMessageSupport.isHazardDiagnosisBody(message.getBody())) {
            if (isSelectedChat && child != null) {
                child.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), nickName, message.getBody(), replyTime, isMeSend, "aihazard", false, false);
            }
            return ChatPersist.persistAiHazardMessage(roomId, message, revUser.getFromJid(), revUser, civetRosterItem);
        }
        // Image and gif share one path: the value extracted from the message becomes the stored
        // text, and the decoded preview is used only for display.
        if("image".equals(strMsgType)|| "gif".equals( strMsgType)) {
        	//是图片时………………
        	strMsg=ChatImgAtt.getValFromRevImagMsg(message);
        	Image fximage = ChatImgAtt.getPreviewImageFromRevImagMsg(message);
            if (isSelectedChat && child != null) {
            	child.addIncomingImageMessage(message.getStanzaId(), revUser.getFromJid(), nickName, strMsg, replyTime, isMeSend, fximage, false, false);
            } 
        	return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", null, revUser, civetRosterItem);
        } else if ("vcard".equals(strMsgType)) {
            // The parsed card may be null. The log guards each field, and the possibly null object
            // is passed unchanged to both the view and persistence.
            VcardMsgContent vcardContent = ChatImgAtt.getVcardMsgContent(message);
            logger.info("FORWARD_VCARD recv-chat roomId={} stanzaId={} from={} nick={} parsedJid={} parsedNickname={} parsedHeadUrl={}",
                roomId,
                message.getStanzaId(),
                revUser.getFromJid(),
                nickName,
                vcardContent == null ? null : vcardContent.getJid(),
                vcardContent == null ? null : vcardContent.getNickname(),
                vcardContent == null ? null : vcardContent.getHeadUrl());
            if (isSelectedChat && child != null) {
                child.addIncomingVcardMessage(message.getStanzaId(), revUser.getFromJid(), nickName, replyTime, vcardContent, isMeSend, false);
            }
            return ChatPersist.persistVcardMessage(roomId, message, vcardContent, revUser, civetRosterItem);
        } else if ("audio".equals(strMsgType)) {
        	//是语音时……
        	MsgAudioContent audioMsg = MsgAudioContent.getAudioMsgContent(message);
        	// The stored text is whatever saveAudioToLocalFile returns for the parsed content.
        	strMsg = MsgAudioContent.saveAudioToLocalFile(audioMsg);
            // The duration defaults to "0" when either the content or its duration is missing.
            String audioDuration = audioMsg != null && audioMsg.getDuration() != null ? audioMsg.getDuration() : "0";
            if (isSelectedChat && child != null) {
                child.addIncomingAudioMessage(message.getStanzaId(), revUser.getFromJid(), nickName, strMsg, replyTime, audioDuration, isMeSend, audioMsg == null ? null : audioMsg.getMsgId(), false, false);
            }
            return ChatPersist.persistAudioMessage(roomId, message, strMsg, audioDuration, "", revUser, civetRosterItem);
        } else if("doc".equals(strMsgType)|| "sdoc".equals(strMsgType)) {
        	// Documents are stored under their uuid as text, with the full doc content passed
        	// along as the extra argument.
        	MsgDocContent msgdoc = ChatImgAtt.getMsgDocContent(message);
        	strMsg = msgdoc.getUuid();
            if (isSelectedChat && child != null) {
            	child.addIncomingMessage(revUser.getFromJid(), nickName, strMsg, replyTime, msgdoc, isMeSend, false);
            }
        	return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", msgdoc, revUser, civetRosterItem);
        } else if ("video".equals(strMsgType)) {
        	// 真正的視頻消息處理
           MsgVideoContent videoMsg = MsgVideoContent.getVideoMsgContent(message);
            // A missing video content or uuid gives an empty stored text rather than null.
            strMsg=videoMsg!=null?StringUtils.defaultString(videoMsg.getUuid()):"";
            Image fxVideoImage = null;
            // The thumbnail is decoded only when base64 data is present. A decode failure is
            // logged and leaves the image null, so the message is still shown and stored, just
            // without a preview.
            if (videoMsg != null && StringUtils.isNotBlank(videoMsg.getBinval())) {
            	try {
					fxVideoImage = ImageFromUrl.base64ToFxImage(videoMsg.getBinval(), 400.0, 300.0);
				} catch (Exception e) { 
					logger.warn("[BelieveTrace][ChatRevChat][video] failed to decode thumbnail stanzaId={}",
							message.getStanzaId(), e);
				}
            }
            if (isSelectedChat && child != null) {
            	child.addIncomingVideoMessage(message.getStanzaId(), revUser.getFromJid(), nickName, strMsg, replyTime, isMeSend, fxVideoImage, videoMsg == null ? null : videoMsg.getMsgId(), false, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", null, revUser, civetRosterItem);
        }
        // A reply without a usable preview falls through to the checks below
        if (ChatBelieve.isVisibleReplyMessage(message)) {
            // A null preview skips this branch and lets the message go on to the advertisement,
            // map and text checks.
            ReplyPreview replyPreview = ChatBelieve.buildReplyPreview(message, roomId);
            if (replyPreview != null) {
                if (isSelectedChat && child != null) {
                    child.addIncomingReplyMessage(message.getStanzaId(), revUser.getFromJid(), nickName, replyPreview.getReplyText(), replyTime, isMeSend, replyPreview.getQuotedSender(), replyPreview.getQuotedText(), replyPreview.getTargetMsgId(), false);
                }
                return ChatPersist.persistReplyMessage(roomId, message, replyPreview, revUser.getFromJid(), revUser, civetRosterItem);
            }
        }
        // An advertisement that fails to parse falls through to the checks below
        if (ChatRevChannel.isAdvertisementPayload(message.getBody())) {
	          try {
	              // The content is normalized before title and link are read. A null result yields
	              // empty strings rather than an exception, and both values are trimmed.
	              ChannelAdvertisementContent advertisementContent = ChatRevChannel.ChannelAdvertisementContentParse(message.getBody());
	              ChatRevChannel.normalizeAdvertisementContent(advertisementContent);
	              String title = advertisementContent == null ? "" : StringUtils.defaultString(advertisementContent.getTitle()).trim();
	              String link = advertisementContent == null ? "" : StringUtils.defaultString(advertisementContent.getLink()).trim();
	              String rawPayload = StringUtils.defaultString(message.getBody()).trim();
	              if (isSelectedChat && child != null) {
	              	// The trimmed raw payload goes to the view so it can render the full
	              	// advertisement, while the title serves as the visible text.
	              	child.addIncomingNoticeMessage(message.getStanzaId(), revUser.getFromJid(), nickName, title, replyTime, isMeSend, rawPayload, "advertisement", 330, false, false);
	              }	
	              return ChatPersist.persistAdvertisementMessage(roomId, message, rawPayload, title, link, revUser.getFromJid(), revUser, civetRosterItem);
	          } catch (Exception e) {
	              logger.warn("[CHAT_ADVERTISEMENT] parse failed stanzaId={} roomId={} fromJid={} bodyLength={} errorType={}",
	                  message.getStanzaId(), roomId, revUser.getFromJid(), StringUtils.length(message.getBody()), e.getClass().getSimpleName());
	          }
        }
        // Map messages are detected by parsing the message, not by the resolved type, and this
        // check is made before the sharelocation type.
        MapContent mapContent = MapContent.geMapContent(message);
        if(mapContent != null) {
			if (isSelectedChat && child != null) {
				child.addIncomingMapMessage(message.getStanzaId(), revUser.getFromJid(), nickName, message.getBody(), replyTime, isMeSend, false, false);
			}
			return ChatPersist.persistMapMessage(roomId, message, mapContent, revUser.getFromJid(), revUser, civetRosterItem);
		} else if ("sharelocation".equals(strMsgType)) {
            // The localized text is used only for display, with a built-in literal when the lookup
            // is blank; persistence takes no text argument.
            String shareLocationText = StringUtils.defaultString(BelieveManager.getI18nUtil().get("message.chatroom.shareLocation.started")).trim();
            if (StringUtils.isBlank(shareLocationText)) {
                shareLocationText = "\u6211\u767c\u8d77\u4e86\u5171\u4eab\u4f4d\u7f6e";
            }
            if (isSelectedChat && child != null) {
                child.addIncomingShareLocationMessage(message.getStanzaId(), revUser.getFromJid(), nickName, shareLocationText, replyTime, isMeSend, false, false);
            }
            return ChatPersist.persistShareLocationMessage(roomId, message, revUser.getFromJid(), revUser, civetRosterItem);
        } else if (MergeForwardMessageSupport.isMergeForwardBody(message.getBody())) {
            if (isSelectedChat && child != null) {
                child.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), nickName, message.getBody(), replyTime, isMeSend, "mergeforward", false, false);
            }
            return ChatPersist.persistMergeForwardMessage(roomId, message, revUser.getFromJid(), revUser, civetRosterItem);
        } else {
            //简单的只是 纯文本……
            strMsg = ChatBelieve.filterShowMessage(message.getBody());
            if (strMsg != null && !strMsg.equals("")) {
                if (isSelectedChat && child != null) {
                    child.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), nickName, strMsg, replyTime, isMeSend, false, false);
                }
				return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", null, revUser, civetRosterItem);

            }

            // Null or empty filtered text ends here. The log records the body length, not the
            // content, and the message is still shown and stored as unknown.
            logger.warn("[CHAT_MSG_FALLBACK] unsupported stanzaId={} roomId={} fromJid={} bodyLength={}",
                message.getStanzaId(), roomId, revUser.getFromJid(), StringUtils.length(message.getBody()));
            if (isSelectedChat && child != null) {
                child.addIncomingUnknownMessage(message.getStanzaId(), revUser.getFromJid(), nickName, replyTime, isMeSend, false);
            }
            return ChatPersist.persistUnknownMessage(roomId, message, revUser.getFromJid(), revUser, civetRosterItem);
        }
    }

    /**
     * Keeps the blocking roster lookup for callers that pass no preference.
     */
    static CivetRosterItem resolveSafeRosterItem(BareJid bareJID, RevUser revUser) {
        return resolveSafeRosterItem(bareJID, revUser, false);
    }

    /**
     * Never returns null. A found roster item is returned after any blank fn is filled in place.
     * Otherwise a new item is built whose civetno, fn and rosternick all hold the fallback label,
     * with the session's default head icon. A null bareJID skips the lookup and goes straight to
     * the fallback.
     */
    static CivetRosterItem resolveSafeRosterItem(BareJid bareJID, RevUser revUser, boolean preferNonBlockingRoster) {
        CivetRosterItem civetRosterItem = null;
        if (bareJID != null) {
            civetRosterItem = preferNonBlockingRoster
                ? BelieveManager.getSessionManager().getCivetRosterItemNonBlocking(bareJID)
                : BelieveManager.getSessionManager().getCivetRosterItem(bareJID);
        }
        if (civetRosterItem != null) {
            // The fn is filled from rosternick first, then from the fallback label, so later
            // readers of getFn see a non-blank name whenever one of these exists.
            if (StringUtils.isBlank(civetRosterItem.getFn())) {
                civetRosterItem.setFn(StringUtils.defaultIfBlank(civetRosterItem.getRosternick(),
                    fallbackRosterLabel(bareJID, revUser)));
            }
            return civetRosterItem;
        }

        String fallbackLabel = fallbackRosterLabel(bareJID, revUser);
        logger.warn("[CHAT_ROSTER_FALLBACK] roomId={} fromJid={} fallbackLabel={}",
            bareJID == null ? "" : bareJID.asUnescapedString(),
            revUser == null ? "" : revUser.getFromJid(),
            fallbackLabel);
        CivetRosterItem fallback = new CivetRosterItem();
        fallback.setCivetno(fallbackLabel);
        fallback.setFn(fallbackLabel);
        fallback.setRosternick(fallbackLabel);
        fallback.setHead(BelieveManager.getSessionManager().getDefaultHeadICon());
        return fallback;
    }

    private static String fallbackRosterLabel(BareJid bareJID, RevUser revUser) {
        // For conference rooms the label is the sender's resource, the part after the last slash.
        // For example, a sender of room@host/alice gives "alice".
        if (bareJID != null && ChatBelieve.isConferenceRoomId(bareJID.asUnescapedString())) {
            String conferenceSender = revUser == null ? "" : StringUtils.defaultString(revUser.getFromJid()).trim();
            int slashIndex = conferenceSender.lastIndexOf('/');
            // Requires at least one character after the slash, so a sender of "room/" gives "Group
            // Notification". A resource made only of spaces trims to an empty label.
            if (slashIndex >= 0 && slashIndex < conferenceSender.length() - 1) {
                return conferenceSender.substring(slashIndex + 1).trim();
            }
            return "Group Notification";
        }
        // Outside conferences the label falls back from the sender's nickname to the sender JID to
        // the room id, ending with "" when everything is missing.
        if (revUser != null && StringUtils.isNotBlank(revUser.getNickName())) {
            return revUser.getNickName();
        }
        if (revUser != null && StringUtils.isNotBlank(revUser.getFromJid())) {
            return revUser.getFromJid();
        }
        return bareJID == null ? "" : bareJID.asUnescapedString();
    }

    /**
     * Null or blank bodies give "". Otherwise each run of whitespace becomes one space and the
     * result is cut to 200 characters with "..." appended, so "a\n\n b" becomes "a b".
     */
    private static String safeBodySnippet(String body) {
        if (body == null || body.isBlank()) {
            return "";
        }
        String normalized = body.replaceAll("\\s+", " ").trim();
        return UnicodeUtils.truncateSafe(normalized, 200, "...");
    }

    
}
