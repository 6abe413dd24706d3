#!/bin/bash
# Stand-in for the host's script that removes the BLF log files.
rm -f /opt/blf/Log/blf_log*
