/*
 * Stand-in version adapter, not a real one: HealthIndicatorAccess over the stand-in game. While a
 * policy is installed, every nametag of a living entity in a world frame asks it accepts(true,
 * true) and then label(health, maximum, absorption), and the label is drawn under the tag with
 * the core's HealthDisplay: text, a smooth bar, or hearts, which stand in for the game's heart
 * sprites as coloured 8 x 8 squares. Each new reading of an entity prints one line.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import neutron.core.render.health.HealthDisplay;
import neutron.spi.port.HealthIndicatorAccess;
import standin.game.Hooks;
import standin.game.Nametag;

final class HealthIndicatorPort extends Port implements HealthIndicatorAccess, Hooks {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 8);
    static final Map<Heart, Integer> HEARTS = Map.of(Heart.EMPTY, 0xFF2B0A0A, Heart.FULL, 0xFFE0202A,
            Heart.HALF, 0xFF901418, Heart.GOLD, 0xFFE8C020, Heart.GOLD_HALF, 0xFF9A7E10);

    private Policy policy;
    private final HealthDisplay.Animations bars = new HealthDisplay.Animations();
    private final Map<Object, String> printed = new HashMap<>();

    HealthIndicatorPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        listen(policy != null);
        this.policy = policy;
        printed.clear();
        bars.clear();
        say("policy " + (policy == null ? "removed" : "installed"));
    }

    @Override
    public void nametag(Nametag tag) {
        if (tag.health <= 0 || !policy.accepts(true, true)) return;
        Label label = policy.label(tag.health, tag.maxHealth, tag.absorption);
        if (label == null) return;
        tag.below.add((g, centerX, top) -> draw(g, tag, label, centerX, top));
    }

    /** Draws the label centred under the tag, at the GUI scale times the label's scale. */
    private float draw(Graphics2D window, Nametag tag, Label label, float centerX, float top) {
        Graphics2D g = (Graphics2D) window.create();
        float scale = (float) mc.guiScale * label.scale;
        Map<Heart, Integer> hearts = new EnumMap<>(Heart.class);
        HealthDisplay.Painter painter = new HealthDisplay.Painter() {
            @Override public float width(String text) { return g.getFontMetrics(FONT).stringWidth(text); }

            @Override
            public void text(String text, float x, float y, int argb) {
                g.setFont(FONT);
                g.setColor(new Color(argb, true));
                g.drawString(text, x, y + g.getFontMetrics().getAscent());
            }

            @Override
            public void heart(Heart kind, float x, float y) {
                hearts.merge(kind, 1, Integer::sum);
                rect(x, y + 1, 7, 7, HEARTS.get(kind));
            }

            @Override
            public void rect(float x, float y, float width, float height, int argb) {
                g.setColor(new Color(argb, true));
                g.fill(new Rectangle2D.Float(x, y, width, height));
            }
        };
        g.translate(centerX, top);
        g.scale(scale, scale);
        float width = HealthDisplay.width(label, painter);
        HealthDisplay.draw(label, painter, -width / 2, 0, bars.forLabel(tag.entity, label));
        g.dispose();
        String reading = String.format(Locale.ROOT, "%s %.1f/%.1f -> %s \"%s\"%s", tag.text, tag.health, tag.maxHealth,
                label.style, label.text, hearts.isEmpty() ? "" : " " + hearts);
        if (!reading.equals(printed.put(tag.entity, reading))) say(reading);
        return HealthDisplay.height(label) * scale + 2;
    }
}
