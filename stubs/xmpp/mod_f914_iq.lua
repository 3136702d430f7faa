-- Stand-in for the product chat server's own IQs, as a prosody module on the VirtualHost:
-- jabber:iq:civetroster (contacts from the standard roster), jabber:iq:getmucinfo,
-- jabber:iq:createmuc, jabber:iq:kickmucresigned, jabber:iq:setmaxusers and the leaveRoom
-- presence (rooms of the MUC component, with the group notify messages the client reads), the
-- offline fetch_day / fetch_msg history requests (from a per-user message archive this module
-- keeps) and jabber:iq:devicebind; and the friend requests the HTTP stand-in posts. Profile fields
-- (fn, nickname, sex) come from the accounts file the HTTP stand-in serves.
local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";
local datetime = require "util.datetime";
local id = require "util.id";
local filters = require "util.filters";
local xml = require "util.xml";
local rostermanager = require "core.rostermanager";
local user_exists = require "core.usermanager".user_exists;

local host = module.host;
local muc_host = module:get_option_string("f914_muc_host", "conference." .. host);
local history = module:open_store("f914_history", "archive");
local stickies = module:open_store("f914_stickie");
local devices = module:open_store("f914_device");
local seeded = module:open_store("f914_seeded");

local NS_ROSTER = "jabber:iq:civetroster";
local NS_MUCINFO = "jabber:iq:getmucinfo";
local NS_CREATEMUC = "jabber:iq:createmuc";
local NS_OFFLINE = "http://jabber.org/protocol/offline";
local NS_DEVICE = "jabber:iq:devicebind";
local NS_KICK = "jabber:iq:kickmucresigned";
local NS_MAXUSERS = "jabber:iq:setmaxusers";

local accounts = {};
do
	local path = module:get_option_string("f914_accounts_file", os.getenv("F914_ACCOUNTS"));
	local f = path and io.open(path);
	if f then
		local data = json.decode(f:read("*a")) or {};
		f:close();
		for _, a in ipairs(data.accounts or {}) do
			if a.userno then accounts[jid.prep(a.userno .. "@" .. host)] = a; end
		end
	else
		module:log("warn", "No accounts file (f914_accounts_file / F914_ACCOUNTS); profile fields stay empty");
	end
end

local function profile(bare)
	return accounts[bare] or {};
end

local function muc_room(room_jid)
	local muc_module = prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
	if not muc_module then return nil, "no MUC component " .. muc_host; end
	return muc_module.get_room_from_jid(room_jid), muc_module;
end

local function text(parent, name)
	local s = parent:get_child_text(name);
	return s and s:match("^%s*(.-)%s*$") or nil;
end

-- Serialises a stored message for fetch_msg. The client turns &lt; and &gt; in it back into
-- markup and reads the body's XML payload as elements, so a body that is well-formed XML is
-- written as markup (its CDATA text then keeps a plain "&"); other text is escaped with
-- character references, which that unescaping leaves alone.
local function serialize(t)
	local function esc_text(s) return (s:gsub("&", "&amp;"):gsub("<", "&#60;"):gsub(">", "&#62;")); end
	local function esc_attr(s) return (esc_text(s):gsub("\"", "&quot;")); end
	if t.name == "body" and xml.parse("<x>" .. t:get_text() .. "</x>") then
		return "<body>" .. t:get_text() .. "</body>";
	end
	local out = { "<", t.name };
	for k, v in pairs(t.attr) do
		k = k:gsub("^http://www.w3.org/XML/1998/namespace\1", "xml:");
		out[#out + 1] = " " .. k .. "=\"" .. esc_attr(v) .. "\"";
	end
	out[#out + 1] = ">";
	for _, child in ipairs(t) do
		out[#out + 1] = type(child) == "string" and esc_text(child) or serialize(child);
	end
	out[#out + 1] = "</" .. t.name .. ">";
	return table.concat(out);
end

-- The client's message bodies are XML written as text, CDATA sections included, and its XMPP
-- library escapes "<" but not ">" in text, so "]]>" reaches the server as character data. The
-- product's server reads that leniently; prosody's parser closes the stream on it. This turns
-- "]]>" in client input into "]]&gt;" (a "]" or "]]" at the end of a chunk waits for the next).
local function lenient_cdata_end(data, session)
	data = (session.f914_carry or "") .. data;
	local tail = data:match("%]%]?$") or "";
	session.f914_carry = tail;
	return (data:sub(1, #data - #tail):gsub("%]%]>", "]]&gt;"));
end
-- The client reads "to" on every presence it gets; prosody leaves it off the echo of the client's
-- own presence.
local function stamp_presence_to(stanza, session)
	if stanza.name == "presence" and not stanza.attr.to and session.full_jid then
		stanza = st.clone(stanza);
		stanza.attr.to = session.full_jid;
	end
	return stanza;
end
local function add_lenient_filter(session)
	if session.type == "c2s_unauthed" then
		filters.add_filter(session, "bytes/in", lenient_cdata_end, 100);
		filters.add_filter(session, "stanzas/out", stamp_presence_to, 100);
	end
end
filters.add_filter_hook(add_lenient_filter);
function module.unload()
	filters.remove_filter_hook(add_lenient_filter);
end

-- jabber:iq:civetroster

module:hook("iq-get/self/" .. NS_ROSTER .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local roster = rostermanager.load_roster(origin.username, host) or {};
	local pins = stickies:get(origin.username) or {};
	local reply = st.reply(stanza):tag("query", { xmlns = NS_ROSTER, updatetime = tostring(os.time() * 1000) });
	local function add(contact, subscription, name)
		local p = profile(contact);
		reply:tag("item", {
			jid = contact; subscription = subscription; rosternick = name or "";
			vcardnick = p.nickname or ""; civetno = jid.node(contact) or ""; jobStatus = "";
			stickie = tostring(pins[contact] or 0); notice = "0"; hike = "0"; hasPtt = "0";
			updateTime = ""; isdeleted = "0"; fn = p.fn or ""; head = ""; sex = p.sex or "";
			isactive = "1"; sip_num = ""; sip_ip = ""; sip_port = "";
		}):up();
	end
	-- "to" means a friend request waiting for this user, so a one-way "to" is sent as "none"
	local pending = roster[false] and roster[false].pending or {};
	for contact, item in pairs(roster) do
		if contact and (item.subscription == "both" or not pending[contact]) then
			add(contact, item.subscription == "to" and "none" or item.subscription, item.name);
		end
	end
	for contact in pairs(pending) do
		if not roster[contact] or roster[contact].subscription ~= "both" then add(contact, "to"); end
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-set/self/" .. NS_ROSTER .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local pins = stickies:get(origin.username) or {};
	for item in stanza.tags[1]:childtags("item") do
		local contact = jid.prep(item.attr.jid or "");
		local value = tonumber(item.attr.stickie);
		if not contact or not value then
			origin.send(st.error_reply(stanza, "modify", "bad-request"));
			return true;
		end
		pins[contact] = value ~= 0 and value or nil;
	end
	stickies:set(origin.username, pins);
	origin.send(st.reply(stanza));
	return true;
end);

-- Rooms

local function member_item(room, member, affiliation, occupant)
	local p = profile(member);
	return {
		jid = member; affiliation = affiliation;
		role = occupant and occupant.role or room:get_default_role(affiliation) or "none";
		nick = occupant and jid.resource(occupant.nick) or room:get_affiliation_data(member, "f914_nick") or p.nickname or "";
		fn = p.fn or ""; head = ""; jobStatus = "";
	};
end

local function is_member(room, bare)
	local affiliation = room:get_affiliation(bare);
	return affiliation == "owner" or affiliation == "admin" or affiliation == "member";
end

-- Group announcements set through the business API stand-in (chat/setMucInfo), which writes them
-- to this file in the data folder: { [room JID] = { description, userJid } }. One set by someone
-- who is no longer a member does not count.
local announcements_file = prosody.paths.data .. "/f914_announcements.json";
local function announcement(room)
	local f = io.open(announcements_file);
	if not f then return nil; end
	local all = json.decode(f:read("*a")) or {};
	f:close();
	local entry = all[room.jid];
	return entry and is_member(room, entry.userJid or "") and entry.description or nil;
end

module:hook("iq-get/host/" .. NS_MUCINFO .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local room_jid = jid.prep(text(query, "roomJid") or "");
	local requester = jid.bare(stanza.attr.from);
	local room = room_jid and muc_room(room_jid);
	if not room then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	if not is_member(room, requester) then
		origin.send(st.error_reply(stanza, "auth", "not-authorized"));
		return true;
	end
	local _, subject = room:get_subject();
	local reply = st.reply(stanza):tag("query", { xmlns = NS_MUCINFO })
		:text_tag("roomJid", room.jid)
		:text_tag("subject", subject or room:get_name() or "")
		:text_tag("description", announcement(room) or room:get_description() or "")
		:text_tag("maxusers", tostring(room._data.f914_maxusers or 0))
		:text_tag("stickie", tostring(room:get_affiliation_data(requester, "f914_stickie") or 0))
		:text_tag("notice", tostring(room:get_affiliation_data(requester, "f914_notice") or 0))
		:text_tag("shownick", tostring(room:get_affiliation_data(requester, "f914_shownick") or 0))
		:text_tag("hike", tostring(room:get_affiliation_data(requester, "f914_hike") or 0))
		:text_tag("needAuth", tostring(room._data.f914_needauth or 0));
	local occupants = {};
	for _, occupant in room:each_occupant() do occupants[occupant.bare_jid] = occupant; end
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" then
			reply:tag("item", member_item(room, member, affiliation, occupants[member])):up();
		end
	end
	origin.send(reply);
	return true;
end);

local archive_message;

local function nick_of(room, member)
	return room:get_affiliation_data(member, "f914_nick") or profile(member).nickname or jid.node(member);
end

local function member_count(room)
	local count = 0;
	for _, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" then count = count + 1; end
	end
	return count;
end

-- Sends the stanza to every online session of the user (bare JID), each addressed to it.
local function send_to_sessions(bare, stanza)
	local user = prosody.bare_sessions[bare];
	for _, session in pairs(user and user.sessions or {}) do
		local copy = st.clone(stanza);
		copy.attr.to = session.full_jid;
		session.send(copy);
	end
end

-- Keeps a group message in the member's history and sends it to their online sessions (also
-- for mod_f914_recall's read notices).
function keep_and_send(member, stanza, room_jid)
	archive_message(jid.node(member), stanza, room_jid);
	send_to_sessions(member, stanza);
end

-- Group events reach members as a notify message from the room (content TYPE notify, ACTION,
-- ROOM, DESCRIPTION, DOMAIN = the affected user's JID for leave/kick, MEMBERS), kept in each
-- member's history and sent to their online sessions. targets: { jid, nick } of the people
-- concerned; also: former members to tell as well.
local function notify(room, action, actor_nick, description, targets, domain, also)
	local members = st.stanza("MEMBERS");
	for _, t in ipairs(targets) do
		members:tag("item", { jid = t.jid, nickname = t.nick, username = jid.node(t.jid) }):up();
	end
	local _, subject = room:get_subject();
	local content = st.stanza("content")
		:text_tag("TYPE", "notify"):text_tag("ACTION", action):text_tag("MSGID", id.medium())
		:text_tag("ROOM", domain and room.jid .. "/" .. jid.node(domain) or room.jid)
		:text_tag("DESCRIPTION", description):text_tag("DOMAIN", domain or "")
		:text_tag("SUBJECT", subject or ""):text_tag("NICKNAME", actor_nick)
		:add_child(members);
	local msg = st.message({ from = room.jid, type = "groupchat", id = id.medium() })
		:text_tag("body", tostring(content));
	local recipients = {};
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" then recipients[member] = true; end
	end
	for _, member in ipairs(also or {}) do recipients[member] = true; end
	for member in pairs(recipients) do
		if jid.host(member) == host then
			local copy = st.clone(msg);
			copy.attr.to = member;
			keep_and_send(member, copy, room.jid);
		end
	end
end

-- A room JID of the MUC component, or a bare room number on it.
local function room_jid_of(value)
	local node, domain, resource = jid.prepped_split(value or "");
	if domain and not node then node, domain = domain, muc_host; end
	if not node or domain ~= muc_host or resource then return nil; end
	return node .. "@" .. domain;
end

local function refuse(origin, stanza, type, condition)
	origin.send(st.error_reply(stanza, type, condition));
	return true;
end

module:hook("iq-get/host/" .. NS_CREATEMUC .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local requester = jid.bare(stanza.attr.from);
	local room_jid = room_jid_of(text(query, "room"));
	if not room_jid then return refuse(origin, stanza, "modify", "bad-request"); end
	local room, muc_module = muc_room(room_jid);
	if not muc_module then return refuse(origin, stanza, "cancel", "service-unavailable"); end
	local nickname = text(query, "muc_nickname") or "";
	local invite = query:get_child("invite");
	local invitees = {};
	for item in (invite and invite:childtags("item") or function() end) do
		local invitee = jid.prep(item.attr.jid or "");
		if invitee and not (room and room:get_affiliation(jid.bare(invitee))) and jid.bare(invitee) ~= requester then
			invitees[#invitees + 1] = { jid = jid.bare(invitee), nick = item.attr.nick or "" };
		end
	end
	local maxusers = tonumber(text(query, "maxusers") or "");
	if room then
		if not is_member(room, requester) then return refuse(origin, stanza, "auth", "forbidden"); end
		local limit = room._data.f914_maxusers;
		if limit and member_count(room) + #invitees > limit then return refuse(origin, stanza, "cancel", "not-allowed"); end
	else
		room = muc_module.create_room(room_jid);
		room:set_persistent(true);
		room:set_members_only(true);
		room:set_allow_member_invites(true);
		room:set_whois("anyone");
		room:set_changesubject(true);
		room:set_affiliation(true, requester, "owner", nil, nickname ~= "" and { f914_nick = nickname } or nil);
		-- Until renamed a new group is called NewGroup(<member count>), which the client takes as a default title.
		room:set_name("NewGroup(" .. (#invitees + 1) .. ")");
		if maxusers and maxusers > 0 then room._data.f914_maxusers = math.max(maxusers, #invitees + 1); end
	end
	local added, names = {}, {};
	for _, invitee in ipairs(invitees) do
		room:set_affiliation(true, invitee.jid, "member", nil, invitee.nick ~= "" and { f914_nick = invitee.nick } or nil);
		names[#names + 1] = nick_of(room, invitee.jid);
		added[#added + 1] = { jid = invitee.jid, nick = names[#names] };
	end
	room:save(true);
	if #added > 0 then
		notify(room, "muc_addParticipant", nick_of(room, requester), nick_of(room, requester) .. " invited "
			.. table.concat(names, ", ") .. " to the chatroom", added);
	end
	origin.send(st.reply(stanza):tag("query", { xmlns = NS_CREATEMUC }):text_tag("room", room.jid));
	return true;
end);

local function owner_or_admin(room, bare)
	local affiliation = room:get_affiliation(bare);
	return affiliation == "owner" or affiliation == "admin";
end

-- jabber:iq:kickmucresigned: <roomJid> (room node or JID), <userJid>, <kick><item jid/></kick>
module:hook("iq-get/host/" .. NS_KICK .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local requester = jid.bare(stanza.attr.from);
	local kick = query:get_child("kick");
	local item = kick and kick:get_child("item");
	local target = item and jid.prep(jid.bare(item.attr.jid or ""));
	local room_jid = room_jid_of(text(query, "roomJid"));
	local room = room_jid and muc_room(room_jid);
	if not (room and target) then return refuse(origin, stanza, "cancel", "item-not-found"); end
	if not owner_or_admin(room, requester) or room:get_affiliation(target) == "owner" then
		return refuse(origin, stanza, "auth", "forbidden");
	end
	local actor, kicked = nick_of(room, requester), { jid = target, nick = nick_of(room, target) };
	room:set_affiliation(true, target, "none");
	room:save(true);
	notify(room, "muc_kickParticipant", actor, actor .. " removed " .. kicked.nick .. " from the chatroom",
		{ kicked }, target, { target });
	origin.send(st.reply(stanza));
	return true;
end);

-- jabber:iq:setmaxusers: <maxusers>, <roomJid>, <userJid>
module:hook("iq-get/host/" .. NS_MAXUSERS .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local requester = jid.bare(stanza.attr.from);
	local maxusers = tonumber(text(query, "maxusers") or "");
	local room_jid = room_jid_of(text(query, "roomJid"));
	local room = room_jid and muc_room(room_jid);
	if not room then return refuse(origin, stanza, "cancel", "item-not-found"); end
	if not owner_or_admin(room, requester) then return refuse(origin, stanza, "auth", "forbidden"); end
	if not maxusers or maxusers < member_count(room) then return refuse(origin, stanza, "modify", "not-acceptable"); end
	room._data.f914_maxusers = maxusers;
	room:save(true);
	notify(room, "muc_setmaxusers", nick_of(room, requester), "Chatroom member limit changed to " .. maxusers, {});
	origin.send(st.reply(stanza));
	return true;
end);

-- A leave presence (unavailable, <x xmlns=muc><operation>leaveRoom</operation></x>) ends the
-- membership; members and the leaver get muc_leaveRoom.
module:hook("pre-presence/full", function(event)
	local stanza = event.stanza;
	local x = stanza.attr.type == "unavailable" and stanza:get_child("x", "http://jabber.org/protocol/muc");
	if not (x and x:get_child_text("operation") == "leaveRoom") or jid.host(stanza.attr.to) ~= muc_host then return; end
	local leaver = jid.bare(event.origin.full_jid);
	local room = muc_room(jid.bare(stanza.attr.to));
	if not (room and is_member(room, leaver)) then return; end
	local nick = nick_of(room, leaver);
	room:set_affiliation(true, leaver, "none");
	room:save(true);
	notify(room, "muc_leaveRoom", nick, nick .. " left the chatroom", { { jid = leaver, nick = nick } }, leaver, { leaver });
end, 10);

-- Message history for the offline fetch_day / fetch_msg requests

function archive_message(username, stanza, with)
	local when = os.time();
	local copy = st.clone(stanza);
	copy.attr.id = copy.attr.id or id.medium();
	-- The client takes the delay's "from" as the sender of a one-to-one message.
	copy:tag("delay", { xmlns = "urn:xmpp:delay", from = copy.attr.from or host, stamp = datetime.datetime(when) }):up();
	local ok, err = history:append(username, copy.attr.id, copy, when, with);
	if not ok then module:log("warn", "History not kept for %s: %s", username, err); end
end

local function keep_chat(owner, stanza, peer)
	local t = stanza.attr.type or "normal";
	if (t == "chat" or t == "normal") and stanza:get_child("body") and owner then
		archive_message(owner, stanza, jid.bare(peer));
	end
end

-- Sender's copy
local function outgoing(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type == "c2s" and jid.host(stanza.attr.to) ~= muc_host then
		local copy = st.clone(stanza);
		copy.attr.from = copy.attr.from or origin.full_jid;
		copy.attr.to = copy.attr.to or jid.bare(origin.full_jid);
		keep_chat(origin.username, copy, copy.attr.to);
	end
end
module:hook("pre-message/bare", outgoing, 10);
module:hook("pre-message/full", outgoing, 10);

-- Recipient's copy
local function incoming(event)
	local stanza = event.stanza;
	local node = jid.node(stanza.attr.to);
	if node and jid.host(stanza.attr.from) ~= muc_host and user_exists(node, host) then
		keep_chat(node, stanza, stanza.attr.from);
	end
end
module:hook("message/bare", incoming, 10);
module:hook("message/full", incoming, 10);

-- Group messages go into the history of every local member of the room.
local function attach_muc(muc)
	module:context(muc):hook("muc-broadcast-message", function(event)
		local room, stanza = event.room, event.stanza;
		if not stanza:get_child("body") then return; end
		for member, affiliation in room:each_affiliation() do
			if affiliation ~= "outcast" and jid.host(member) == host then
				local copy = st.clone(stanza);
				copy.attr.to = member;
				archive_message(jid.node(member), copy, room.jid);
			end
		end
	end, 10);
end
if prosody.hosts[muc_host] then attach_muc(muc_host); end
module:hook_global("host-activated", function(activated)
	if activated == muc_host then attach_muc(muc_host); end
end);

module:hook("iq-get/self/" .. NS_OFFLINE .. ":offline", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local by_day, by_id = query:get_child("fetch_day"), query:get_child("fetch_msg");
	local reply = st.reply(stanza):tag("offline", { xmlns = NS_OFFLINE });
	if by_day then
		local days = {};
		-- timestamp (ms): only messages from then on; history times are whole seconds
		for item in by_day:childtags("item") do
			days[item.attr.node or ""] = math.floor((tonumber(item.attr.timestamp) or 0) / 1000);
		end
		for key, _, when, with in history:find(origin.username) or function() end do
			local since = days[os.date("%Y-%m-%d", when)];
			if since and when >= since then
				reply:tag("item", { node = key, jid = with, date = datetime.datetime(when), action = "view" }):up();
			end
		end
	elseif by_id then
		local ids = {};
		for item in by_id:childtags("item") do ids[#ids + 1] = item.attr.node; end
		for key, msg, when, with in history:find(origin.username, { ids = ids }) or function() end do
			reply:tag("item", { node = key, jid = with, date = datetime.datetime(when), action = "view" })
				:text(serialize(msg)):up();
		end
	else
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	origin.send(reply);
	return true;
end);

-- <item action='remove' node='ID'/> items (OfflineMessageManager.deleteMessages) drop those
-- messages from the history.
module:hook("iq-set/self/" .. NS_OFFLINE .. ":offline", function(event)
	local origin, stanza = event.origin, event.stanza;
	local nodes = {};
	for item in stanza.tags[1]:childtags("item") do
		if item.attr.action ~= "remove" or not item.attr.node then return refuse(origin, stanza, "modify", "bad-request"); end
		nodes[#nodes + 1] = item.attr.node;
	end
	for _, node in ipairs(nodes) do
		local ok, err = history:delete(origin.username, { key = node });
		if not ok then
			module:log("warn", "History entry %s of %s not removed: %s", node, origin.username, err);
			return refuse(origin, stanza, "wait", "internal-server-error");
		end
	end
	origin.send(st.reply(stanza));
	return true;
end);

-- jabber:iq:devicebind

module:hook("iq-get/self/" .. NS_DEVICE .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local fields = {};
	for child in stanza.tags[1]:childtags() do fields[child.name] = child:get_text(); end
	local bound = devices:get(origin.username) or {};
	if fields.operation == "unbind" then
		bound[fields.deviceId or ""] = nil;
	elseif fields.deviceId and fields.deviceId ~= "" then
		fields.time = os.time();
		bound[fields.deviceId] = fields;
	else
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	devices:set(origin.username, bound);
	origin.send(st.reply(stanza):tag("query", { xmlns = NS_DEVICE }):text_tag("result", "true"));
	return true;
end);

-- With f914_seed_contacts, the accounts of the accounts file start as mutual contacts (once per
-- account, so contacts removed later stay removed), but for those marked "contacts": false.
local function befriend(user, contact)
	local roster = rostermanager.load_roster(user, host);
	local bare = contact .. "@" .. host;
	if roster and (roster[bare] or {}).subscription ~= "both" then
		roster[bare] = { subscription = "both", name = profile(bare).nickname, groups = {} };
		roster[false].pending[bare] = nil;
		rostermanager.save_roster(user, host, roster, bare);
	end
end
local function seed_contacts()
	for a in pairs(accounts) do
		local user = jid.node(a);
		if user_exists(user, host) and not seeded:get(user) and accounts[a].contacts ~= false then
			for b in pairs(accounts) do
				if b ~= a and user_exists(jid.node(b), host) and accounts[b].contacts ~= false then
					befriend(user, jid.node(b));
					befriend(jid.node(b), user);
				end
			end
			seeded:set(user, { time = os.time() });
		end
	end
end
if module:get_option_boolean("f914_seed_contacts", false) then
	module:hook_global("server-started", seed_contacts);
end

-- Friends, as the business API stand-in (PUT account/operateAccount) posts them to /f914_iq/roster
-- on the loopback HTTP port: {user, action, jid}. "add" asks the contact: the request waits in
-- their roster (a "to" item of jabber:iq:civetroster) and reaches them as a subscribe presence;
-- an "add" of someone whose request waits accepts it: both become contacts (roster pushes) and
-- the requester gets a subscribed presence. "refuse" drops a waiting request (the requester gets
-- unsubscribed); "delete" removes both roster items (remove pushes; the contact gets unavailable).
local function operate(event)
	local req = json.decode(event.request.body or "") or {};
	local user, contact = jid.prep(req.user or ""), jid.prep(req.jid or "");
	if not (user and contact) or user == contact or jid.host(user) ~= host or jid.host(contact) ~= host
		or not user_exists(jid.node(contact), host) then return 400; end
	local roster = rostermanager.load_roster(jid.node(user), host);
	local asked, friends = roster[false].pending[contact], (roster[contact] or {}).subscription == "both";
	local notice;
	if req.action == "add" and (asked or friends) then
		befriend(jid.node(user), jid.node(contact));
		befriend(jid.node(contact), jid.node(user));
		notice = "subscribed";
	elseif req.action == "add" then
		rostermanager.set_contact_pending_in(jid.node(contact), host, user);
		notice = "subscribe";
	elseif req.action == "refuse" and asked then
		roster[false].pending[contact] = nil;
		rostermanager.save_roster(jid.node(user), host, roster, contact);
		notice = "unsubscribed";
	elseif req.action == "delete" and friends then
		local theirs = rostermanager.load_roster(jid.node(contact), host);
		roster[contact], theirs[user] = nil, nil;
		rostermanager.save_roster(jid.node(user), host, roster, contact);
		rostermanager.save_roster(jid.node(contact), host, theirs, user);
		notice = "unavailable";
	else
		return 404;
	end
	if notice == "subscribed" or notice == "unavailable" then
		rostermanager.roster_push(jid.node(user), host, contact);
		rostermanager.roster_push(jid.node(contact), host, user);
	end
	send_to_sessions(contact, st.presence({ from = user, type = notice }));
	return 200;
end

module:depends("http");
module:provides("http", { route = { ["POST /roster"] = operate } });
