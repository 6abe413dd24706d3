#!/bin/bash
# Stand-in for the host's script that makes the BLF log files readable.
chmod -R a+rX /opt/blf/Log
