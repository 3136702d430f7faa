-- Stand-in chat server: Debian's prosody, configured as manager/ConnectionConfig expects
-- (plain TCP, no TLS) for the "in" environment (XMPP domain in.example on port 5222).
-- stubs/run-standins.sh starts it with F914_XMPP_DATA pointing at a scratch folder.
local data = os.getenv("F914_XMPP_DATA") or "/tmp/f914-xmpp"

run_as_root = true
pidfile = data .. "/prosody.pid"
data_path = data
certificates = data .. "/certs" -- no TLS; an empty folder keeps the certificate manager quiet
plugin_paths = { os.getenv("F914_XMPP_PLUGINS") or "stubs/xmpp" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

modules_enabled = {
    "roster"; "saslauth"; "disco"; "ping"; "private"; "vcard_legacy"; "posix";
    "f914_iq";
    "f914_recall";
}
modules_disabled = { "s2s"; "tls" }

-- HTTP on the loopback only, for the business API stand-in (mod_f914_recall)
http_ports = { 5280 }
https_ports = {}
http_interfaces = { "127.0.0.1" }
http_default_host = "in.example"

log = { info = data .. "/prosody.log"; error = data .. "/prosody.err" }

-- mod_f914_iq: profile fields and initial mutual contacts from the stand-in accounts file
f914_accounts_file = os.getenv("F914_ACCOUNTS")
f914_seed_contacts = true

VirtualHost "in.example"

Component "conference.in.example" "muc"
    muc_room_locking = false
    restrict_room_creation = false
    muc_room_default_persistent = true
    muc_room_default_public_jids = true
