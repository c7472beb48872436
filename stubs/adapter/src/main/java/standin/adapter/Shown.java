/*
 * Stand-in version adapter, not a real one: what a port showed in the last frame, one line a
 * thing. Each frame's lines are compared with the last ones, and the port prints only the lines
 * that appeared and, prefixed "gone", those that went, so a run shows each change once.
 */
package standin.adapter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Shown {
    private Set<String> last = new LinkedHashSet<>();

    void update(Port port, List<String> lines) {
        Set<String> now = new LinkedHashSet<>(lines);
        for (String line : last) if (!now.contains(line)) port.say("gone " + line);
        for (String line : now) if (!last.contains(line)) port.say(line);
        last = now;
    }

    void clear() {
        last = new LinkedHashSet<>();
    }
}
