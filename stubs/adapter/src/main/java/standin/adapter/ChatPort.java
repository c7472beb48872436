/*
 * Stand-in version adapter, not a real one: ChatAccess over the stand-in game's chat. While a
 * presentation is installed, each received line is wrapped once as a Message with the time the
 * chat first showed it (0 for lines received before the presentation, which then get no stamp),
 * and every frame the chat shows the presentation's rows of the newest lines up to its history
 * limit, as prefix + text + suffix. The stand-in draws plain text, so it drops the formatting codes
 * from what it draws; each new newest row is printed with them, e.g.
 * "[ChatAccess] row §7§o[3:07] §rhello §7(x2)". The rows' background is the presentation's colour
 * for the game's, a new newest line slides in by the presentation's progress since the chat first
 * showed it, and a mouse button on a drawn row while the chat screen is open puts the presentation's
 * text to copy on the game's clipboard; each is printed ("background 80000000 -> 40ff0000",
 * "slide 0.75", "copied hello"). Without a presentation the game shows its own lines.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import neutron.spi.port.ChatAccess;
import standin.game.Hooks;

final class ChatPort extends Port implements ChatAccess, Hooks {
    private Presentation presentation;
    /** The received lines wrapped, oldest first. */
    private final List<Line> lines = new ArrayList<>();
    private String newest, background, slide;
    /** The rows the last frame drew, oldest first. */
    private final List<Row> drawnRows = new ArrayList<>();

    ChatPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setPresentation(Presentation next) {
        if (presentation == null) {
            lines.clear();
            for (String text : mc.chat) lines.add(new Line(text, 0));
        }
        presentation = next;
        newest = null;
        listen(next != null);
        say(next == null ? "presentation vanilla" : "presentation history " + next.historyLimit()
                + " shadow " + next.textShadow() + " scale " + next.scale(1f));
    }

    @Override
    public List<String> chatShown(List<String> received, List<String> shown) {
        if (lines.size() > received.size()) lines.subList(received.size(), lines.size()).clear();
        for (int i = lines.size(); i < received.size(); i++) lines.add(new Line(received.get(i), System.currentTimeMillis()));
        List<Line> newestFirst = new ArrayList<>();
        for (int i = lines.size() - 1; i >= 0 && newestFirst.size() < presentation.historyLimit(); i--) newestFirst.add(lines.get(i));
        List<Row> rows = presentation.rows(newestFirst);
        if (rows.isEmpty()) return List.of();
        Row first = rows.get(0);
        String row = first.prefix + first.message.plainText() + first.suffix;
        if (!row.equals(newest)) say("row " + (newest = row));
        List<String> drawn = new ArrayList<>();
        drawnRows.clear();
        for (int i = Math.min(10, rows.size()) - 1; i >= 0; i--) {
            Row each = rows.get(i);
            drawnRows.add(each);
            drawn.add((each.prefix + each.message.plainText() + each.suffix).replaceAll("§.", ""));
        }
        return drawn;
    }

    @Override
    public int chatBackground(int argb) {
        if (presentation == null) return argb;
        int used = presentation.background(argb);
        String line = String.format(Locale.ROOT, "background %08x -> %08x", argb, used);
        if (!line.equals(background)) say(background = line);
        return used;
    }

    @Override
    public float chatSlide(float progress) {
        if (presentation == null || lines.isEmpty()) return progress;
        float used = presentation.slide((System.currentTimeMillis() - lines.get(lines.size() - 1).receivedMillis) * 1_000_000L);
        String line = String.format(Locale.ROOT, "slide %.2f", used);
        if (!line.equals(slide)) say(slide = line);
        return used;
    }

    @Override
    public void chatClicked(int row, int button, boolean pressed) {
        String text = presentation == null || row >= drawnRows.size() ? null : presentation.textToCopy(drawnRows.get(row), button, pressed);
        if (text == null) return;
        mc.clipboard = text;
        say("copied " + text);
    }

    /** One received line as the host keeps it; its text stacks with the same text. */
    private record Line(String plainText, long receivedMillis) implements Message {
        @Override public Object stackingKey() { return plainText; }
    }
}
