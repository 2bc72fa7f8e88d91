package com.cydato.core.engine.ai;

import java.util.Arrays;

/**
 * STAND-IN for the handle of the local Gemma inference engine, which is not part of this library.
 * It runs no model: it records the tokens it is fed and, once fed its BOS token (the cue it gives
 * back after each prompt token), answers with the prompt's tokens in order, then EOS. So a
 * generation echoes the prompt. Only the members {@code GemmaLocalLlmClient} calls exist.
 */
public class GemmaSentinel {

    /**
     * Model constants of the handle.
     *
     * @param vocabSize number of token ids
     * @param bosToken  begin-of-sequence token id
     * @param eosToken  end-of-sequence token id
     */
    public record GemmaConfig(int vocabSize, int bosToken, int eosToken) {}

    private final GemmaConfig config;
    private int[] fed = new int[64];
    /** Tokens fed before BOS (the prompt), or -1 while the prompt is still being fed. */
    private int promptLength = -1;
    private int replayed;

    public GemmaSentinel(GemmaConfig config) {
        this.config = config;
    }

    public GemmaConfig config() {
        return config;
    }

    /** Forgets every token fed, for a fresh generation. */
    public void reset() {
        promptLength = -1;
        replayed = 0;
    }

    /** Takes the token at position {@code pos} and returns the token that follows it. */
    public int nextToken(int token, int pos) {
        if (promptLength < 0) {
            if (token != config.bosToken()) {
                if (pos >= fed.length) fed = Arrays.copyOf(fed, Math.max(pos + 1, fed.length * 2));
                fed[pos] = token;
                return config.bosToken();
            }
            promptLength = pos;
        }
        return replayed < promptLength ? fed[replayed++] : config.eosToken();
    }
}
