/*
 * Stand-in version adapter, not a real one: labels over primed TNT. Each TNT entity is visited
 * with its fuse and the point over it; label draws the text and the detail (the countdown) there in
 * their colours, over a dark plate when asked, and prints the label when it changes.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.TntLabelAccess;

final class TntLabelPort extends Port implements TntLabelAccess {
    private final Map<String, String> shown = new HashMap<>();

    TntLabelPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void visible(float partial, Visitor visitor) {
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            if (entity.type.equals("tnt")) visitor.tnt(entity.fuse, entity.x, entity.y + 1.5, entity.z);
        }
    }

    @Override
    public void label(double x, double y, double z, String text, int color, String detail, int detailColor,
            boolean shadow, boolean background) {
        double[] at = mc.project(x, y, z);
        if (at != null) {
            Graphics2D g = mc.frame.createGraphics();
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
            FontMetrics metrics = g.getFontMetrics();
            int width = metrics.stringWidth(text + detail);
            float left = (float) at[0] - width / 2f, base = (float) at[1];
            if (background) {
                g.setColor(new Color(0x64000000, true));
                g.fill(new Rectangle2D.Float(left - 2, base - 14, width + 4, 18));
            }
            drawText(g, text, left, base, color | 0xFF000000, shadow);
            drawText(g, detail, left + metrics.stringWidth(text), base, detailColor | 0xFF000000, shadow);
            g.dispose();
        }
        String key = Math.round(x) + " " + Math.round(y) + " " + Math.round(z), now = text + detail;
        if (!now.equals(shown.put(key, now))) say("label " + now + " at " + key);
    }
}
