/*
 * Checks an engine that reapplies one operator to an event until the operator reports convergence
 * or an iteration cap is hit, recording progress in a state store. It also checks that the engine
 * runs as one stage of a stream pipeline. A graph validator is checked as well: it finds cycles
 * among operators linked through topics and flags each cycle that contains a node not marked
 * iterative.
 */
package com.cydato.agent.stream.iterative;

import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.agent.stream.state.InMemoryStateBackend;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class IterativeReasoningEngineTest {

    static StreamEvent ev(String id, int value) {
        return StreamEvent.builder().id(id).payload(String.valueOf(value).getBytes(StandardCharsets.UTF_8)).build();
    }

    static int value(StreamEvent e) {
        return Integer.parseInt(new String(e.payloadDirect(), StandardCharsets.UTF_8));
    }

    /** Halves the value each iteration; converged once it stops changing. */
    static final IterativeOperator HALVE = new IterativeOperator() {
        @Override public StreamEvent apply(StreamEvent in) { return ev(in.getId(), value(in) / 2); }
        @Override public boolean isConverged(StreamEvent previous, StreamEvent current) {
            return value(previous) == value(current);
        }
        // Returns 0 regardless; the tests read iteration counts from the Result and the store
        // instead.
        @Override public int getCurrentIteration() { return 0; }
    };

    @Test
    void iteratesToConvergenceOrCapCheckpointsRunsInAPipelineAndCyclesAreValidated() {
        IterativeStateStore store = new IterativeStateStore(new InMemoryStateBackend(), "halve");
        IterativeReasoningEngine engine = new IterativeReasoningEngine(new StreamReasoningEngine(), HALVE,
                new IterationConfig(10, 0.0), store, "halve");

        // The fifth step repeats the fourth's 0, so convergence is seen after 5 iterations, and
        // both the result and the store must report 5.
        IterativeReasoningEngine.Result r = engine.process(ev("e1", 8)); // 4, 2, 1, 0, 0
        assertEquals(IterativeReasoningEngine.Termination.CONVERGED, r.termination());
        assertEquals(5, r.iterations());
        assertEquals(5, store.latestIteration("e1"));
        assertTrue(store.getMeta("e1").converged());

        IterativeReasoningEngine capped = new IterativeReasoningEngine(new StreamReasoningEngine(), HALVE,
                new IterationConfig(2, 0.0), store, "halve");
        // A cap of 2 stops the same input after two halvings, while the values are still changing,
        // so the run ends as MAX_ITERATIONS.
        assertEquals(IterativeReasoningEngine.Termination.MAX_ITERATIONS, capped.process(ev("e2", 8)).termination());

        // Run through a one-stage pipeline, the event must leave with the converged value 0.
        List<StreamEvent> out = StreamOperators.StreamPipeline.of(engine.asPipelineOperator()).execute(ev("e3", 8));
        assertEquals(0, value(out.get(0)));

        // a and b feed each other through t1 and t2, and c and d feed each other through t3 and
        // t4; only the second cycle holds a non-iterative node, d, so it alone is illegal and
        // lists its nodes as c then d.
        OperatorGraphValidator.Report report = OperatorGraphValidator.validate(List.of(
                new OperatorGraphValidator.Node("a", Set.of("t1"), Set.of("t2"), true),
                new OperatorGraphValidator.Node("b", Set.of("t2"), Set.of("t1"), true),
                new OperatorGraphValidator.Node("d", Set.of("t3"), Set.of("t4"), false),
                new OperatorGraphValidator.Node("c", Set.of("t4"), Set.of("t3"), true)));
        assertEquals(2, report.cycles().size());
        assertEquals(List.of(List.of("c", "d")), report.illegalCycles().stream().map(OperatorGraphValidator.Cycle::nodes).toList());
        // One node that reads and writes the same topic forms a self-loop, which counts as a
        // cycle.
        assertThrows(OperatorGraphValidator.NonIterativeCycleException.class,
                () -> OperatorGraphValidator.validateOrThrow(List.of(new OperatorGraphValidator.Node("x", Set.of("t"), Set.of("t"), false))));
        OperatorGraphValidator.Node na = new OperatorGraphValidator.Node("A", Set.of("ba"), Set.of("out"), true);
        OperatorGraphValidator.Node nb = new OperatorGraphValidator.Node("B", Set.of("out", "nb"), Set.of("ba"), true);
        OperatorGraphValidator.Node nn = new OperatorGraphValidator.Node("N", Set.of("out"), Set.of("nb"), false);
        // Besides the all-iterative A–B cycle, N lies on a longer cycle with A and B, and N is not
        // iterative; both listing orders must throw, so detection cannot depend on the order in
        // which nodes are visited.
        for (List<OperatorGraphValidator.Node> order : List.of(List.of(na, nb, nn), List.of(na, nn, nb))) {
            assertThrows(OperatorGraphValidator.NonIterativeCycleException.class, () -> OperatorGraphValidator.validateOrThrow(order));
        }
    }
}
