/*
 * Serialises a RewindBuffer snapshot. The header holds a magic number, the protocol version, the
 * save time in epoch milliseconds and the entry count. Each entry follows in order, with its age
 * relative to the snapshot. Data goes to a temporary file in the target directory, which is then
 * moved to a name built from the UTC save time.
 */
package neutron.core.replay.rewind;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

/** Writes a rewind snapshot to a .nrw file by way of a temporary file. */
public final class RewindFile {
    private static final int MAGIC = 0x4E525731;
    private static final int MINECRAFT_PROTOCOL = 47;
    /**
     * The time part uses hyphens, so the name contains no colons, and keeps millisecond precision.
     */
    private static final DateTimeFormatter FILE_DATE =
            DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    private RewindFile() {
    }

    public static Path save(Path directory, RewindBuffer.Snapshot snapshot, Instant now) throws IOException {
        return save(directory, snapshot, now, MINECRAFT_PROTOCOL);
    }

    public static Path save(Path directory, RewindBuffer.Snapshot snapshot, Instant now, int protocolVersion)
            throws IOException {
        Files.createDirectories(directory);
        String base = FILE_DATE.format(now);
        // The temporary file sits in the destination directory, so the move stays within one
        // directory.
        Path temporary = Files.createTempFile(directory, base + '-', ".tmp");
        try {
            try (DataOutputStream output = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                output.writeInt(MAGIC);
                output.writeInt(protocolVersion);
                output.writeLong(now.toEpochMilli());
                output.writeInt(snapshot.entries.size());
                for (RewindBuffer.Entry entry : snapshot.entries) {
                    entry.write(output, snapshot.nanos - entry.nanos);
                }
            }

            Path destination = directory.resolve(base + ".nrw");
            try {
                return Files.move(temporary, destination);
            } catch (FileAlreadyExistsException collision) {
                // A second save in the same millisecond gets a random UUID suffix instead of
                // failing.
                return Files.move(temporary, directory.resolve(base + '-' + UUID.randomUUID() + ".nrw"));
            }
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // temporary file.
            Files.deleteIfExists(temporary);
        }
    }

}
