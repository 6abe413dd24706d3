#!/bin/bash
# Stand-in for the host's trace lock script. It keeps each adapter's trace lock in
# config/trace_locks/<adapter> (0 dynamic, 1 permanent, 2 stopped, 3 waiting) and prints what its
# callers parse: get: the lock, or 4 without a lock file; check: 1 when the four traces allowed are
# taken, else 0; getApps: the applications holding a trace, none, as no application connects to the
# stand-in drivers; set <adapter> p|off|d force and clear <adapter> force: 0 when done.
dir=$(dirname "$0")/../config/trace_locks
mkdir -p "$dir"
lock="$dir/$2"
traces() { grep -lxE '[01]' "$dir"/* 2>/dev/null | grep -vxF "$lock" | wc -l; }
case "$1" in
  get) if [ -f "$lock" ]; then cat "$lock"; else echo 4; fi ;;
  check) if [ "$(traces)" -ge 4 ]; then echo 1; else echo 0; fi ;;
  getApps) echo 0 ;;
  set)
    case "$3" in
      p) echo 1 > "$lock" ;;
      off) echo 2 > "$lock" ;;
      d) if [ "$(traces)" -ge 4 ]; then echo 3 > "$lock"; else echo 0 > "$lock"; fi ;;
      *) echo 1; exit 1 ;;
    esac
    echo 0 ;;
  clear) rm -f "$lock"; echo 0 ;;
  *) echo 1; exit 1 ;;
esac
