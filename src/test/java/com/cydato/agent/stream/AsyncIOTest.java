/*
 * Exercises the async I/O operator, which passes each event to an asynchronous function and
 * returns the outcome from process once it is known. One test checks ordered enrichment with a
 * capacity of 4, where results complete on another thread. The other checks that thrown errors and
 * timeouts become error events under EMIT_ERROR, and that PASS_THROUGH returns the input event on
 * timeout. After each call no request may remain in flight.
 */
package com.cydato.agent.stream;

import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class AsyncIOTest {

    private static StreamEvent ev(String type) {
        return StreamEvent.builder().topic("orders").key("k-" + type).type(type).build();
    }

    @Test
    void enrichesEachEventInOrder() {
        // The result is completed on a different thread, so process has to wait for it. Each
        // output keeps the input key and gets a +geo suffix on its type.
        try (AsyncIO.AsyncIOOperator op = AsyncIO.orderedWait((event, result) ->
                CompletableFuture.runAsync(() -> result.complete(StreamEvent.builder()
                        .topic(event.getTopic()).key(event.getKey()).type(event.getType() + "+geo").build())),
                Duration.ofSeconds(5), 4)) {
            for (String type : List.of("a", "b", "c")) {
                List<StreamEvent> out = op.process(ev(type));
                assertEquals(1, out.size());
                assertEquals(type + "+geo", out.getFirst().getType());
                assertEquals("k-" + type, out.getFirst().getKey());
            }
            assertEquals(0, op.inFlightCount());
        }
    }

    @Test
    void failuresAndTimeoutsFollowTimeoutBehavior() {
        // ok completes with the event twice, bad throws before completing, and any other type
        // leaves the result open until the 200 ms timeout.
        AsyncIO.AsyncFunction fn = (event, result) -> {
            if (event.getType().equals("bad")) throw new IllegalStateException("lookup down");
            if (event.getType().equals("ok")) result.complete(List.of(event, event));
            // "slow" never completes
        };
        try (AsyncIO.AsyncIOOperator op = AsyncIO.create(fn, AsyncIO.OutputMode.UNORDERED, 2,
                Duration.ofMillis(200), AsyncIO.TimeoutBehavior.EMIT_ERROR)) {
            assertEquals(2, op.process(ev("ok")).size());
            // A thrown error becomes one event on the input topic with -errors appended, typed
            // async_error, with the exception message in its payload.
            StreamEvent error = op.process(ev("bad")).getFirst();
            assertEquals("orders-errors", error.getTopic());
            assertEquals("async_error", error.getType());
            assertTrue(new String(error.payloadDirect(), StandardCharsets.UTF_8).contains("lookup down"));
            StreamEvent timeout = op.process(ev("slow")).getFirst();
            assertEquals("async_timeout_error", timeout.getType());
            assertEquals("k-slow", timeout.getKey());
            assertEquals(0, op.inFlightCount());
        }
        // Capacity 1 and a function that never completes: after the 100 ms timeout, PASS_THROUGH
        // hands back the timed-out input event itself.
        try (AsyncIO.AsyncIOOperator op = AsyncIO.create((e, r) -> { }, AsyncIO.OutputMode.ORDERED, 1,
                Duration.ofMillis(100), AsyncIO.TimeoutBehavior.PASS_THROUGH)) {
            assertEquals("slow", op.process(ev("slow")).getFirst().getType());
        }
    }
}
