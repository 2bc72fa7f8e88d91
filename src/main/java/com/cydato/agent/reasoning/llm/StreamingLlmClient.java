package com.cydato.agent.reasoning.llm;

import java.util.function.Consumer;

/**
 * Extended LLM client capable of streaming responses chunk-by-chunk.
 */
public interface StreamingLlmClient extends LlmClient {

    /**
     * Sends a chat completion request with streaming enabled.
     * Calls the consumer with each chunk of text as it arrives.
     * Returns the full accumulated response when complete.
     */
    LlmResponse chatCompletionStream(LlmRequest request, Consumer<StreamChunk> chunkConsumer);

    /**
     * A single chunk in a streaming response.
     */
    record StreamChunk(
            String text,
            String eventType,
            boolean finished
    ) {
        public static StreamChunk text(String text) {
            // Text chunks are never marked finished.
            return new StreamChunk(text, "content_block_delta", false);
        }

        public static StreamChunk end() {
            // The only factory that sets finished. It carries empty text, so consumers should not
            // treat it as content.
            return new StreamChunk("", "message_stop", true);
        }
    }
}
