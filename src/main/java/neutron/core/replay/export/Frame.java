/*
 * One captured export frame handed to a FrameSink.
 */
package neutron.core.replay.export;

import java.nio.ByteBuffer;

/** RGBA pixels, four bytes each, with rows stored from the bottom row up. */
public final class Frame {
    public final int width, height;
    /** Read from its position; a whole frame holds width * height * 4 bytes. */
    public final ByteBuffer pixels;

    public Frame(int width, int height, ByteBuffer pixels) {
        this.width = width; this.height = height; this.pixels = pixels;
    }
}
