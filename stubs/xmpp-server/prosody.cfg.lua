-- Stand-in for the app maker's XMPP server: Debian's prosody does all standard XMPP, and
-- mod_company (beside this file) answers for the maker's own server plug-ins. Started by
-- start.sh, which sets XMPP_SERVER_DIR (this folder) and XMPP_RUN_DIR (data and log).
local here = ENV_XMPP_SERVER_DIR
local run = ENV_XMPP_RUN_DIR

plugin_paths = { here }
data_path = run .. "/data"
log = { debug = run .. "/prosody.log" }
run_as_root = true
admins = { "admin@localhost" }

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "announce", "company" }
modules_disabled = { "s2s" }
ssl = { key = run .. "/localhost.key", certificate = run .. "/localhost.crt" } -- made by start.sh

c2s_ports = { 5221 }
c2s_interfaces = { "127.0.0.1" }
http_ports = { 9099 }
http_interfaces = { "127.0.0.1" }
https_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

company_directory = here .. "/directory.json"

VirtualHost "localhost"

-- The same server reached by its address, offering no TLS
VirtualHost "127.0.0.1"
	modules_disabled = { "tls" }

Component "broadcast.localhost" "company"
