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
local f914_iq = module:depends("f914_iq");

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

-- A group's read and reply notices: each other member's message with the key, or without a key
-- their latest (the client counts their earlier ones read with it), reaches them as the group
-- message the client reads as such, from the reader's nick as the room info gives it (occupant
-- nick, else the one the room keeps): content TYPE reply, MSGKEY, ROOM. Like the group notify
-- messages of mod_f914_iq it is kept in their history and sent to their online sessions.
local function group_reply(event, req, user, room_id)
	local muc = prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
	local room = muc and muc.get_room_from_jid(room_id);
	local affiliation = room and room:get_affiliation(user);
	if affiliation ~= "owner" and affiliation ~= "admin" and affiliation ~= "member" then return 404; end
	local function nick_of(member)
		for _, occupant in room:each_occupant() do
			if occupant.bare_jid == member then return jid.resource(occupant.nick); end
		end
		return room:get_affiliation_data(member, "f914_nick");
	end
	local read, writers = {}, {};
	for member, a in room:each_affiliation() do
		if a ~= "outcast" and member ~= user and jid.host(member) == host then
			writers[member] = (nick_of(member) or jid.node(member)):lower();
		end
	end
	for key, msg in history:find(jid.node(user), { with = room_id, reverse = true }) or function() end do
		local nick, body = (jid.resource(msg.attr.from) or ""):lower(), msg:get_child_text("body") or "";
		local kind, msg_key = body:match("<TYPE>(.-)</TYPE>"), body:match("<MSGID>(.-)</MSGID>") or key;
		for writer, writer_nick in pairs(writers) do
			if nick == writer_nick and not read[writer] and kind ~= "reply" and kind ~= "operate"
				and ((req.msgKey or "") == "" or req.msgKey == msg_key or req.msgKey == key) then
				read[writer] = msg_key;
			end
		end
	end
	local from, count = room_id .. "/" .. (nick_of(user) or req.nickname or jid.node(user)), 0;
	for writer, msg_key in pairs(read) do
		local content = st.stanza("content"):text_tag("TYPE", "reply"):text_tag("MSGKEY", msg_key):text_tag("ROOM", room_id);
		f914_iq.keep_and_send(writer, st.message({ from = from, to = writer, type = "groupchat", id = id.medium() })
			:text_tag("body", tostring(content)), room_id);
		count = count + 1;
	end
	event.response.headers.content_type = "application/json";
	return json.encode({ notified = count });
end

-- Read and reply notices (PUT sendReplyMsg), posted to /f914_recall/reply as {user, roomId, msgKey,
-- nickname}. In a one-to-one chat the other party's message with that key (MSGID or id), or
-- without a key their latest, counts as read, and they get the notice the client reads as such,
-- routed like a recall: content TYPE reply, MSGKEY, REPLYTO (the peer, who wrote the message).
local function reply(event)
	local req = json.decode(event.request.body or "") or {};
	local user, peer = jid.prep(req.user or ""), jid.prep(req.roomId or "");
	if user and jid.host(user) == host and peer and jid.host(peer) == muc_host then return group_reply(event, req, user, peer); end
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
