/*
 * Maps the Render Details mode names to the integers the render details port takes. -1 always
 * means "leave the game's own setting", which is also the answer for null or an unknown name.
 */
package neutron.core.features.renderdetails;

/** Render detail mode names and their port values. */
public final class DetailMode {
    /** Cloud Quality choices, in port order after Vanilla: Off 0, Fast 1, Fancy 2. */
    private static final String[] CLOUDS = {"Vanilla", "Off", "Fast", "Fancy"};
    /** Choices of the on/off details: Off 0, On 1. */
    private static final String[] TOGGLES = {"Vanilla", "Off", "On"};

    private DetailMode() {}

    public static int cloud(String name) {
        return index(CLOUDS, name);
    }

    public static int toggle(String name) {
        return index(TOGGLES, name);
    }

    private static int index(String[] names, String name) {
        // Vanilla sits at index 0, so it and every unknown name come out as -1.
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(name)) return i - 1;
        }
        return -1;
    }
}
