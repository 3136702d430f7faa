-- Stand-in for the product chat server's own IQs, as a prosody module on the VirtualHost:
-- jabber:iq:civetroster (contacts from the standard roster), jabber:iq:getmucinfo and
-- jabber:iq:createmuc (rooms of the MUC component), the offline fetch_day / fetch_msg history
-- requests (from a per-user message archive this module keeps) and jabber:iq:devicebind.
-- Profile fields (fn, nickname, sex) come from the accounts file the HTTP stand-in serves.
local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";
local datetime = require "util.datetime";
local id = require "util.id";
local rostermanager = require "core.rostermanager";

local host = module.host;
local muc_host = module:get_option_string("f914_muc_host", "conference." .. host);
local history = module:open_store("f914_history", "archive");
local stickies = module:open_store("f914_stickie", "map");
local devices = module:open_store("f914_device");
local seeded = module:open_store("f914_seeded");

local NS_ROSTER = "jabber:iq:civetroster";
local NS_MUCINFO = "jabber:iq:getmucinfo";
local NS_CREATEMUC = "jabber:iq:createmuc";
local NS_OFFLINE = "http://jabber.org/protocol/offline";
local NS_DEVICE = "jabber:iq:devicebind";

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

-- Serialises a stanza escaping only what XML requires, so the client's own unescaping of the
-- stored text (it turns &lt; &gt; back into markup) meets no &apos; or &quot; in message bodies.
local function serialize(t)
	local function esc_text(s) return (s:gsub("&", "&amp;"):gsub("<", "&lt;"):gsub(">", "&gt;")); end
	local function esc_attr(s) return (esc_text(s):gsub("\"", "&quot;")); end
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
	for contact, item in pairs(roster) do
		-- "to" means a friend request waiting for this user, so a one-way "to" is sent as "none"
		if contact then add(contact, item.subscription == "to" and "none" or item.subscription, item.name); end
	end
	local pending = roster[false] and roster[false].pending or {};
	for contact in pairs(pending) do
		if not roster[contact] or roster[contact].subscription ~= "both" then add(contact, "to"); end
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-set/self/" .. NS_ROSTER .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	for item in stanza.tags[1]:childtags("item") do
		local contact = jid.prep(item.attr.jid or "");
		local value = tonumber(item.attr.stickie);
		if not contact or not value then
			origin.send(st.error_reply(stanza, "modify", "bad-request"));
			return true;
		end
		stickies:set(origin.username, contact, value ~= 0 and value or nil);
	end
	origin.send(st.reply(stanza));
	return true;
end);

-- Rooms

local function member_item(room, member, affiliation)
	local occupant_jid = room:get_occupant_jid(member);
	local occupant = occupant_jid and room:get_occupant_by_nick(occupant_jid);
	local role = occupant and occupant.role or room:get_default_role(affiliation) or "none";
	local p = profile(member);
	return {
		jid = member; affiliation = affiliation; role = role;
		nick = room:get_affiliation_data(member, "reserved_nickname") or p.nickname or "";
		fn = p.fn or ""; head = ""; jobStatus = "";
	};
end

local function is_member(room, bare)
	local affiliation = room:get_affiliation(bare);
	return affiliation == "owner" or affiliation == "admin" or affiliation == "member";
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
		:text_tag("description", room:get_description() or "")
		:text_tag("maxusers", tostring(room._data.f914_maxusers or 0))
		:text_tag("stickie", tostring(room:get_affiliation_data(requester, "f914_stickie") or 0))
		:text_tag("notice", tostring(room:get_affiliation_data(requester, "f914_notice") or 0))
		:text_tag("shownick", tostring(room:get_affiliation_data(requester, "f914_shownick") or 0))
		:text_tag("hike", tostring(room:get_affiliation_data(requester, "f914_hike") or 0))
		:text_tag("needAuth", tostring(room._data.f914_needauth or 0));
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" then reply:tag("item", member_item(room, member, affiliation)):up(); end
	end
	origin.send(reply);
	return true;
end);

local archive_message;

-- Tells every member that people were added: a notify message from the room, kept in each
-- member's history and sent to their online sessions.
local function notify_added(room, actor_nick, added)
	local names, members = {}, st.stanza("MEMBERS");
	for _, a in ipairs(added) do
		names[#names + 1] = a.nick ~= "" and a.nick or jid.node(a.jid);
		members:tag("item", { jid = a.jid, nickname = a.nick, username = jid.node(a.jid) }):up();
	end
	local _, subject = room:get_subject();
	local content = st.stanza("content")
		:text_tag("TYPE", "notify")
		:text_tag("ACTION", "muc_addParticipant")
		:text_tag("MSGID", id.medium())
		:text_tag("ROOM", room.jid)
		:text_tag("DESCRIPTION", actor_nick .. " invited " .. table.concat(names, ", ") .. " to the chatroom")
		:text_tag("DOMAIN", host)
		:text_tag("SUBJECT", subject or "")
		:text_tag("NICKNAME", actor_nick)
		:add_child(members);
	local msg = st.message({ from = room.jid, type = "groupchat", id = id.medium() })
		:text_tag("body", serialize(content));
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" and jid.host(member) == host then
			local copy = st.clone(msg);
			copy.attr.to = member;
			archive_message(jid.node(member), copy, room.jid);
			local user = prosody.bare_sessions[member];
			for _, session in pairs(user and user.sessions or {}) do
				copy.attr.to = session.full_jid;
				session.send(copy);
			end
		end
	end
end

module:hook("iq-get/host/" .. NS_CREATEMUC .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local requester = jid.bare(stanza.attr.from);
	local room_jid = jid.prep(text(query, "room") or "");
	if not room_jid or jid.host(room_jid) ~= muc_host or not jid.node(room_jid) or jid.resource(room_jid) then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local room, muc_module = muc_room(room_jid);
	if not muc_module then
		origin.send(st.error_reply(stanza, "cancel", "service-unavailable"));
		return true;
	end
	local nickname = text(query, "muc_nickname") or "";
	local invite = query:get_child("invite");
	local invitees = {};
	for item in (invite and invite:childtags("item") or function() end) do
		local invitee = jid.prep(item.attr.jid or "");
		if invitee then invitees[#invitees + 1] = { jid = jid.bare(invitee), nick = item.attr.nick or "" }; end
	end
	local maxusers = tonumber(text(query, "maxusers") or "");
	if room then
		if not is_member(room, requester) then
			origin.send(st.error_reply(stanza, "auth", "forbidden"));
			return true;
		end
	else
		room = muc_module.create_room(room_jid);
		room:set_persistent(true);
		room:set_members_only(true);
		room:set_allow_member_invites(true);
		room:set_whois("anyone");
		room:set_affiliation(true, requester, "owner", nil, { reserved_nickname = nickname });
	end
	local added = {};
	for _, invitee in ipairs(invitees) do
		if not room:get_affiliation(invitee.jid) then
			room:set_affiliation(true, invitee.jid, "member", nil,
				invitee.nick ~= "" and { reserved_nickname = invitee.nick } or nil);
			added[#added + 1] = invitee;
		end
	end
	local count = 0;
	for _, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" then count = count + 1; end
	end
	if maxusers and maxusers > 0 then room._data.f914_maxusers = math.max(maxusers, count); end
	room:save(true);
	if #added > 0 then
		local actor = nickname ~= "" and nickname or profile(requester).nickname or jid.node(requester);
		notify_added(room, actor, added);
	end
	origin.send(st.reply(stanza):tag("query", { xmlns = NS_CREATEMUC }):text_tag("room", room.jid));
	return true;
end);

-- Message history for the offline fetch_day / fetch_msg requests

function archive_message(username, stanza, with)
	local when = os.time();
	local copy = st.clone(stanza);
	copy.attr.id = copy.attr.id or id.medium();
	copy:tag("delay", { xmlns = "urn:xmpp:delay", from = host, stamp = datetime.datetime(when) }):up();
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
	if node and jid.host(stanza.attr.from) ~= muc_host and prosody.hosts[host].users.user_exists(node, host) then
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
		for item in by_day:childtags("item") do days[item.attr.node or ""] = true; end
		for key, _, when, with in history:find(origin.username) or function() end do
			if days[os.date("%Y-%m-%d", when)] then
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
-- account, so contacts removed later stay removed).
local function seed_contacts()
	for a in pairs(accounts) do
		local user = jid.node(a);
		if prosody.hosts[host].users.user_exists(user, host) and not seeded:get(user) then
			local roster = rostermanager.load_roster(user, host);
			for b in pairs(accounts) do
				if b ~= a and prosody.hosts[host].users.user_exists(jid.node(b), host) and not roster[b] then
					roster[b] = { subscription = "both", name = profile(b).nickname, groups = {} };
					rostermanager.save_roster(user, host, roster, b);
				end
			end
			seeded:set(user, { time = os.time() });
		end
	end
end
if module:get_option_boolean("f914_seed_contacts", false) then
	module:hook_global("server-started", seed_contacts);
end
