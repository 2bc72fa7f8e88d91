package com.cydato.common.model;

import java.time.Duration;

/**
 * Outcome of one tool execution.
 *
 * @param success       whether the tool ran without error
 * @param data          the tool's output (a Map or a JSON string), may be null
 * @param errorMessage  the error when {@code success} is false, else null
 * @param executionTime how long the call took
 */
public record ToolResult(boolean success, Object data, String errorMessage, Duration executionTime) {
}
