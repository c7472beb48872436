/*
 * Round-trips the NRP v2 format. Writer writes a header of protocol, start time and properties,
 * then records each carrying a kind, phase, elapsed nanoseconds and payload. finish appends a
 * footer with a dropped count. Reader reads the header on construction, and next returns records
 * in order and then null. dropped reports the footer count only once the end has been read. The
 * second test damages single bytes or the length to check each error message.
 */
package neutron.core.replay.format.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PhasedNrpTest {
    private static byte[] recording(long dropped) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Map<String, String> properties = new LinkedHashMap<>();
        // The RELEASE property is the version that requireGame compares against.
        properties.put(PhasedNrp.RELEASE, "1.21.4");
        properties.put("server", "play.example");
        PhasedNrp.Writer writer = new PhasedNrp.Writer(out, new PhasedNrp.Header(769, 1_700_000_000_000L, properties));
        writer.write(PhasedNrp.Kind.PACKET, PhasedNrp.Phase.LOGIN, 0L, new byte[] {2, 9});
        writer.write(PhasedNrp.Kind.REGISTRY, PhasedNrp.Phase.CONFIGURATION, 5L, new byte[] {7});
        writer.write(PhasedNrp.Kind.PACKET, PhasedNrp.Phase.PLAY, 9L, new byte[] {0x2b, 1, 2});
        // A BOOTSTRAP_END record with an empty payload is written and read like any other record.
        writer.write(PhasedNrp.Kind.BOOTSTRAP_END, PhasedNrp.Phase.PLAY, 9L, new byte[0]);
        writer.write(PhasedNrp.Kind.PACKET, PhasedNrp.Phase.PLAY, 2_000_000_009L, new byte[] {0x40});
        // finish writes the footer holding dropped, which the reader exposes through dropped().
        writer.finish(dropped);
        return bytes.toByteArray();
    }

    private static PhasedNrp.Reader reader(byte[] file) throws IOException {
        return new PhasedNrp.Reader(new DataInputStream(new ByteArrayInputStream(file)));
    }

    private static String failure(byte[] file) {
        return assertThrows(IOException.class, () -> {
            PhasedNrp.Reader reader = reader(file);
            while (reader.next() != null) { }
        }).getMessage();
    }

    @Test
    void roundTripKeepsHeaderRecordsAndDroppedCount() throws IOException {
        PhasedNrp.Reader reader = reader(recording(3L));
        assertEquals(769, reader.header.protocol);
        assertEquals(1_700_000_000_000L, reader.header.startEpochMillis);
        assertEquals("play.example", reader.header.properties.get("server"));
        reader.header.requireGame(769, "1.21.4");
        // Protocol is checked before version, so 770 with 1.21.5 reports only the protocol.
        assertEquals("Unsupported Minecraft protocol 769",
                assertThrows(IOException.class, () -> reader.header.requireGame(770, "1.21.5")).getMessage());
        assertEquals("Unsupported Minecraft version 1.21.4",
                assertThrows(IOException.class, () -> reader.header.requireGame(769, "1.21.5")).getMessage());

        PhasedNrp.Kind[] kinds = {PhasedNrp.Kind.PACKET, PhasedNrp.Kind.REGISTRY, PhasedNrp.Kind.PACKET,
                PhasedNrp.Kind.BOOTSTRAP_END, PhasedNrp.Kind.PACKET};
        PhasedNrp.Phase[] phases = {PhasedNrp.Phase.LOGIN, PhasedNrp.Phase.CONFIGURATION, PhasedNrp.Phase.PLAY,
                PhasedNrp.Phase.PLAY, PhasedNrp.Phase.PLAY};
        long[] times = {0L, 5L, 9L, 9L, 2_000_000_009L};
        for (int i = 0; i < kinds.length; i++) {
            PhasedNrp.Record record = reader.next();
            assertEquals(kinds[i], record.kind);
            assertEquals(phases[i], record.phase);
            assertEquals(times[i], record.elapsedNanos);
        }
        // The footer has not been read yet, so the count is still 0.
        assertEquals(0L, reader.dropped());
        assertNull(reader.next());
        // The end stays the end, and the footer's count is read with it.
        assertNull(reader.next());
        assertEquals(3L, reader.dropped());
        PhasedNrp.Reader again = reader(recording(0L));
        assertArrayEquals(new byte[] {2, 9}, again.next().payload);
        assertArrayEquals(new byte[] {7}, again.next().payload);
        assertArrayEquals(new byte[] {0x2b, 1, 2}, again.next().payload);
    }

    @Test
    void refusesDamagedAndForeignFiles() throws IOException {
        byte[] good = recording(0L);
        byte[] magic = good.clone();
        // Byte 3 lies inside the magic.
        magic[3] = 1;
        assertEquals("Invalid NRP magic", failure(magic));
        byte[] revision = good.clone();
        // Byte 5 is the format revision.
        revision[5] = 2;
        assertEquals("Unsupported NRP revision 2", failure(revision));
        // Cut inside the last record, and cut just before the footer.
        assertEquals("Truncated NRP record", failure(Arrays.copyOf(good, good.length - 11)));
        // Removing exactly the nine footer bytes leaves the stream ending where the next record or
        // footer should start, and this is also reported as a truncated record.
        assertEquals("Truncated NRP record", failure(Arrays.copyOf(good, good.length - 9)));
        // Twelve bytes end inside the header, so construction fails before any record is read.
        assertEquals("Truncated NRP header", failure(Arrays.copyOf(good, 12)));
        byte[] negative = good.clone();
        // The dropped count is the last eight bytes, and a negative count is rejected.
        ByteBuffer.wrap(negative).putLong(negative.length - 8, -1L);
        assertEquals("Invalid NRP footer", failure(negative));
        // A stray byte after the footer is also reported as an invalid footer.
        assertEquals("Invalid NRP footer", failure(Arrays.copyOf(good, good.length + 1)));
        byte[] kind = recording(0L);
        // The last record's kind byte sits before its phase, time, length and one payload byte.
        kind[good.length - 9 - 15] = 9;
        assertEquals("Invalid NRP record kind 9", failure(kind));
    }
}
