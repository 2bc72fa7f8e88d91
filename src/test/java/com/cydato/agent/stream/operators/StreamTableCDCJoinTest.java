/*
 * Checks a stream-table join whose table is built from change-data-capture records of one source
 * table and kept in a tiered state backend. Events are enriched by a key read from a payload field
 * or, when that field is missing, from the event key. The table must come back from the backend
 * after it is reopened. Feed pushes records to its subscribers on the calling thread, so each emit
 * is fully applied before it returns.
 */
package com.cydato.agent.stream.operators;

import com.cydato.agent.stream.cdc.CdcStreamRecord;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.state.TieredStateBackend;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class StreamTableCDCJoinTest {

    @TempDir
    Path dir;

    /** In-process CDC feed: hands each record to its subscribers. */
    private static final class Feed implements CdcStreamSource {
        /**
         * Copy-on-write, so a subscribe that happens while emit iterates does not break the
         * iteration.
         */
        final List<Consumer<CdcStreamRecord>> subscribers = new CopyOnWriteArrayList<>();
        /**
         * Counted after every subscriber has taken the record.
         */
        long delivered;

        @Override public void subscribe(Consumer<CdcStreamRecord> s) { subscribers.add(s); }
        @Override public boolean isRunning() { return true; }
        @Override public long deliveredCount() { return delivered; }
        @Override public void close() { }

        void emit(CdcStreamRecord r) {
            subscribers.forEach(s -> s.accept(r));
            delivered++;
        }
    }

    /**
     * Every joined event must keep the input offset 5; the helper returns the first output's
     * payload as text.
     */
    private static String join(StreamTableCDCJoin j, String key, String payload) {
        StreamEvent e = StreamEvent.builder().id("e").topic("orders").key(key).payload(payload.getBytes()).offset(5).build();
        StreamEvent out = j.process(e).get(0);
        assertEquals(5, out.getOffset());
        return new String(out.payloadDirect());
    }

    @Test
    void cdcFeedBuildsTheTableEventsJoinAndTheTableIsRestoredAfterReopen() {
        Feed feed = new Feed();
        TieredStateBackend backend = new TieredStateBackend("cdc", dir);
        StreamTableCDCJoin join = new StreamTableCDCJoin("users-join", "users", "userId", feed, backend);
        join.start();
        // A second start on the same join is an IllegalStateException.
        assertThrows(IllegalStateException.class, join::start);

        // Of the seven records, the one for table other is ignored, so six are absorbed; 42 ends
        // deleted, 7 ends updated to Bobby, 9 keeps its null email column, and eu/7 tests a key
        // with a slash.
        feed.emit(CdcStreamRecord.insert("users", "42", Map.of("name", "Ann")));
        feed.emit(CdcStreamRecord.insert("users", "7", Map.of("name", "Bob")));
        feed.emit(CdcStreamRecord.insert("other", "8", Map.of("name", "X")));
        feed.emit(CdcStreamRecord.update("users", "7", Map.of("name", "Bob"), Map.of("name", "Bobby")));
        feed.emit(CdcStreamRecord.delete("users", "42", Map.of("name", "Ann")));
        Map<String, Object> nullColumn = new HashMap<>(Map.of("name", "Cy"));
        nullColumn.put("email", null);
        feed.emit(CdcStreamRecord.insert("users", "9", nullColumn));
        feed.emit(CdcStreamRecord.insert("users", "eu/7", Map.of("name", "Eve")));

        // The payload field userId holds the number 7, which must match the row stored under key
        // 7; the row's columns are added with a _table_ prefix.
        assertEquals("{\"userId\":7,\"amt\":3,\"_table_name\":\"Bobby\"}", join(join, "x", "{\"userId\":7,\"amt\":3}"));
        // The payload has no userId, so the event key 42 is used; 42 was deleted, so the payload
        // is unchanged, yet the attempt still counts toward joinsAttempted.
        assertEquals("{\"amt\":1}", join(join, "42", "{\"amt\":1}"));
        // A non-JSON payload is wrapped under _original, and a null column is written as JSON null
        // rather than dropped.
        assertEquals("{\"_original\":\"raw\",\"_table_name\":\"Cy\",\"_table_email\":null}", join(join, "9", "raw"));
        assertEquals(6, join.recordsAbsorbed());
        assertEquals(3, join.joinsAttempted());
        assertEquals(2, join.joinsMatched());
        assertEquals(nullColumn, join.lookup("9"));
        join.close();
        backend.close();

        TieredStateBackend reopened = new TieredStateBackend("cdc", dir);
        // A fresh feed emits nothing, so the three rows seen after start come only from the
        // reopened backend, including eu/7 and the null column.
        StreamTableCDCJoin restored = new StreamTableCDCJoin("users-join", "users", "userId", new Feed(), reopened);
        restored.start();
        assertEquals(3, restored.tableSize());
        assertEquals(Map.of("name", "Bobby"), restored.lookup("7"));
        assertEquals(Map.of("name", "Eve"), restored.lookup("eu/7"));
        assertEquals(nullColumn, restored.lookup("9"));
        assertNull(restored.lookup("42"));
        restored.close();
        reopened.close();
    }
}
