#!/bin/bash
# Stand-in for the host's CSTA status script: exits 0 while the stand-in CBStarter runs, else 1.
pgrep -f standin.CBStarter > /dev/null
