/*
 * Persists Raft log entries to one append-only file as length-prefixed JSON records and reads them
 * back for recovery. append turns a command into a map of index, term, command class name and
 * command fields built by serializeCommand, writes the length and JSON bytes, and forces data to
 * disk when fsync is on. readAll opens its own read channel and returns every record before the
 * first bad length, short read or unparsable payload. append, truncate and close share one channel
 * under the instance lock, and truncate swaps in a fresh channel on an empty file.
 */
package com.cydato.agent.state;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write-Ahead Log for Raft log entries. Each entry is appended and, if enabled,
 * fsynced.
 *
 * <p>Format per entry: [4-byte length][length bytes of JSON payload]</p>
 *
 * <p>Recovery reads all entries until the first invalid or truncated one.</p>
 */
public class WriteAheadLog implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WriteAheadLog.class);
    /**
     * Unknown JSON properties are ignored on read, and java.time values are written as ISO strings
     * rather than numeric timestamps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private final Path walFile;
    /**
     * Not final because truncate replaces it with a channel on the recreated file.
     */
    private FileChannel channel;
    private final boolean fsyncEnabled;

    public WriteAheadLog(Path walDir, boolean fsyncEnabled) throws IOException {
        Files.createDirectories(walDir);
        this.walFile = walDir.resolve("agent-state.wal");
        this.fsyncEnabled = fsyncEnabled;
        // APPEND makes each write land at the end of the file, so entries from earlier runs
        // survive a restart and new ones follow them.
        this.channel = FileChannel.open(walFile,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        log.info("WAL opened at {} (fsync={})", walFile, fsyncEnabled);
    }

    /**
     * Appends a command to the WAL. Blocks until fsynced (if enabled).
     */
    public synchronized void append(long logIndex, long term, AgentStateCommand command) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("logIndex", logIndex);
        entry.put("term", term);
        // Only the simple class name is stored, such as "Checkpoint"; readAll hands it back as a
        // plain string.
        entry.put("commandType", command.getClass().getSimpleName());
        entry.put("command", serializeCommand(command));

        byte[] payload = MAPPER.writeValueAsBytes(entry);
        // Example: a 120-byte payload gives a 124-byte buffer whose first four bytes hold 120 in
        // big-endian order, the ByteBuffer default; flip then sets position 0 and limit 124 so the
        // whole record is written.
        ByteBuffer buf = ByteBuffer.allocate(4 + payload.length);
        buf.putInt(payload.length);
        buf.put(payload);
        buf.flip();

        channel.write(buf);
        if (fsyncEnabled) {
            channel.force(false); // force data but not metadata
        }
    }

    /**
     * Reads all WAL entries for recovery. Returns them in file order.
     */
    public List<WalEntry> readAll() throws IOException {
        List<WalEntry> entries = new ArrayList<>();
        // A missing or empty file yields an empty list.
        if (!Files.exists(walFile) || Files.size(walFile) == 0) return entries;

        try (FileChannel readChannel = FileChannel.open(walFile, StandardOpenOption.READ)) {
            ByteBuffer lenBuf = ByteBuffer.allocate(4);
            while (readChannel.position() < readChannel.size()) {
                // Read length prefix
                lenBuf.clear();
                int bytesRead = readChannel.read(lenBuf);
                // A partial length prefix at the tail, as left by an interrupted append, ends
                // recovery without a warning.
                if (bytesRead < 4) break;
                lenBuf.flip();
                int payloadLen = lenBuf.getInt();

                // Zero, negative or over-10,000,000 lengths are taken as corruption; the bound
                // also caps the allocation made for the payload.
                if (payloadLen <= 0 || payloadLen > 10_000_000) {
                    log.warn("WAL: invalid payload length {} at position {}, stopping recovery",
                            payloadLen, readChannel.position() - 4);
                    break;
                }

                // Read payload
                ByteBuffer payloadBuf = ByteBuffer.allocate(payloadLen);
                // A single read is expected to fill the buffer; anything shorter counts as a
                // truncated final record.
                bytesRead = readChannel.read(payloadBuf);
                if (bytesRead < payloadLen) {
                    log.warn("WAL: truncated entry at position {}, stopping recovery",
                            readChannel.position());
                    break;
                }
                payloadBuf.flip();

                try {
                    // The backing array is exactly payloadLen bytes, since the buffer was
                    // allocated at that size.
                    Map<String, Object> parsed = MAPPER.readValue(
                            payloadBuf.array(), Map.class);
                    // Jackson returns Integer or Long depending on magnitude, hence the Number
                    // cast; a missing field throws and is caught below, ending recovery like bad
                    // JSON.
                    long logIndex = ((Number) parsed.get("logIndex")).longValue();
                    long term = ((Number) parsed.get("term")).longValue();
                    String commandType = (String) parsed.get("commandType");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> cmdData = (Map<String, Object>) parsed.get("command");
                    entries.add(new WalEntry(logIndex, term, commandType, cmdData));
                } catch (Exception e) {
                    log.warn("WAL: failed to parse entry, stopping recovery: {}", e.getMessage());
                    break;
                }
            }
        }

        log.info("WAL recovery: read {} entries from {}", entries.size(), walFile);
        return entries;
    }

    /**
     * Truncates the WAL. Called after a snapshot.
     */
    public synchronized void truncate() throws IOException {
        // Closing first releases the handle before the file is deleted; CREATE then makes an empty
        // file for later appends.
        channel.close();
        Files.deleteIfExists(walFile);
        this.channel = FileChannel.open(walFile,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        log.info("WAL truncated after snapshot");
    }

    @Override
    public synchronized void close() throws IOException {
        // Guard lets close be called more than once.
        if (channel.isOpen()) {
            channel.close();
        }
    }

    private Map<String, Object> serializeCommand(AgentStateCommand command) {
        Map<String, Object> data = new LinkedHashMap<>();
        // The pattern switch has no default, so it compiles only while these four cases cover
        // every AgentStateCommand; a new command type needs a case here.
        switch (command) {
            case AgentStateCommand.Checkpoint c -> {
                data.put("agentName", c.agentName());
                data.put("lastEventId", c.lastEventId());
                data.put("lastOffset", c.lastOffset());
                data.put("actions", c.actions());
                data.put("timestamp", c.timestamp());
            }
            case AgentStateCommand.PutMemory pm -> {
                data.put("agentName", pm.agentName());
                data.put("key", pm.key());
                data.put("value", pm.value());
            }
            case AgentStateCommand.ClearMemory cm -> {
                data.put("agentName", cm.agentName());
            }
            case AgentStateCommand.Restore r -> {
                data.put("snapshot", r.snapshot());
            }
        }
        return data;
    }

    /**
     * A single WAL entry for recovery.
     */
    public record WalEntry(long logIndex, long term, String commandType, Map<String, Object> commandData) {}
}
