package com.cydato.agent.stream.triggers;

/**
 * What the engine should do with a given window after a trigger evaluates.
 */
public enum TriggerResult {
    /** No window action; keep the state. */
    CONTINUE,

    /** Emit the window result but keep the state open (for early or late fires). */
    FIRE,

    /** Emit the result AND purge all state for this (key, window). End-of-life for the window. */
    FIRE_AND_PURGE
}
