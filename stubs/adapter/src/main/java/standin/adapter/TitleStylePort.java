/*
 * Stand-in version adapter, not a real one: the on-screen title and subtitle (the client's title and
 * subtitle fields, e.g. "set title Hello"). The game draws the title white at four times its text
 * size in the middle of the screen and the subtitle at twice below it; an installed style policy
 * gives each one's colour (alpha 0 hides it), a scale on top, a downward offset in GUI pixels and
 * the shadow. What is drawn is printed when it changes.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import neutron.spi.port.TitleStyleAccess;
import standin.game.Hooks;

final class TitleStylePort extends Port implements TitleStyleAccess, Hooks {
    private Policy policy;
    private String shown;

    TitleStylePort(StandInAdapter adapter) {
        super(adapter);
        // It stands for the game's title drawing, which runs with or without a style.
        listen(true);
    }

    @Override
    public void policy(Policy policy) {
        this.policy = policy;
    }

    @Override
    public void hud(BufferedImage frame, float partialTicks) {
        if (mc.title.isEmpty() && mc.subtitle.isEmpty()) {
            shown = null;
            return;
        }
        Policy style = policy;
        float scale = style == null ? 1 : style.scale();
        float offset = style == null ? 0 : style.offsetPixels() * (float) mc.guiScale;
        boolean shadow = style == null || style.shadow();
        int title = style == null ? 0xFFFFFFFF : style.color(false, 0xFFFFFFFF);
        int subtitle = style == null ? 0xFFFFFFFF : style.color(true, 0xFFFFFFFF);
        Graphics2D g = frame.createGraphics();
        float middle = frame.getHeight() / 2f + offset;
        draw(g, frame.getWidth(), mc.title, 64 * scale, middle - 8 * scale, title, shadow);
        draw(g, frame.getWidth(), mc.subtitle, 32 * scale, middle + 32 * scale, subtitle, shadow);
        g.dispose();
        String now = "title \"" + mc.title + "\" " + Integer.toHexString(title) + " subtitle \"" + mc.subtitle + "\" "
                + Integer.toHexString(subtitle) + " scale " + scale + " offset " + offset + " shadow " + shadow;
        if (!now.equals(shown)) say(now);
        shown = now;
    }

    private static void draw(Graphics2D g, int width, String text, float size, float base, int argb, boolean shadow) {
        if (text.isEmpty() || argb >>> 24 == 0) return;
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(1, Math.round(size))));
        float left = (width - g.getFontMetrics().stringWidth(text)) / 2f;
        drawText(g, text, left, base, argb, shadow);
    }
}
