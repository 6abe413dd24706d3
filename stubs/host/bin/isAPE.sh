#!/bin/bash
# Stand-in for the host's platform check: exits 1 on an APE platform; this host is none.
exit 0
