#!/bin/bash
# Stand-in for the host's script that removes a deleted adapter's log folder: exits 1 when removed,
# 0 when it could not be removed, 255 when there was none.
dir=$(dirname "$0")/../Logs/Connections/$1
[ -n "$1" ] && [ -d "$dir" ] || exit 255
rm -rf "$dir" && exit 1
exit 0
