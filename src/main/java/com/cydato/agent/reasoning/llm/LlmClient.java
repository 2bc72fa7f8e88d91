package com.cydato.agent.reasoning.llm;

import java.util.List;
import java.util.Map;

/**
 * Provider-agnostic LLM client interface for tool-calling conversations.
 *
 * <p>Supports a message list and tool specifications.
 * Implementations must handle authentication, serialization,
 * and response parsing for each provider.
 *
 */
public interface LlmClient {

    // ── Request types ─────────────────────────────────────────────────────

    /**
     * A chat completion request with optional tool specifications.
     *
     * @param model    the model identifier (e.g., "gpt-4o")
     * @param messages the conversation history
     * @param tools    available tool specifications (may be empty)
     * @param temperature sampling temperature
     * @param maxTokens   maximum output tokens
     */
    record LlmRequest(
            String model,
            List<Message> messages,
            List<ToolSpec> tools,
            double temperature,
            int maxTokens
    ) {
        /**
         * A single message in the conversation.
         *
         * @param role    "user", "assistant", or "system"
         * @param content the text content
         */
        public record Message(String role, String content) {}

        /**
         * A tool specification for the LLM to call.
         *
         * @param name        the tool name
         * @param description what the tool does
         * @param inputSchema JSON Schema of the input parameters
         */
        public record ToolSpec(String name, String description, Map<String, Object> inputSchema) {}
    }

    // ── Response types ─────────────────────────────────────────────────────

    /**
     * The LLM's response.
     *
     * @param content    the text content (may be empty if tool calls only)
     * @param toolCalls  any tool invocation requests
     * @param stopReason why the generation stopped (e.g., "end_turn", "tool_use")
     * @param usage      token usage statistics
     */
    record LlmResponse(
            String content,
            List<ToolCallResponse> toolCalls,
            String stopReason,
            Usage usage
    ) {
        /**
         * A tool call request from the LLM.
         *
         * @param id        unique identifier for this call
         * @param name      tool being called
         * @param arguments parsed JSON arguments
         */
        public record ToolCallResponse(String id, String name, Map<String, Object> arguments) {}

        /**
         * Token usage statistics.
         *
         * @param inputTokens  tokens consumed by input
         * @param outputTokens tokens generated in output
         */
        public record Usage(int inputTokens, int outputTokens) {}
    }

    // ── Exceptions ─────────────────────────────────────────────────────────

    /**
     * Error calling the LLM API. Includes HTTP status when available.
     */
    class LlmException extends RuntimeException {
        /**
         * The HTTP status of the failed response, or -1 when the failure produced no status.
         */
        private final int statusCode;

        /**
         * Use this when the server answered. Callers can compare the status with a retryable set
         * such as LlmResilienceConfig.retryableStatusCodes.
         */
        public LlmException(String message, int statusCode) {
            super(message);
            this.statusCode = statusCode;
        }

        /**
         * For failures that have no HTTP status, such as I/O errors or a failed provider
         * constructor. The status is fixed at -1, which is not in the retryable set of DEFAULT or
         * LOCAL.
         */
        public LlmException(String message, Throwable cause) {
            super(message, cause);
            this.statusCode = -1;
        }

        /**
         * -1 means no HTTP status was available.
         */
        public int getStatusCode() { return statusCode; }
    }

    /**
     * Sends a chat completion request.
     *
     * @param request the request
     * @return the response
     * @throws LlmException if the call fails
     */
    LlmResponse chatCompletion(LlmRequest request);
}
