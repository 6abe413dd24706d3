#!/bin/bash
# Stand-in for the host's script that configures an adapter's link pair in the switch
# (amo_config.sh <link> <subApp> <profile> <name> [calllog]): there is no switch, so it records the
# request in config/amo_config.log.
echo "$(date '+%F %T') $*" >> "$(dirname "$0")/../config/amo_config.log"
