-- Stand-in for the app maker's own server plug-ins: the company directory, rooms, the group
-- broadcast component and the presence-status page. Answers from the directory file that
-- company_directory names and from rooms kept in memory.
local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";
local filters = require "util.filters";
local usermanager = require "core.usermanager";
local formdecode = require "util.http".formdecode;

local host = module.host;
local file = assert(io.open(module:get_option_string("company_directory")));
local directory = json.decode(file:read("*a"));
file:close();

local rooms = module:shared("/*/company/rooms"); -- id -> { id, name, owner, members = { loginid = true } }
local details = module:shared("/*/company/details"); -- loginid -> fields set by the user
local next_room = module:shared("/*/company/next_room");

local users = {};
for _, user in ipairs(directory.users) do
	users[user.loginid] = user;
end

-- The child elements named name, whatever their namespace.
local function children(stanza, name)
	local list = {};
	for _, tag in ipairs(stanza.tags) do
		if tag.name == name then list[#list + 1] = tag; end
	end
	return list;
end

local function items(parent, name, list, fields)
	for _, item in ipairs(list) do
		local attr = {};
		for _, field in ipairs(fields) do attr[field] = item[field]; end
		parent:tag(name, attr):up();
	end
	return parent;
end

local function join_members(room)
	local list = {};
	for member in pairs(room.members) do list[#list + 1] = member; end
	table.sort(list);
	return table.concat(list, "|");
end

-- Each handler takes the IQ and the sender's login id, and returns the reply.
local handlers = {};

handlers["com.pelronor.iq.orgdata"] = function (stanza)
	if stanza.attr.dowhat == "getDept" then
		return items(st.reply(stanza):tag("groups", { xmlns = "com.pelronor.iq.orgdata" }),
			"group", directory.departments, { "id", "name", "parentid" });
	elseif stanza.attr.dowhat == "getUser" then
		return items(st.reply(stanza):tag("users", { xmlns = "com.pelronor.iq.orgdata" }),
			"user", directory.users, { "loginid", "name", "deptid" });
	end
	return st.error_reply(stanza, "modify", "bad-request");
end

handlers["com.pelronor.iq.getdetailuserinfo"] = function (stanza)
	local loginid = (children(stanza, "loginId")[1] or { attr = {} }).attr.loginid;
	local user = users[loginid];
	if not user then
		return st.error_reply(stanza, "cancel", "item-not-found");
	end
	local attr = {};
	for k, v in pairs(user) do attr[k] = v; end
	for k, v in pairs(details[loginid] or {}) do attr[k] = v; end
	attr.password, attr.xmlns = nil, "com.pelronor.iq.getdetailuserinfo";
	return st.reply(stanza):tag("userinfo", attr);
end

handlers["com.pelronor.iq.getcustomgroups"] = function (stanza, sender)
	local list = {};
	for _, room in pairs(rooms) do
		if room.members[sender] then
			list[#list + 1] = { id = room.id, name = room.name, owner = room.owner, members = join_members(room) };
		end
	end
	table.sort(list, function (a, b) return tonumber(a.id) < tonumber(b.id); end);
	return items(st.reply(stanza):tag("customgroups", { xmlns = "com.pelronor.iq.getcustomgroups" }),
		"customgroup", list, { "id", "name", "owner", "members" });
end

handlers["com.pelronor.iq.mobileapp"] = function (stanza)
	local fields = {};
	for field in pairs(directory.apps[1] or {}) do fields[#fields + 1] = field; end
	table.sort(fields);
	return items(st.reply(stanza):tag("apps", { xmlns = "com.pelronor.iq.mobileapp" }), "app", directory.apps, fields);
end

handlers["com.pelronor.iq.temproom"] = function (stanza, sender)
	if stanza.attr.type == "set" then
		local fields = {};
		for k, v in pairs((children(stanza, "userinfo")[1] or { attr = {} }).attr) do
			if k ~= "xmlns" then fields[k] = v; end
		end
		if next(fields) == nil then
			return st.error_reply(stanza, "modify", "bad-request", "no fields to store");
		end
		details[sender] = details[sender] or {};
		for k, v in pairs(fields) do details[sender][k] = v; end
		return st.reply(stanza);
	end
	local op, id = stanza.attr.dowhat, stanza.attr.roomId;
	if op == "add" then
		next_room.n = (next_room.n or 0) + 1;
		id = tostring(next_room.n);
		rooms[id] = { id = id, name = stanza.attr.roomName, owner = sender, members = { [sender] = true } };
	elseif op == "del" and rooms[id] then
		rooms[id] = nil;
	else
		return st.error_reply(stanza, "modify", "bad-request");
	end
	return st.reply(stanza):tag("temproom", { xmlns = "com.pelronor.iq.temproom",
		roomid = id, roomname = stanza.attr.roomName, dowhat = op });
end

handlers["com.pelronor.iq.roommember"] = function (stanza)
	local room_jid = children(stanza, "roomJID")[1];
	local room = room_jid and rooms[jid.node(room_jid.attr.roomjid) or ""];
	if not room then
		return st.error_reply(stanza, "cancel", "item-not-found");
	end
	local count = 0;
	for _, user in ipairs(children(stanza, "user")) do
		local member = jid.node(user.attr.jid);
		if member and not room.members[member] then
			room.members[member] = true;
			count = count + 1;
		end
	end
	return st.reply(stanza):tag("AddSuccess", { xmlns = "com.pelronor.iq.roommember",
		roomid = room.id, count = tostring(count) });
end

-- The maker's IQs carry several children, which prosody refuses before any hook sees them,
-- so they are taken here, as they come in.
local function take_company_iq(stanza, session)
	if session.type ~= "c2s" or session.host ~= host or not session.username or stanza.name ~= "iq" then
		return stanza;
	end
	for _, child in ipairs(children(stanza, "query")) do
		local handler = handlers[child.attr.xmlns];
		if handler then
			local reply = handler(stanza, session.username);
			reply.attr.to, reply.attr.from = session.full_jid, host;
			session.send(reply);
			return nil;
		end
	end
	return stanza;
end

local function status_page(event)
	local query = formdecode(event.request.url.query or "") or {};
	local node, user_host = jid.split(query.jid or "");
	if user_host ~= host or not usermanager.user_exists(node or "", host) then
		return ('<presence type="error" from="%s"/>\n'):format(query.jid or "");
	end
	local user = prosody.bare_sessions[node .. "@" .. host];
	for full, session in pairs(user and user.sessions or {}) do
		if session.presence and session.presence.attr.type == nil then
			return ('<presence id="%s" from="%s@%s/%s"/>\n'):format(session.presence.attr.id or "", node, host, full);
		end
	end
	return ('<presence type="unavailable" from="%s@%s"/>\n'):format(node, host);
end

if module:get_host_type() == "component" then
	-- broadcast.DOMAIN: a group message to ID@broadcast.DOMAIN goes, unchanged, to every other
	-- member of room ID.
	module:hook("message/bare", function (event)
		local stanza, room = event.stanza, rooms[jid.node(event.stanza.attr.to) or ""];
		if not room then
			event.origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
			return true;
		end
		local sender = jid.node(stanza.attr.from);
		for member in pairs(room.members) do
			local user = member ~= sender and prosody.bare_sessions[member .. "@" .. module.host:gsub("^broadcast%.", "")];
			for _, session in pairs(user and user.sessions or {}) do
				local copy = st.clone(stanza);
				copy.attr.to = session.full_jid;
				session.send(copy);
			end
		end
		return true;
	end);
	return;
end

-- Everyone sees everyone's presence: all directory users are in each user's roster.
module:hook("roster-load", function (event)
	for loginid in pairs(users) do
		if loginid ~= event.username then
			event.roster[loginid .. "@" .. host] = { subscription = "both", name = users[loginid].name, groups = {}, persist = false };
		end
	end
end);

module:hook_global("server-started", function ()
	for loginid, user in pairs(users) do
		if not usermanager.user_exists(loginid, host) then
			assert(usermanager.create_user(loginid, user.password, host));
		end
	end
end);

module:depends("http");
module:provides("http", { default_path = "/plugins/presence", route = { ["GET /status"] = status_page } });

filters.add_filter_hook(function (session)
	filters.add_filter(session, "stanzas/in", take_company_iq, 100);
end);
