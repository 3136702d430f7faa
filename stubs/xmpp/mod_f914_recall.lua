-- Stand-in for the product chat server's side of message recalls (and of read notices, below):
-- the business API stand-in (PUT sendRecallMsg) posts {user, msgId, roomId, nickname} to
-- /f914_recall/recall on the loopback HTTP port. A message the user sent in that chat (from the
-- history mod_f914_iq keeps) is recalled for the other party, or the other members of a group,
-- with the notice the client reads: content TYPE operate, OPTYPE 0, MESSAGEID, ROOMID (the chat
-- as the recipient sees it), NICKNAME.
local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";
local id = require "util.id";

local host = module.host;
local muc_host = module:get_option_string("f914_muc_host", "conference." .. host);
local history = module:open_store("f914_history", "archive");

local function recall(event)
	local req = json.decode(event.request.body or "") or {};
	local user, room_id = jid.prep(req.user or ""), jid.prep(req.roomId or "");
	if not user or jid.host(user) ~= host or not room_id or not req.msgId then return 400; end
	local sent;
	for _, msg, _, with in history:find(jid.node(user), { key = req.msgId }) or function() end do
		sent = with == room_id and (jid.host(room_id) == muc_host or jid.bare(msg.attr.from) == user);
	end
	if not sent then return 404; end
	local recipients, seen_as = {}, user;
	if jid.host(room_id) == muc_host then
		local muc = prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
		local room = muc and muc.get_room_from_jid(room_id);
		if not room then return 404; end
		for member, affiliation in room:each_affiliation() do
			if affiliation ~= "outcast" and member ~= user then recipients[#recipients + 1] = member; end
		end
		seen_as = room_id;
	else
		recipients[1] = room_id;
	end
	local content = st.stanza("content")
		:text_tag("TYPE", "operate"):text_tag("OPTYPE", "0"):text_tag("MESSAGEID", req.msgId)
		:text_tag("ROOMID", seen_as):text_tag("NICKNAME", req.nickname or jid.node(user));
	for _, to in ipairs(recipients) do
		-- Routed like a chat message from the user, so mod_f914_iq keeps it in the recipient's history.
		module:send(st.message({ from = user, to = to, type = "chat", id = id.medium() })
			:text_tag("body", tostring(content)));
	end
	event.response.headers.content_type = "application/json";
	return json.encode({ recipients = #recipients });
end

-- Read and reply notices (PUT sendReplyMsg) of one-to-one chats, posted to /f914_recall/reply as
-- {user, roomId, msgKey}: the other party's message with that key (MSGID or id), or without a key
-- their latest, counts as read, and they get the notice the client reads as such, routed like a
-- recall: content TYPE reply, MSGKEY, REPLYTO (the peer, who wrote the message).
local function reply(event)
	local req = json.decode(event.request.body or "") or {};
	local user, peer = jid.prep(req.user or ""), jid.prep(req.roomId or "");
	if not user or jid.host(user) ~= host or not peer or jid.host(peer) ~= host then return 400; end
	local read;
	for key, msg in history:find(jid.node(user), { with = peer, reverse = true }) or function() end do
		local body = msg:get_child_text("body") or "";
		local kind, msg_key = body:match("<TYPE>(.-)</TYPE>"), body:match("<MSGID>(.-)</MSGID>") or key;
		if jid.bare(msg.attr.from) == peer and kind ~= "reply" and kind ~= "operate"
			and ((req.msgKey or "") == "" or req.msgKey == msg_key or req.msgKey == key) then
			read = msg_key;
			break;
		end
	end
	if read then
		local content = st.stanza("content"):text_tag("TYPE", "reply"):text_tag("MSGKEY", read):text_tag("REPLYTO", peer);
		module:send(st.message({ from = user, to = peer, type = "chat", id = id.medium() }):text_tag("body", tostring(content)));
	end
	event.response.headers.content_type = "application/json";
	return json.encode({ notified = read and 1 or 0 });
end

module:depends("http");
module:provides("http", { route = { ["POST /recall"] = recall, ["POST /reply"] = reply } });
