package com.cydato.agent.stream.state;

/**
 * Accepts every remote replication record, ignoring vector clocks and
 * timestamps entirely.
 */
public final class ArrivalOrderResolver implements StateConflictResolver {

    public static final ArrivalOrderResolver INSTANCE = new ArrivalOrderResolver();

    private ArrivalOrderResolver() {
    }

    /**
     * Every record is applied, so for any key whichever replicated write arrives last ends up
     * stored.
     */
    @Override
    public boolean shouldApply(StateReplicationRecord remote) {
        return true;
    }

    @Override
    public String name() {
        return "arrival-order";
    }
}
