/*
 * Picks an LLM provider for the current machine and returns it, with GPU facts, as a GpuInfo.
 * detect first scans CLOUD_ENV_VARS in array order and returns on the first non-blank key without
 * probing anything. Otherwise it runs nvidia-smi to fill in the GPU name and memory, then probes
 * SGLang, vLLM and Ollama on localhost in that order. It returns the first that answers 200, or
 * falls back to echo. recommendModel is separate and maps a provider plus GPU memory in MB to a
 * model name.
 */
package com.cydato.agent.reasoning.llm.provider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto-detects the best available LLM provider based on the environment.
 *
 * Priority order:
 *   1. Anthropic API key in env → anthropic
 *   2. OpenAI API key in env   → openai
 *   3. SGLang server running   → sglang
 *   4. vLLM server running     → vllm
 *   5. Ollama server running   → ollama
 *   6. Fallback                → echo
 */
public final class GpuDetector {

    private static final Logger log = LoggerFactory.getLogger(GpuDetector.class);

    // Provider env-var mapping — checked in this order
    private static final String[][] CLOUD_ENV_VARS = {
            {"ANTHROPIC_API_KEY", "anthropic"},
            {"OPENAI_API_KEY",    "openai"},
    };

    private GpuDetector() {}

    /**
     * Result of GPU detection.
     */
    public record GpuInfo(
            boolean gpuAvailable,
            String gpuName,
            int gpuMemoryMb,
            String recommendedProvider,
            String recommendedBaseUrl,
            String apiKey
    ) {
        /** Constructor without apiKey; the key defaults to an empty string. */
        public GpuInfo(boolean gpuAvailable, String gpuName, int gpuMemoryMb,
                        String recommendedProvider, String recommendedBaseUrl) {
            // Used for the local-server and echo results, which carry no key.
            this(gpuAvailable, gpuName, gpuMemoryMb, recommendedProvider, recommendedBaseUrl, "");
        }

        /** True when no AI provider was found and the echo fallback was chosen. */
        public boolean isMockFallback() {
            return "echo".equalsIgnoreCase(recommendedProvider);
        }
    }

    /**
     * Detect the best available LLM provider.
     */
    public static GpuInfo detect() {
        return detect(System::getenv);
    }

    /**
     * Detect with injectable env lookup.
     */
    static GpuInfo detect(Function<String, String> envLookup) {
        // These defaults survive when nvidia-smi is absent or reports failure, and the
        // local-server and echo results carry whatever these hold.
        boolean hasGpu = false;
        String gpuName = "none";
        int gpuMemoryMb = 0;

        // ── 1. Cloud API keys ───────────────────────────────────────────────
        for (String[] mapping : CLOUD_ENV_VARS) {
            String envVar   = mapping[0];
            String provider = mapping[1];
            String value    = envLookup.apply(envVar);
            // Null and whitespace-only values are skipped, so an empty variable falls through to
            // the next entry; with both keys set, anthropic wins because it comes first.
            if (value != null && !value.isBlank()) {
                log.info("{} detected in environment — using {} provider", envVar, provider);
                // Returns before the GPU query runs, so a cloud result reports no GPU, name "none"
                // and 0 MB; the key is trimmed of surrounding whitespace.
                return new GpuInfo(false, "none", 0, provider, "", value.trim());
            }
        }

        // ── 2. Try nvidia-smi to detect GPU ─────────────────────────────────
        try {
            // If nvidia-smi is not installed, start throws and the catch below leaves the
            // defaults. Stderr is merged into stdout so error text reaches the checks below.
            Process proc = new ProcessBuilder("nvidia-smi",
                    "--query-gpu=name,memory.total", "--format=csv,noheader,nounits")
                    .redirectErrorStream(true)
                    .start();

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()))) {
                // Only the first line is read, so with several GPUs only the first one listed is
                // reported.
                String line = reader.readLine();
                if (line != null && !line.contains("not found") && !line.contains("FAILED")) {
                    // With noheader and nounits a line looks like "NAME, 8192": splitting on the
                    // comma and trimming gives the name and 8192 as MB.
                    String[] parts = line.split(",");
                    gpuName    = parts[0].trim();
                    gpuMemoryMb = Integer.parseInt(parts[1].trim());
                    hasGpu     = true;
                    log.info("GPU detected: {} ({}MB VRAM)", gpuName, gpuMemoryMb);
                }
            }
            proc.waitFor();
        } catch (Exception e) {
            log.debug("nvidia-smi not available: {}", e.getMessage());
        }

        // ── 3. Check SGLang server ───────────────────────────────────────────
        if (SglangProvider.isAvailable(null)) {
            log.info("SGLang server detected — using SGLang provider (GPU: {})", hasGpu);
            // Passing null to isAvailable makes it probe its own default URL, the same URL
            // returned here; the vLLM check below works the same way.
            return new GpuInfo(hasGpu, gpuName, gpuMemoryMb,
                    "sglang", "http://localhost:8001/v1/chat/completions");
        }

        // ── 4. Check vLLM server ─────────────────────────────────────────────
        if (VllmProvider.isAvailable(null)) {
            log.info("vLLM server detected — using vLLM provider (GPU: {})", hasGpu);
            return new GpuInfo(hasGpu, gpuName, gpuMemoryMb,
                    "vllm", "http://localhost:8000/v1/chat/completions");
        }

        // ── 5. Check Ollama ──────────────────────────────────────────────────
        if (isOllamaRunning()) {
            log.info("Ollama detected — using Ollama provider (GPU: {})", hasGpu);
            // The result holds the server root, not a chat path, because OllamaProvider appends
            // /api/chat itself.
            return new GpuInfo(hasGpu, gpuName, gpuMemoryMb,
                    "ollama", "http://localhost:11434");
        }

        // ── 6. Echo fallback ─────────────────────────────────────────────────
        return new GpuInfo(hasGpu, gpuName, gpuMemoryMb,
                "echo", "");
    }

    /**
     * Recommend a model based on the detected GPU and chosen provider.
     */
    public static String recommendModel(int gpuMemoryMb, String provider) {
        // Cloud providers get a fixed model regardless of memory. The memory thresholds are
        // inclusive, and any other provider, echo included, gets the HuggingFace-style names
        // below.
        if ("openai".equals(provider)) {
            return "gpt-4o-mini";
        }
        if ("anthropic".equals(provider)) {
            return "claude-haiku-4-5";
        }
        if ("ollama".equals(provider)) {
            // For example, 12000 MB fails 16000 but meets 8000, giving "qwen2.5:7b"; 0 MB, as when
            // no GPU was found, gives "tinyllama".
            if (gpuMemoryMb >= 16000)  return "llama3:8b";
            if (gpuMemoryMb >= 8000)   return "qwen2.5:7b";
            if (gpuMemoryMb >= 4000)   return "qwen2.5:3b";
            return "tinyllama";
        }
        // HuggingFace-style names for SGLang / vLLM
        if (gpuMemoryMb >= 48000) return "Qwen/Qwen2.5-32B-Instruct";
        // For example, 30000 MB is below 48000 but at least 24000, giving the 14B model.
        if (gpuMemoryMb >= 24000) return "Qwen/Qwen2.5-14B-Instruct";
        if (gpuMemoryMb >= 16000) return "Qwen/Qwen2.5-7B-Instruct";
        if (gpuMemoryMb >= 8000)  return "Qwen/Qwen2.5-3B-Instruct";
        return "Qwen/Qwen2.5-1.5B-Instruct";
    }

    /**
     * Only HTTP 200 from /api/tags counts as running; refused connections, timeouts and other
     * errors return false. Connect and request are each capped at two seconds.
     */
    private static boolean isOllamaRunning() {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(2))
                    .build();
            var req = HttpRequest.newBuilder()
                    .uri(URI.create("http://localhost:11434/api/tags"))
                    .timeout(Duration.ofSeconds(2))
                    .GET()
                    .build();
            var resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
