/*
 * Stand-in version adapter, not a real one: the wire form of the stand-in game's packets, which the
 * replay tap records and the replay playback applies. The stand-in game has no network, so these
 * are the packets a server would have sent for its world: one packet is a VarInt id and a body of
 * big-endian fields, strings in the DataOutput.writeUTF form. The ids are the stand-in's own.
 */
package standin.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

final class ReplayWire {
    /** Login: uuid, name. */
    static final int LOGIN_FINISHED = 0x02;
    /** Configuration: registry name, entry; and the end of configuration, no body. */
    static final int REGISTRY_DATA = 0x07, FINISH_CONFIGURATION = 0x03;
    /** Play: join (dimension, biome, singleplayer), position (x, y, z, yaw, pitch, health), chat (text). */
    static final int JOIN = 0x2C, POSITION = 0x42, CHAT = 0x73;
    /** Play: entity (id, type, name, x, y, z, health), removal (id), time (day time), weather (raining). */
    static final int ENTITY = 0x01, REMOVE_ENTITY = 0x47, TIME = 0x6B, WEATHER = 0x23;

    private ReplayWire() {}

    static byte[] packet(int id, Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int value = id; ; value >>>= 7) {
                if ((value & ~0x7F) == 0) {
                    out.writeByte(value);
                    break;
                }
                out.writeByte(value & 0x7F | 0x80);
            }
            for (Object field : fields) {
                if (field instanceof String text) out.writeUTF(text);
                else if (field instanceof Double number) out.writeDouble(number);
                else if (field instanceof Float number) out.writeFloat(number);
                else if (field instanceof Long number) out.writeLong(number);
                else if (field instanceof Boolean flag) out.writeBoolean(flag);
                else if (field instanceof UUID uuid) {
                    out.writeLong(uuid.getMostSignificantBits());
                    out.writeLong(uuid.getLeastSignificantBits());
                } else throw new IllegalArgumentException("No wire form for " + field);
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /** The body of a packet, positioned after its id. */
    static DataInputStream body(byte[] packet) {
        return new DataInputStream(new ByteArrayInputStream(packet));
    }

    static int id(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int part = in.readUnsignedByte();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}
