/*
 * Mumble Link: feeds Mumble's positional audio through its shared-memory link. Mumble creates the
 * memory; each tick while enabled this feature maps it if it is not mapped yet, then writes the
 * avatar and camera poses, the player name as identity and the server address as context, and
 * advances uiTick. Outside a world nothing is written, so uiTick stops and Mumble unlinks. On
 * Linux the memory is the file /dev/shm/MumbleLink.<uid>; on Windows it is the named mapping
 * "MumbleLink", opened through JNA. The layout is Mumble's LinkedMem, whose wchar_t is 4 bytes
 * on Linux and 2 on Windows.
 */
package neutron.core.portable.features.g2m;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mMumblePose;

/** Positional audio through Mumble's link. */
final class MumbleLink extends Feature<G2mMumblePose> {
    private static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
    /** Bytes per wchar_t, and the LinkedMem offsets that follow from it. */
    private static final int WIDE = WINDOWS ? 2 : 4, NAME = 44, CAMERA = NAME + 256 * WIDE,
        IDENTITY = CAMERA + 36, CONTEXT_LENGTH = IDENTITY + 256 * WIDE, CONTEXT = CONTEXT_LENGTH + 4,
        DESCRIPTION = CONTEXT + 256, SIZE = DESCRIPTION + 2048 * WIDE;
    private ByteBuffer memory;
    /** Unmaps the Windows view; null when nothing needs releasing. */
    private Runnable release;

    MumbleLink(VersionAdapter adapter) { super("Mumble Link", adapter, G2mMumblePose.class); }

    @Override public void tick() {
        if (!adapter.game().isInWorld()) return;
        G2mMumblePose.Pose avatar = port.avatar(), camera = port.camera();
        if (avatar == null || camera == null) return;
        if (memory == null) memory = WINDOWS ? Windows.open(this) : linux();
        if (memory == null) return;
        // Version 2 marks an initialised link; the game's name and description are written once.
        if (memory.getInt(0) != 2) {
            wide(NAME, "Minecraft", 256);
            wide(DESCRIPTION, "Minecraft positional audio", 2048);
            memory.putInt(0, 2);
        }
        pose(8, avatar);
        pose(CAMERA, camera);
        String name = adapter.game().playerName();
        wide(IDENTITY, name == null ? "" : name, 256);
        String address = port.remoteAddress();
        byte[] context = (address == null ? "" : address).getBytes(StandardCharsets.UTF_8);
        int length = Math.min(context.length, 256);
        memory.putInt(CONTEXT_LENGTH, length);
        for (int i = 0; i < length; i++) memory.put(CONTEXT + i, context[i]);
        memory.putInt(4, memory.getInt(4) + 1);
    }

    @Override public void disable() {
        if (release != null) release.run();
        release = null;
        memory = null;
    }

    private ByteBuffer linux() {
        try {
            // Mumble names the memory after the user id: shm_open("/MumbleLink.<uid>").
            Path link = Paths.get("/dev/shm", "MumbleLink." + Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));
            if (!Files.isRegularFile(link)) return null;
            try (FileChannel channel = FileChannel.open(link, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                return channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE).order(ByteOrder.nativeOrder());
            }
        } catch (IOException | RuntimeException unavailable) {
            return null;
        }
    }

    private void pose(int offset, G2mMumblePose.Pose pose) {
        double[] values = {pose.x, pose.y, pose.z, pose.frontX, pose.frontY, pose.frontZ, pose.topX, pose.topY, pose.topZ};
        for (int i = 0; i < values.length; i++) memory.putFloat(offset + 4 * i, (float) values[i]);
    }

    /** Writes text as a zero-terminated wchar_t string of at most capacity units. */
    private void wide(int offset, String text, int capacity) {
        int[] units = WIDE == 2 ? text.chars().toArray() : text.codePoints().toArray();
        int count = Math.min(units.length, capacity - 1);
        for (int i = 0; i <= count; i++) {
            int unit = i < count ? units[i] : 0;
            if (WIDE == 2) memory.putShort(offset + 2 * i, (short) unit); else memory.putInt(offset + 4 * i, unit);
        }
    }

    /** The Windows mapping, in its own class so JNA is loaded only on Windows. */
    private static final class Windows {
        static ByteBuffer open(MumbleLink link) {
            Kernel32 kernel = Kernel32.INSTANCE;
            WinNT.HANDLE mapping = kernel.OpenFileMapping(WinBase.FILE_MAP_ALL_ACCESS, false, "MumbleLink");
            if (mapping == null) return null;
            Pointer view = kernel.MapViewOfFile(mapping, WinBase.FILE_MAP_ALL_ACCESS, 0, 0, SIZE);
            if (view == null) { kernel.CloseHandle(mapping); return null; }
            link.release = () -> { kernel.UnmapViewOfFile(view); kernel.CloseHandle(mapping); };
            return view.getByteBuffer(0, SIZE).order(ByteOrder.nativeOrder());
        }
    }
}
