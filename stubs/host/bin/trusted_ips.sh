#!/bin/bash
# Stand-in for the host's script that applies the trusted addresses: writes the addresses of the
# "redirect" trusted_hosts component of the configuration database to config/trusted_ips.
home=$(dirname "$0")/..
sqlite3 "$home/data/core.db" "select e.value from tbl_config_entry e join tbl_component c using (id_component)
  join tbl_component_type t using (id_component_type) where t.name = 'trusted_hosts' and c.name = 'redirect'" > "$home/config/trusted_ips"
