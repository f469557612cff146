#!/bin/sh
# Stand-in for the MileRen grid's node launcher (the maker's host program, not to be had here):
# runs the lookup-service stand-in of this machine (MACHINE_IP) as "manager" or as "agent" of
# LOOKUPLOCATORS.
exec java "$(dirname "$0")/../lib/LookupService.java" "$1" "$MACHINE_IP" "$LOOKUPLOCATORS"
