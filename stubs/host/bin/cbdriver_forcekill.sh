#!/bin/bash
# Stand-in for the host's script that kills an unresponsive adapter driver: exits 0 when one was killed.
pkill -KILL -f -- "cbdriver4000 .*pbx=$1 adminport="
