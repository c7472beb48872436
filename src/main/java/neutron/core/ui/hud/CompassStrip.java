/*
 * Lays out a compass bar covering the 180 degrees centred on the bearing. Ticks and letters walk
 * fixed angles, skip any more than 90 degrees away, and report positions through callbacks.
 */
package neutron.core.ui.hud;

import java.util.function.ToDoubleFunction;

/**
 * The compass bar's tick marks and cardinal labels, positioned across a bar
 * by their offset from the bearing the player is facing.
 *
 * <p>Ticks and letters are produced through callbacks, so the caller decides
 * how each is drawn.
 */
public final class CompassStrip {
    /** The strip's height. */
    public static final float HEIGHT = 9F;

    private static final String[] CARDINALS = {"N", "E", "S", "W"};

    private CompassStrip() {
    }

    /** Tick marks every 15 degrees within 90 degrees of the bearing, taller at the cardinals. */
    public static void ticks(float bearing, float left, float top, float width, Tick tick) {
        for (int degrees = 0; degrees < 360; degrees += 15) {
            float offset = Direction.wrapDegrees(degrees - bearing);
            if (Math.abs(offset) > 90F) {
                continue;
            }
            boolean major = degrees % 90 == 0;
            float height = major ? 7F : 4F;
            // Ticks are centred in the 9-unit strip: a 7-high major tick starts 1 below top, and a
            // 4-high minor tick starts 2.5 below.
            tick.draw(position(offset, left, width), top + (HEIGHT - height) / 2F, height, major);
        }
    }

    /**
     * The cardinal letters within 90 degrees of the bearing, kept inside the
     * strip; a letter wider than the strip is not drawn.
     */
    public static void letters(float bearing, float left, float width,
            ToDoubleFunction<String> measure, Letter letter) {
        for (int i = 0; i < CARDINALS.length; i++) {
            float offset = Direction.wrapDegrees(i * 90F - bearing);
            if (Math.abs(offset) > 90F) {
                continue;
            }
            String text = CARDINALS[i];
            float textWidth = (float) measure.applyAsDouble(text);
            if (textWidth > width) {
                continue;
            }
            float x = position(offset, left, width) - textWidth / 2F;
            // Near the strip's ends, clamps the letter so its whole width stays between left and
            // left + width.
            x = Math.max(left, Math.min(x, left + width - textWidth));
            // The centred flag is true when the cardinal is within 15 degrees of the bearing.
            letter.draw(text, x, Math.abs(offset) < 15F);
        }
    }

    private static float position(float offset, float left, float width) {
        // With left 0 and width 180, offset -45 lands at 45 and offset 0 at 90, the centre.
        return left + (offset + 90F) / 180F * width;
    }

    public interface Tick {
        void draw(float x, float y, float height, boolean major);
    }

    public interface Letter {
        void draw(String text, float x, boolean centred);
    }
}
