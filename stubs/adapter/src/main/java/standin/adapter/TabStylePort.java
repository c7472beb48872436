/*
 * Stand-in version adapter, not a real one: the tab list (held Tab) drawn through the installed
 * style policy, or with the game's own style while only a tier decoration is installed. Each row
 * is the name (with its tier suffix), a blank head when heads are allowed and the server's ping:
 * the policy's number in its colour, or the game's five bars. The rows are printed when they change.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import neutron.spi.port.TabStyleAccess;
import neutron.spi.port.TierDisplayAccess;
import standin.game.Hooks;

final class TabStylePort extends Port implements TabStyleAccess, Hooks {
    /** The game's own style: header, footer and heads, its background, bars for the ping. */
    private static final Policy VANILLA = new Policy() {
        @Override public boolean header() { return true; }
        @Override public boolean footer() { return true; }
        @Override public boolean allowHeads() { return true; }
        @Override public int background(int vanilla) { return vanilla; }
        @Override public float scale() { return 1; }
        @Override public int layoutWidth(int naturalWidth) { return naturalWidth; }
        @Override public int pingWidth(int latency, int[] style, ToIntFunction<String> measure) { return style[0]; }
        @Override public String latency(int latency) { return null; }
        @Override public int latencyColor(int latency) { return 0xFF55FF55; }
        @Override public boolean shadow() { return true; }
    };
    private static final int BARS = 10, HEAD = 8;

    private Policy policy;
    private String shown;

    TabStylePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        this.policy = policy;
        follow();
    }

    /** Draws the tab list while a style or a tier decoration is installed. */
    void follow() {
        listen(policy != null || tiers().decorating());
    }

    private TierDisplayPort tiers() {
        return (TierDisplayPort) adapter.feature(TierDisplayAccess.class).orElseThrow();
    }

    @Override
    public boolean tabList(BufferedImage frame, int lineHeight) {
        TierDisplayPort tiers = tiers();
        Policy style = policy != null ? policy : VANILLA;
        Graphics2D g = frame.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
        FontMetrics metrics = g.getFontMetrics();
        int ping = mc.ping, head = style.allowHeads() ? HEAD * 2 + 4 : 0;
        String latency = style.latency(ping);
        int pingWidth = style.pingWidth(ping, new int[] {BARS * 2}, metrics::stringWidth);
        List<String> names = new ArrayList<>();
        int natural = 0;
        for (String name : mc.level.tabList) {
            names.add(mc.tabRow(tiers.decorate(mc.shown(name), true)));
            natural = Math.max(natural, metrics.stringWidth(names.get(names.size() - 1)));
        }
        int width = style.layoutWidth(head + natural + 12 + pingWidth), rowHeight = lineHeight + 2;
        float scale = style.scale();
        int center = frame.getWidth() / 2, left = center - width / 2, top = lineHeight * 2;
        g.translate(center, top);
        g.scale(scale, scale);
        g.translate(-center, -top);
        g.setColor(new Color(style.background(0x80000000), true));
        g.fillRect(left - 2, top - 2, width + 4, rowHeight * names.size() + 4);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            int y = top + i * rowHeight, base = y + metrics.getAscent();
            if (head > 0) {
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(left, y + 2, HEAD * 2, HEAD * 2);
            }
            drawText(g, names.get(i), left + head, base, 0xFFFFFFFF, style.shadow());
            if (latency != null) {
                drawText(g, latency, left + width - pingWidth, base, style.latencyColor(ping), style.shadow());
            } else {
                g.setColor(new Color(0xFF55FF55, true));
                for (int bar = 0; bar < 5; bar++) g.fillRect(left + width - pingWidth + bar * 4, y + 12 - bar * 2, 3, 4 + bar * 2);
            }
            rows.add(names.get(i) + " " + (latency != null ? latency : "bars"));
        }
        g.dispose();
        String now = String.join("; ", rows) + " x" + scale;
        if (!now.equals(shown)) say("tab " + now);
        shown = now;
        return true;
    }
}
