-- Group rooms as the app (MultiUserChatClient) uses them: each member joins with its own user id as room
-- password and then submits an empty configuration form. So a room keeps no password, and every member
-- without an affiliation becomes an owner (else the form is refused and the app drops the room).
module:hook("muc-room-pre-create", function(event)
	event.room._data.password = nil;
end, -100);

module:hook("muc-occupant-pre-join", function(event)
	local room, occupant = event.room, event.occupant;
	if room:get_affiliation(occupant.bare_jid) == nil then
		room:set_affiliation(true, occupant.bare_jid, "owner");
		occupant.role = "moderator";
	end
end, 100);
