package com.cydato.agent.lifecycle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based {@link AgentDlqStore} backed by a single binary file per agent.
 *
 * <p><b>File format</b> ({@code <sanitized-agent-name>.dlq}):
 * <pre>
 * byte    version
 * int     entryCount
 * repeat entryCount times:
 *   String  eventId       (len + UTF-8)
 *   String  eventType     (len + UTF-8)
 *   String  topic         (len + UTF-8, empty string for null)
 *   String  failureReason (len + UTF-8, empty string for null)
 *   long    failedAtMs
 *   int     payloadLen    (-1 for null payload)
 *   byte[]  payload
 * </pre>
 * A len below 65535 is an unsigned short; any other len is the unsigned short 65535, then an int.
 *
 * <p>Entries are cached in a {@link ConcurrentHashMap}; saves and removals are written
 * to disk atomically via a temp-file rename.</p>
 */
public final class FileAgentDlqStore implements AgentDlqStore {

    private static final Logger log = LoggerFactory.getLogger(FileAgentDlqStore.class);
    /**
     * Files with any other version byte fail to load rather than being parsed.
     */
    private static final byte FORMAT_VERSION = 1;

    private final Path baseDir;
    private final Map<String, List<StoredDlqEntry>> cache = new ConcurrentHashMap<>();

    public FileAgentDlqStore(Path baseDir) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir");
        try {
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create DLQ store directory: " + baseDir, e);
        }
    }

    @Override
    public void save(String agentName, AgentInstance.FailedEvent entry, byte[] payload) {
        // The first save or load for an agent reads its file once. After that the cached list is
        // the only source, and each write rewrites the whole file from it.
        List<StoredDlqEntry> entries = cache.computeIfAbsent(agentName,
                k -> new ArrayList<>(loadFromDisk(agentName)));
        // The list is also the lock, so the add and the file rewrite happen as one step. The file
        // never lags behind a concurrent save.
        synchronized (entries) {
            entries.add(new StoredDlqEntry(entry, payload));
            persistToDisk(agentName, entries);
        }
    }

    @Override
    public List<StoredDlqEntry> load(String agentName) {
        List<StoredDlqEntry> entries = cache.computeIfAbsent(agentName,
                k -> new ArrayList<>(loadFromDisk(agentName)));
        synchronized (entries) {
            return List.copyOf(entries);
        }
    }

    @Override
    public boolean remove(String agentName, String eventId) {
        List<StoredDlqEntry> entries = cache.computeIfAbsent(agentName,
                k -> new ArrayList<>(loadFromDisk(agentName)));
        synchronized (entries) {
            // Every entry with a matching eventId is dropped, not just the first.
            boolean removed = entries.removeIf(e -> e.entry().eventId().equals(eventId));
            if (removed) {
                persistToDisk(agentName, entries);
            }
            return removed;
        }
    }

    @Override
    public int clear(String agentName) {
        List<StoredDlqEntry> entries = cache.remove(agentName);
        int count;
        try {
            count = entries != null ? entries.size() : loadFromDisk(agentName).size();
        } catch (UncheckedIOException e) {
            count = 0; // an unreadable file is still deleted, uncounted
        }
        if (entries != null) {
            // A save still holding the removed list then cannot write the cleared entries back.
            synchronized (entries) {
                entries.clear();
            }
        }
        // Delete the file
        Path file = baseDir.resolve(sanitize(agentName) + ".dlq");
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.error("Failed to delete DLQ file for agent '{}': {}", agentName, e.getMessage(), e);
        }
        return count;
    }

    @Override
    public int size(String agentName) {
        List<StoredDlqEntry> entries = cache.get(agentName);
        if (entries != null) {
            synchronized (entries) {
                return entries.size();
            }
        }
        // This reads the file without caching it, so repeated calls re-read it until save or load
        // populates the cache.
        return loadFromDisk(agentName).size();
    }

    // ---- Disk I/O ----

    private void persistToDisk(String agentName, List<StoredDlqEntry> entries) {
        try {
            Path target = baseDir.resolve(sanitize(agentName) + ".dlq");
            Path tmp = baseDir.resolve(sanitize(agentName) + ".dlq.tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeByte(FORMAT_VERSION);
                out.writeInt(entries.size());
                for (StoredDlqEntry stored : entries) {
                    writeEntry(out, stored);
                }
            }
            // Writing to a temp file and then renaming means a reader sees either the old file or
            // the complete new one. On failure the error is only logged, and the in-memory change
            // remains.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.error("Failed to persist DLQ for agent '{}': {}", agentName, e.getMessage(), e);
        }
    }

    private List<StoredDlqEntry> loadFromDisk(String agentName) {
        Path file = baseDir.resolve(sanitize(agentName) + ".dlq");
        // A missing file means the agent has no entries.
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            byte version = in.readByte();
            if (version != FORMAT_VERSION) {
                throw new IOException("Unsupported DLQ file version " + version);
            }
            int count = in.readInt();
            List<StoredDlqEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(readEntry(in));
            }
            log.info("Loaded {} DLQ entries for agent '{}'", count, agentName);
            return entries;
        } catch (IOException e) {
            // Thrown, so no empty list is cached and no later save overwrites the file.
            throw new UncheckedIOException("Failed to load DLQ for agent '" + agentName + "'", e);
        }
    }

    private void writeEntry(DataOutputStream out, StoredDlqEntry stored) throws IOException {
        writeString(out, stored.entry().eventId());
        writeString(out, stored.entry().eventType());
        // Null topic and reason are stored as empty strings and come back as null, so an empty
        // string also reads back as null.
        writeString(out, stored.entry().topic() != null ? stored.entry().topic() : "");
        writeString(out, stored.entry().failureReason() != null ? stored.entry().failureReason() : "");
        out.writeLong(stored.entry().failedAtMs());
        if (stored.payload() != null) {
            out.writeInt(stored.payload().length);
            out.write(stored.payload());
        } else {
            // A length of -1 marks a null payload. A zero-length payload is written as 0 and reads
            // back as an empty array.
            out.writeInt(-1);
        }
    }

    private StoredDlqEntry readEntry(DataInputStream in) throws IOException {
        String eventId = readString(in);
        String eventType = readString(in);
        String topic = readString(in);
        String reason = readString(in);
        long failedAtMs = in.readLong();
        int payloadLen = in.readInt();
        byte[] payload = null;
        if (payloadLen >= 0) {
            payload = new byte[payloadLen];
            in.readFully(payload);
        }
        return new StoredDlqEntry(
                new AgentInstance.FailedEvent(eventId, eventType,
                        topic.isEmpty() ? null : topic,
                        reason.isEmpty() ? null : reason,
                        failedAtMs),
                payload);
    }

    private void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(Math.min(bytes.length, 0xFFFF));
        if (bytes.length >= 0xFFFF) {
            out.writeInt(bytes.length);
        }
        out.write(bytes);
    }

    private String readString(DataInputStream in) throws IOException {
        // Read unsigned; 65535 means the real length follows as an int.
        int len = in.readUnsignedShort();
        if (len == 0xFFFF) {
            len = in.readInt();
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private String sanitize(String name) {
        // Separators and other characters become '_', so the result is one file name inside
        // baseDir. For example, "team/a b" becomes "team_a_b".
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
