package com.cydato.agent.reasoning.llm.provider;

import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import com.cydato.stubs.llm.LlmServerStandIn;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(60)
class GpuDetectorTest {

    @Test
    void findsTheServerOnItsProbePortAndFallsBackWithoutOne() throws Exception {
        GpuDetector.GpuInfo info;
        // 8001 is the port GpuDetector probes for SGLang.
        try (LlmServerStandIn server = LlmServerStandIn.start(8001)) {
            info = GpuDetector.detect(name -> null);
            assertEquals("sglang", info.recommendedProvider());

            // The recommended base URL is used exactly as returned, with no path added.
            LlmClient.LlmResponse r = new HttpLlmClient(info.recommendedProvider(), null, info.recommendedBaseUrl(), null)
                    .chatCompletion(new LlmClient.LlmRequest("qwen", List.of(new LlmClient.LlmRequest.Message("user", "hi there")),
                            List.of(), 0.0, 32));
            assertTrue(r.content().contains("hi there"));
        }
        // Nothing found means the mock fallback, checked only when no server listens on a probe port.
        if (List.of(8000, 8001, 11434).stream().noneMatch(GpuDetectorTest::listening)) {
            assertTrue(GpuDetector.detect(name -> null).isMockFallback());
        }
    }

    /**
     * A successful connect means something is listening. An IOException such as a refused
     * connection means the port is free.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
