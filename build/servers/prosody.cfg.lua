-- The project's own XMPP server (Debian prosody 0.12). start.sh sets PROSODY_WORKDIR (data, logs, certificate)
-- and PROSODY_MODDIR (this folder's modules/).
local work = ENV_PROSODY_WORKDIR or "target/servers"

run_as_root = true -- mod_posix (auto-loaded) then keeps root; start.sh runs prosody -F (foreground)
pidfile = work .. "/prosody/prosody.pid"
data_path = work .. "/prosody/data"
plugin_paths = { ENV_PROSODY_MODDIR or "build/servers/modules" }
log = { info = work .. "/prosody/prosody.log"; error = work .. "/prosody/prosody.err" }

-- What the app uses: roster, stream management (smacks), pings, in-band registration; offline is auto-loaded.
modules_enabled = { "disco"; "roster"; "saslauth"; "tls"; "register"; "smacks"; "ping" }
modules_disabled = { "s2s"; "s2s_auth_certs" } -- no server-to-server

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }

allow_registration = true
c2s_require_encryption = true
authentication = "internal_plain" -- offers SASL PLAIN and SCRAM-SHA-1 over TLS

certificates = work
ssl = { certificate = work .. "/localhost.crt"; key = work .. "/localhost.key" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	modules_enabled = { "muc_app_rooms" }
	restrict_room_creation = false
	muc_room_locking = false
	muc_room_default_persistent = true
	muc_room_default_public = false
	muc_room_default_history_length = 50
	max_history_messages = 200
