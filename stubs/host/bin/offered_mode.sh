#!/bin/bash
# Stand-in for the host's script that reads and sets the offered mode of a PBX link pair
# (offered_mode.sh <link> <subApp> get | set ON|OFF): there is no switch, so the mode is kept in
# config/offered_mode/<link>_<subApp>; get prints ON or OFF.
dir=$(dirname "$0")/../config/offered_mode
mkdir -p "$dir"
case "$3" in
  get) cat "$dir/$1_$2" 2> /dev/null || echo OFF ;;
  set) [ "$4" = ON ] || [ "$4" = OFF ] || exit 1; echo "$4" > "$dir/$1_$2" ;;
  *) exit 1 ;;
esac
