package com.cydato.agent.reasoning.llm;

import com.cydato.agent.reasoning.llm.provider.AnthropicProvider;
import com.cydato.agent.reasoning.llm.provider.OllamaProvider;
import com.cydato.agent.reasoning.llm.provider.OpenAiProvider;
import com.cydato.agent.reasoning.llm.provider.SglangProvider;
import com.cydato.agent.reasoning.llm.provider.VllmProvider;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of available LLM providers with built-in and runtime-registered factories.
 *
 * <p>Built-in providers (Anthropic, OpenAI, Ollama, vLLM, SGLang) are pre-registered
 * in the static initializer. Discovered providers from the classpath (via
 * {@link ServiceLoader}) are auto-registered on class load.
 *
 * <h3>Runtime registration</h3>
 * <p>Additional providers can be registered beyond what is on the classpath:
 * <pre>
 * LlmProviderRegistry.register("my-provider", (apiKey, baseUrl) -> new MyProvider(apiKey, baseUrl));
 * </pre>
 *
 */
public final class LlmProviderRegistry {

    private static final Logger log = LoggerFactory.getLogger(LlmProviderRegistry.class);

    /**
     * Concurrent map, because register may run at any time while create and isRegistered read.
     */
    private static final Map<String, LlmProvider.LlmProviderFactory> FACTORIES = new ConcurrentHashMap<>();

    static {
        // Built-ins are registered before SPI discovery, so they take precedence. Discovery skips
        // any name that is already present.
        register("anthropic", AnthropicProvider::new);
        register("openai", OpenAiProvider::new);
        register("ollama", OllamaProvider::new);
        register("vllm", VllmProvider::new);
        register("sglang", SglangProvider::new);

        // Discover and register providers from the classpath via SPI
        discoverProviders();
    }

    private LlmProviderRegistry() {}

    // ── SPI auto-discovery ────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    static void discoverProviders() {
        // Iterating creates each provider through its no-arg constructor. A provider that cannot
        // be loaded throws ServiceConfigurationError, which is not caught here and fails class
        // initialization.
        ServiceLoader<LlmProvider> loader = ServiceLoader.load(LlmProvider.class);
        for (LlmProvider provider : loader) {
            // Lowercased with Locale.ROOT, as register and create do, so lookups do not depend on
            // the default locale.
            String name = provider.name().toLowerCase(Locale.ROOT);
            // Among SPI providers with the same name, the first one found wins.
            if (FACTORIES.containsKey(name)) {
                log.debug("SPI provider '{}' skipped — already registered", name);
                continue;
            }
            // Wrap the discovered provider in a factory that creates a new instance
            // with the caller-supplied apiKey/baseUrl via its (String, String) constructor.
            LlmProvider.LlmProviderFactory factory = resolveFactory(provider);
            FACTORIES.put(name, factory);
            log.info("Auto-discovered LLM provider via SPI: {}", name);
        }
    }

    private static LlmProvider.LlmProviderFactory resolveFactory(LlmProvider spiInstance) {
        Class<? extends LlmProvider> clazz = spiInstance.getClass();
        try {
            // Try to find a (String, String) constructor — the standard signature
            Constructor<? extends LlmProvider> ctor = clazz.getConstructor(String.class, String.class);
            return (apiKey, baseUrl) -> {
                try {
                    // Every create call builds a new instance. A constructor failure is wrapped as
                    // LlmException with status -1.
                    return ctor.newInstance(apiKey, baseUrl);
                } catch (Exception e) {
                    throw new LlmClient.LlmException(
                            "Failed to instantiate SPI provider " + clazz.getName() + ": " + e.getMessage(), e);
                }
            };
        } catch (NoSuchMethodException e) {
            // No accessible (String, String) constructor — fall back to singleton:
            // return the SPI-discovered instance regardless of apiKey/baseUrl.
            log.debug("SPI provider {} has no (String,String) constructor — using singleton wrapper",
                    clazz.getName());
            // Every caller gets this same instance and their key and URL are ignored, so it is
            // shared by all clients created under this name.
            return (apiKey, baseUrl) -> spiInstance;
        }
    }

    // ── Registration ──────────────────────────────────────────────────────────

    /**
     * Registers a provider factory under the given name.
     *
     * @param name    provider key (case-insensitive)
     * @param factory the factory to create provider instances
     * @throws NullPointerException if name or factory is null
     */
    public static void register(String name, LlmProvider.LlmProviderFactory factory) {
        Objects.requireNonNull(name, "provider name");
        Objects.requireNonNull(factory, "provider factory");
        String key = name.toLowerCase(Locale.ROOT);
        // Replaces any existing factory, including a built-in or an SPI one, for all later create
        // calls.
        FACTORIES.put(key, factory);
        log.debug("Registered LLM provider: {}", key);
    }

    /**
     * Creates a provider instance from the registered factory.
     *
     * @param name    provider key (case-insensitive)
     * @param apiKey  API key (nullable)
     * @param baseUrl base URL override (nullable = use provider default)
     * @return a provider instance
     * @throws LlmClient.LlmException if the provider is not registered
     */
    public static LlmProvider create(String name, String apiKey, String baseUrl) {
        // A null name throws NullPointerException here, not LlmException.
        String key = name.toLowerCase(Locale.ROOT);
        LlmProvider.LlmProviderFactory factory = FACTORIES.get(key);
        if (factory == null) {
            throw new LlmClient.LlmException(
                    "Unknown LLM provider: '" + name + "'. " +
                    "Registered providers: " + registeredProviders(), -1);
        }
        // No caching: each call asks the factory for a provider.
        return factory.create(apiKey, baseUrl);
    }

    /**
     * Returns true if the given provider name is registered.
     */
    public static boolean isRegistered(String name) {
        // A null name throws NullPointerException.
        return FACTORIES.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the set of registered provider names.
     */
    public static Set<String> registeredProviders() {
        // A live read-only view: later registrations appear in it, and its iteration order is not
        // defined.
        return Collections.unmodifiableSet(FACTORIES.keySet());
    }
}
