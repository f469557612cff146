#!/bin/sh
# Starts the MileRen grid node of this machine in the background, and returns at once.
# Usage: start-esm.sh LOOKUPLOCATORS [agent]
#   without a second argument: a manager node (lookup service and ESM);
#   agent: an agent that joins the lookup service at LOOKUPLOCATORS.
LOOKUPLOCATORS=$1
export LOOKUPLOCATORS
MILEREN_HOME=${MILEREN_HOME:-/opt/mileren}
if [ "$2" = "agent" ]; then
    ROLE=agent
else
    ROLE=manager
fi
nohup "$MILEREN_HOME/bin/gs-agent.sh" $ROLE > "/tmp/mileren-$ROLE-$$.log" 2>&1 < /dev/null &
