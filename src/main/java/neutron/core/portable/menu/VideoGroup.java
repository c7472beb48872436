/*
 * A fixed table of video groups, each holding a display label and the module names it may contain.
 * available resolves those names through a lookup that the caller supplies, and keeps only the
 * groups in which at least one name matches.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Portable Video grouping of modules by name. */
public enum VideoGroup {
    QUALITY("Quality", "Dynamic Lights", "Connected Textures", "Better Grass and Snow",
            "Natural Textures", "Custom Colors", "Zoom"),
    DETAILS("Details", "Render Details", "Fog"),
    ANIMATIONS("Animations", "Texture Animations"),
    PERFORMANCE("Performance", "Render Performance");

    public final String label;
    /**
     * The order of names sets the order of modules within a group.
     */
    private final String[] names;

    VideoGroup(String label, String... names) {
        this.label = label;
        this.names = names;
    }

    /** Returns groups containing at least one supported module in stable order. */
    public static <M> Map<VideoGroup, List<M>> available(Function<String, M> find) {
        // EnumMap iterates in declaration order, so groups always come out as Quality, Details,
        // Animations, Performance.
        Map<VideoGroup, List<M>> groups = new EnumMap<>(VideoGroup.class);
        for (VideoGroup group : values()) {
            List<M> available = new ArrayList<>();
            for (String name : group.names) {
                M module = find.apply(name);
                // A null from find marks the module as unsupported; a group left empty is omitted.
                if (module != null) available.add(module);
            }
            if (!available.isEmpty()) groups.put(group, available);
        }
        return groups;
    }
}
