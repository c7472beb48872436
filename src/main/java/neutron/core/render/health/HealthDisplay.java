/*
 * Turns a target's health, maximum and absorption into a Label with style-specific text and a
 * red-to-green tint, then measures and draws that label through a caller-supplied Painter. Game
 * Hearts draws rows of 12 heart icons, unless there are too many slots, in which case it falls
 * back to text. Smooth Bar draws a 64-pixel bar whose fill eases toward its target through a
 * per-actor Animation. The other styles are plain text. width, height and draw read only the Label
 * that format produced.
 */
package neutron.core.render.health;

import java.util.Locale;
import java.util.WeakHashMap;

import neutron.spi.port.HealthIndicatorAccess;

/**
 * Target health labels, their layout and bar animation. Callers supply the
 * drawing operations through {@link Painter}.
 */
public final class HealthDisplay {
    public static final String HEARTS = "Game Hearts";
    public static final String SMOOTH = "Smooth Bar";
    public static final String[] STYLES = {HEARTS, SMOOTH, "Number", "Hearts", "Bar"};
    public static final String[] NUMBERS = {"None", "Percentage", "HP Decimal", "HP Integer"};

    private static final int COLUMNS = 12;
    private static final int BAR_WIDTH = 64;

    private HealthDisplay() {
    }

    /** Returns null for non-finite or non-positive health or maximum. */
    public static HealthIndicatorAccess.Label format(String style, String numberMode, float health,
                                                     float maximum, float absorption,
                                                     boolean tint, float scale) {
        // Invalid absorption is not rejected; it is treated as zero.
        if (!Float.isFinite(health) || health <= 0 || !Float.isFinite(maximum) || maximum <= 0) return null;
        if (!Float.isFinite(absorption) || absorption < 0) absorption = 0;
        // Capped at 1, so health above the maximum still counts as full for the tint and the
        // percentage.
        float fraction = Math.min(1, health / maximum);
        // Red is min(1, 2(1-f)) and green is min(1, 2f). Full health gives pure green, half gives
        // yellow, and a quarter gives red 255 with green 128. Without tint the colour is -1, which
        // is 0xffffffff.
        int hsv = tint ? 0xff000000
                | Math.round(255 * Math.min(1, 2 * (1 - fraction))) << 16
                | Math.round(255 * Math.min(1, 2 * fraction)) << 8
                : -1;
        String text = "";
        // For example, maximum 100 gives 50 slots and absorption 24 gives 12 more; 62 is over 60,
        // so the hearts turn into "health / max HP" text. Otherwise the text stays empty and icons
        // are drawn.
        if (HEARTS.equals(style) && Math.ceil(Math.max(maximum, health) / 2) + Math.ceil(absorption / 2) > 60) {
            text = number(health) + " / " + number(maximum) + " HP";
        } else if (SMOOTH.equals(style)) {
            // "None" or any unknown mode leaves the Smooth Bar text empty.
            if ("Percentage".equals(numberMode)) text = Math.round(fraction * 100) + "%";
            else if ("HP Decimal".equals(numberMode)) text = String.format(Locale.ROOT, "%.1f", health);
            else if ("HP Integer".equals(numberMode)) text = String.valueOf(Math.round(health));
        } else if (!HEARTS.equals(style)) {
            boolean points = "Number".equals(style);
            if (points) text = number(health) + " HP";
            else if ("Bar".equals(style)) {
                // For example, fraction 0.46 rounds to 5 filled squares out of 10.
                int filled = Math.round(fraction * 10);
                text = repeat("\u25a0", filled) + repeat("\u25a1", 10 - filled);
            } else if (health > 20 || health != Math.floor(health)) text = number(health / 2) + " \u00d7 \u2764";
            else text = repeat("\u2764", (int)health / 2) + ((int)health % 2 == 1 ? "\u00bd" : "");
            // The Number style shows absorption in HP; the others halve it into hearts.
            if (absorption > 0) text += " +" + number(points ? absorption : absorption / 2) + (points ? " HP" : " \u2764");
        }
        return new HealthIndicatorAccess.Label(style, text, hsv, scale, health, maximum, absorption);
    }

    /**
     * Tracks base and gold as shares of max(maximum, health) plus absorption, eased toward each
     * new label.
     */
    public static final class Animation {
        public float base, gold;
        private long last;
        private boolean initialized;
        public void update(HealthIndicatorAccess.Label label, long now) {
            double total = (double)Math.max(label.maximum, label.health) + label.absorption;
            float nextBase = total > 0 ? (float)(label.health / total) : 0;
            float nextGold = total > 0 ? (float)(label.absorption / total) : 0;
            // The weight is 1 - e^(-dt/100 ms), so 100 ms closes about 63% of the gap. The first
            // update snaps with weight 1, and a negative dt is clamped so nothing moves.
            float weight = initialized ? (float)-Math.expm1(-Math.max(0, now - last) / 100_000_000d) : 1;
            base += (nextBase - base) * weight;
            gold += (nextGold - gold) * weight;
            last = now; initialized = true;
        }
    }

    /** Bar animations per actor, held weakly by actor. */
    public static final class Animations {
        /**
         * Weak keys let an entry disappear once its actor is no longer referenced elsewhere; the
         * methods are synchronized because WeakHashMap is not.
         */
        private final WeakHashMap<Object, Animation> actors = new WeakHashMap<>();
        /** Drops the actor's animation whenever its label is not a Smooth Bar. */
        public synchronized Animation forLabel(Object actor, HealthIndicatorAccess.Label label) {
            // Removing the entry means a later Smooth Bar starts a fresh Animation, which snaps on
            // its first update.
            if (label == null || !SMOOTH.equals(label.style)) {
                actors.remove(actor);
                return null;
            }
            return actors.computeIfAbsent(actor, ignored -> new Animation());
        }
        public synchronized void clear() {
            actors.clear();
        }
    }

    /** Complete drawing surface required by the shared presentation layout. */
    public interface Painter {
        float width(String text);
        void text(String text, float x, float y, int argb);
        void heart(HealthIndicatorAccess.Heart kind, float x, float y);
        void rect(float x, float y, float width, float height, int argb);
    }

    /**
     * A Smooth Bar is 64 pixels plus a 3-pixel gap and the text, if any. An icon grid is min(12,
     * slots)*8+1, so 5 slots give 41.
     */
    public static float width(HealthIndicatorAccess.Label label, Painter p) {
        if (!HEARTS.equals(label.style)) {
            float text = p.width(label.text);
            return SMOOTH.equals(label.style) ? BAR_WIDTH + (text > 0 ? 3 + text : 0) : text;
        }
        if (!label.text.isEmpty()) {
            return 9 + 2 + p.width(label.text)
                    + (label.absorption > 0 ? 8 + 6 + p.width(number(label.absorption)) : 0);
        }
        return Math.min(COLUMNS, slots(label)) * 8 + 1;
    }

    /**
     * Icon rows are 9 pixels tall and number ceil(slots/12); for example 30 slots give 3 rows, 27
     * pixels. Every other case is one 9-pixel line.
     */
    public static float height(HealthIndicatorAccess.Label label) {
        return HEARTS.equals(label.style) && label.text.isEmpty()
                ? 9 * ((slots(label) + COLUMNS - 1) / COLUMNS) : 9;
    }

    // Heart rows wrap after COLUMNS slots; absorption slots follow the normal ones.
    public static void draw(HealthIndicatorAccess.Label label, Painter p, float x, float y, Animation animation) {
        if (HEARTS.equals(label.style)) {
            if (!label.text.isEmpty()) {
                p.heart(HealthIndicatorAccess.Heart.FULL, x, y);
                p.text(label.text, x + 9 + 2, y, label.color);
                if (label.absorption > 0) {
                    float goldX = x + 8 + 6 + p.width(label.text);
                    p.heart(HealthIndicatorAccess.Heart.GOLD, goldX, y);
                    p.text(number(label.absorption), goldX + 9 + 2, y, 0xff_ffcc39);
                }
                return;
            }
            // Normal slots come first and gold slots follow. Each slot holds 2 points: remaining
            // is ceil(amount) minus 2 times the slot's index within its group. With health 7, slot
            // 3 gets 7-6=1, which is a half heart.
            int normal = normalSlots(label);
            for (int i = 0; i < slots(label); i++) {
                float left = x + i % COLUMNS * 8, top = y + i / COLUMNS * 9;
                // An empty heart goes under every slot, so half hearts and unfilled slots still
                // show the outline.
                p.heart(HealthIndicatorAccess.Heart.EMPTY, left, top);
                boolean gold = i >= normal;
                int remaining = (int)Math.ceil(gold ? label.absorption : label.health) - 2 * (gold ? i - normal : i);
                if (remaining <= 0) continue;
                if (gold) p.heart(remaining == 1 ? HealthIndicatorAccess.Heart.GOLD_HALF : HealthIndicatorAccess.Heart.GOLD, left, top);
                else p.heart(remaining == 1 ? HealthIndicatorAccess.Heart.HALF : HealthIndicatorAccess.Heart.FULL, left, top);
            }
        } else if (SMOOTH.equals(label.style)) {
            drawBar(label, p, x, y, animation, label.color);
            if (!label.text.isEmpty()) p.text(label.text, afterBar(x), y, label.color);
        } else p.text(label.text, x, y, label.color);
    }

    /** X at which text following the bar starts. */
    static float afterBar(float x) {
        return x + BAR_WIDTH + 3;
    }

    /** A five-pixel body between single-pixel track rails, filled with the base then the gold segment. */
    static void drawBar(HealthIndicatorAccess.Label label, Painter p, float x, float y, Animation animation, int color) {
        // Each draw advances the easing with the current time, so the fill moves frame by frame.
        animation.update(label, System.nanoTime());
        // The fill can cover at most 62 of the 63 pixels after the left rail, so the closing track
        // rect always keeps at least one pixel at the right end.
        float base = (BAR_WIDTH - 2) * animation.base, gold = (BAR_WIDTH - 2) * animation.gold;
        int track = 0xff242424;
        p.rect(x, y + 1, BAR_WIDTH, 1, track);
        p.rect(x, y + 7, BAR_WIDTH, 1, track);
        p.rect(x, y + 2, 1, 5, track);
        if (base > 0) p.rect(x + 1, y + 2, base, 5, color);
        if (gold > 0) p.rect(x + 1 + base, y + 2, gold, 5, 0xff_ffcc39);
        p.rect(x + 1 + base + gold, y + 2, BAR_WIDTH - 1 - base - gold, 5, track);
    }

    /**
     * Each slot covers 2 points, rounded up, so 7 needs 4 slots.
     */
    private static int slots(float health) { return (int)Math.ceil(health / 2); }
    private static int normalSlots(HealthIndicatorAccess.Label label) { return slots(Math.max(label.health, label.maximum)); }
    private static int slots(HealthIndicatorAccess.Label label) { return normalSlots(label) + slots(label.absorption); }
    private static String repeat(String value, int times) { StringBuilder out = new StringBuilder(times); for (int i = 0; i < times; i++) out.append(value); return out.toString(); }
    /**
     * Drops a trailing ".0", so 20.0 prints as "20" while 7.5 stays as it is.
     */
    private static String number(float value) { String s = Float.toString(value); return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s; }
}
