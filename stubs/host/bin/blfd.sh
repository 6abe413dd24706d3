#!/bin/bash
# Stand-in for the BLF daemon script: "status" exits 0 while server_enabled is 1 in /opt/blf/blf_config.
[ "$1" = status ] && grep -qE '^server_enabled *= *1 *$' /opt/blf/blf_config
