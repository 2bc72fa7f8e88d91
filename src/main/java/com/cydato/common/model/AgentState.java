package com.cydato.common.model;

/**
 * States of an agent's processing cycle:
 * IDLE → EVENT_RECEIVED → CONTEXT_LOADING → REASONING → TOOL_CALLS → DECISION → ACTION → IDLE,
 * plus PAUSED and ERROR.
 */
public enum AgentState {
    IDLE,
    EVENT_RECEIVED,
    CONTEXT_LOADING,
    REASONING,
    TOOL_CALLS,
    DECISION,
    ACTION,
    PAUSED,
    ERROR
}
