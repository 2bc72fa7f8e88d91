package com.cydato.agent.stream.iterative;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Operator-graph cycle validator.
 *
 * <p>Detects directed cycles in a topology of streaming operators and
 * classifies each cycle as <em>iterative</em> (every participating
 * node is flagged as iterative) or <em>illegal</em> (at least one
 * participant is not).
 *
 * <p>An edge U→V exists when U writes a topic that V reads. Cycles are
 * found with a non-recursive DFS that records the path segment closed
 * by each back edge. A back edge misses a cycle through a node already
 * finished, so every non-iterative node that can still reach itself then
 * adds its shortest loop, and the verdict does not depend on node order.
 */
public final class OperatorGraphValidator {

    /**
     * Static entry points only; the class is never instantiated.
     */
    private OperatorGraphValidator() { }

    /** Lightweight node descriptor used by the validator. */
    public record Node(
            String id,
            Set<String> inputs,
            Set<String> outputs,
            boolean iterative) {
        public Node {
            Objects.requireNonNull(id, "id");
            // Blank ids are rejected because ids are the map keys for edges and the sort keys for
            // canonical cycle order.
            if (id.isBlank()) throw new IllegalArgumentException("Node id must be non-blank");
            // A null topic set means "no topics". Set.copyOf snapshots the caller's set, so later
            // changes to it cannot alter the edges, and it rejects null topic names.
            inputs  = inputs  == null ? Set.of() : Set.copyOf(inputs);
            outputs = outputs == null ? Set.of() : Set.copyOf(outputs);
        }
    }

    /** Single cycle in the topology plus a verdict. */
    public record Cycle(
            List<String> nodes,        // canonical (lexicographically smallest first)
            boolean allIterative) {
        public Cycle {
            // Copied, so a Cycle cannot change after it is built.
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
        }
    }

    /** Outcome of a full validator run. */
    public record Report(List<Cycle> cycles) {
        public Report {
            cycles = cycles == null ? List.of() : List.copyOf(cycles);
        }

        /** @return cycles containing at least one non-iterative node. */
        public List<Cycle> illegalCycles() {
            List<Cycle> out = new ArrayList<>();
            // A new list is built on every call, so callers may modify the result.
            for (Cycle c : cycles) if (!c.allIterative()) out.add(c);
            return out;
        }

        /** @return true if every cycle in the topology is iterative-only. */
        public boolean isLegal() {
            // Also true when the topology has no cycles at all.
            return illegalCycles().isEmpty();
        }
    }

    /**
     * Thrown by {@link #validateOrThrow(Collection)} when the
     * topology contains a non-iterative cycle. The message lists the
     * offending cycles.
     */
    public static final class NonIterativeCycleException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final List<Cycle> illegalCycles;

        NonIterativeCycleException(List<Cycle> illegalCycles, String message) {
            super(message);
            this.illegalCycles = List.copyOf(illegalCycles);
        }

        public List<Cycle> illegalCycles() { return illegalCycles; }
    }

    /**
     * Validate the topology and return a report. Does not throw on
     * cycles; use {@link #validateOrThrow(Collection)} for that.
     */
    public static Report validate(Collection<Node> nodes) {
        // Duplicate ids are rejected before any edge is built, so nothing is returned for such
        // input.
        Objects.requireNonNull(nodes, "nodes");
        // 1) Index nodes by id, build adjacency
        Map<String, Node> byId = new LinkedHashMap<>();
        for (Node n : nodes) {
            if (byId.put(n.id(), n) != null) {
                throw new IllegalArgumentException("Duplicate operator id: " + n.id());
            }
        }

        // 2) Build the "subscribers" map: topic → operators that read it.
        //    An edge U→V exists if U writes a topic that V reads.
        Map<String, Set<String>> topicConsumers = new HashMap<>();
        for (Node n : byId.values()) {
            for (String t : n.inputs()) {
                // Consumers keep first-seen order, so successor order, and with it which back
                // edges the DFS meets first, follows the order of the input collection. The
                // verdict does not: findAllCycles adds the loops the DFS misses.
                topicConsumers.computeIfAbsent(t, k -> new LinkedHashSet<>()).add(n.id());
            }
        }
        Map<String, List<String>> adjacency = new LinkedHashMap<>();
        for (Node n : byId.values()) {
            // A node that reaches the same consumer through two topics gets a single edge. A node
            // that reads a topic it also writes gets an edge to itself.
            LinkedHashSet<String> succ = new LinkedHashSet<>();
            for (String out : n.outputs()) {
                Set<String> consumers = topicConsumers.get(out);
                // A topic with no readers adds no edge.
                if (consumers != null) succ.addAll(consumers);
            }
            adjacency.put(n.id(), new ArrayList<>(succ));
        }

        // 3) Find cycles via iterative DFS.
        List<Cycle> cycles = findAllCycles(byId, adjacency);
        return new Report(cycles);
    }

    /**
     * Run validation and throw {@link NonIterativeCycleException} if
     * any illegal cycle is present. Returns the report on success
     * (so callers can still log iterative-cycle observations).
     */
    public static Report validateOrThrow(Collection<Node> nodes) {
        Report r = validate(nodes);
        List<Cycle> illegal = r.illegalCycles();
        if (!illegal.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Operator graph contains ").append(illegal.size())
              .append(" non-iterative cycle")
              .append(illegal.size() == 1 ? "" : "s")
              .append(". Each cycle must be wrapped in an IterativeOperator")
              .append(" (declare engine: iterative on every participating node):");
            for (Cycle c : illegal) {
                // The first node is repeated at the end to show the loop closing, e.g. "A → B → C
                // → A".
                sb.append("\n  - ").append(String.join(" → ", c.nodes()))
                  .append(" → ").append(c.nodes().get(0));
            }
            throw new NonIterativeCycleException(illegal, sb.toString());
        }
        return r;
    }

    // ---------------------------------------------------------------- internals

    /**
     * Runs a DFS from every still-unvisited node and collects the
     * cycles closed by back edges, then adds the shortest loop of each
     * non-iterative node that reaches itself but is in no cycle found.
     * Non-recursive so a deep graph cannot overflow the stack.
     */
    private static List<Cycle> findAllCycles(
            Map<String, Node> byId,
            Map<String, List<String>> adjacency) {

        Map<String, Colour> colour = new HashMap<>();
        for (String id : byId.keySet()) colour.put(id, Colour.WHITE);

        List<Cycle> cycles = new ArrayList<>();
        Set<String> dedup = new HashSet<>();

        for (String start : byId.keySet()) {
            // A node reached from an earlier start is already BLACK, so each node is entered only
            // once over the whole run.
            if (colour.get(start) != Colour.WHITE) continue;
            iterativeDfs(start, byId, adjacency, colour, cycles, dedup);
        }
        Set<String> covered = new HashSet<>();
        for (Cycle c : cycles) covered.addAll(c.nodes());
        for (Node n : byId.values()) {
            if (n.iterative() || covered.contains(n.id())) continue;
            List<String> loop = shortestLoop(n.id(), adjacency);
            if (loop.isEmpty()) continue;
            Cycle cyc = canonicalise(loop, byId);
            if (dedup.add(cyc.nodes().toString())) cycles.add(cyc);
            covered.addAll(loop);
        }
        return cycles;
    }

    /** Breadth-first search for the shortest loop [id, ..., last]; empty if id cannot reach itself. */
    private static List<String> shortestLoop(String id, Map<String, List<String>> adjacency) {
        Map<String, String> parent = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>(List.of(id));
        while (!queue.isEmpty()) {
            String u = queue.poll();
            for (String v : adjacency.getOrDefault(u, List.of())) {
                if (v.equals(id)) {
                    List<String> loop = new ArrayList<>();
                    for (String x = u; x != null; x = parent.get(x)) loop.add(x);
                    Collections.reverse(loop);
                    return loop;
                }
                if (parent.putIfAbsent(v, u) == null) queue.add(v);
            }
        }
        return List.of();
    }

    private enum Colour { WHITE, GREY, BLACK }

    private static void iterativeDfs(
            String start,
            Map<String, Node> byId,
            Map<String, List<String>> adjacency,
            Map<String, Colour> colour,
            List<Cycle> cycles,
            Set<String> dedup) {

        Deque<Frame> stack = new ArrayDeque<>();
        Deque<String> path  = new ArrayDeque<>();
        stack.push(new Frame(start, 0));
        // stack and path are pushed and popped together, so path always holds exactly the GREY
        // nodes, deepest first.
        path.push(start);
        colour.put(start, Colour.GREY);

        while (!stack.isEmpty()) {
            Frame top = stack.peek();
            List<String> successors = adjacency.getOrDefault(top.node, List.of());
            // All edges of this node are tried. It turns BLACK and leaves both stack and path.
            if (top.next >= successors.size()) {
                // done with this node — colour black, pop, and unwind
                colour.put(top.node, Colour.BLACK);
                stack.pop();
                path.pop();
                continue;
            }
            // The frame's cursor is advanced before any descent, so when this frame is back on top
            // it resumes at the next edge.
            String s = successors.get(top.next++);
            // Successor ids come only from byId, so every s already has a colour.
            Colour c = colour.get(s);
            if (c == Colour.WHITE) {
                colour.put(s, Colour.GREY);
                stack.push(new Frame(s, 0));
                path.push(s);
            } else if (c == Colour.GREY) {
                // Found a back edge to s. `path` has the deepest node at
                // its head, so iterate it reversed to produce a contiguous
                // s → ... → top segment. For a self-loop (top == s) the
                // segment is just [s].
                List<String> ordered = new ArrayList<>();
                boolean started = false;
                List<String> snap = new ArrayList<>(path); // deepest first
                Collections.reverse(snap);                 // start..top
                // Copies from s to the deepest node. Example: path A→B→C with back edge C→B gives
                // [B, C].
                for (String n : snap) {
                    if (!started) {
                        if (n.equals(s)) { started = true; ordered.add(n); }
                        continue;
                    }
                    ordered.add(n);
                }
                if (ordered.isEmpty()) ordered.add(s);
                Cycle cyc = canonicalise(ordered, byId);
                // Rotation makes every discovery of the same cycle produce the same list, so the
                // signature records it once.
                String sig = cyc.nodes().toString();
                if (dedup.add(sig)) cycles.add(cyc);
            }
            // BLACK is already fully explored — skip. A cycle through it is missed here; the
            // loop search in findAllCycles reports it when it holds a non-iterative node.
        }
    }

    /**
     * Rotate the cycle so its lexicographically smallest id is first
     * (canonical form) and tag whether every participant is iterative.
     */
    private static Cycle canonicalise(List<String> cycle, Map<String, Node> byId) {
        // Find rotation that puts the lexicographically smallest id first.
        int minIdx = 0;
        // Uses String natural order. On a tie the first occurrence wins. Example: [C, A, B] gives
        // minIdx 1.
        for (int i = 1; i < cycle.size(); i++) {
            if (cycle.get(i).compareTo(cycle.get(minIdx)) < 0) minIdx = i;
        }
        List<String> rotated = new ArrayList<>(cycle.size());
        for (int i = 0; i < cycle.size(); i++) {
            // Modulo wraps the index, so [C, A, B] becomes [A, B, C] and the cyclic order is kept.
            rotated.add(cycle.get((minIdx + i) % cycle.size()));
        }
        boolean allIter = true;
        for (String id : rotated) {
            Node n = byId.get(id);
            // One non-iterative participant makes the whole cycle illegal.
            if (n == null || !n.iterative()) { allIter = false; break; }
        }
        return new Cycle(rotated, allIter);
    }

    /** Iterative-DFS frame: a node + index of the next outgoing edge to explore. */
    private static final class Frame {
        final String node;
        /**
         * Mutable, because the frame's cursor is advanced in place while it sits on the stack.
         */
        int next;
        Frame(String node, int next) { this.node = node; this.next = next; }
    }
}
