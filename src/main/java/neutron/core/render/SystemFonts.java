/*
 * Builds the choices for the font family setting: the two built-in names always come first, then
 * installed physical families that can show a basic Latin sample. The first access to the nested
 * holder starts the enumeration on the default async executor and chains the choice list onto it.
 * Readers use getNow and never wait, except awaitChoices, which joins. face turns a chosen name
 * back into a size-1 font and returns null for anything the list would not offer.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/**
 * Choices for the font family setting: the two built-in fonts first, then the installed physical families,
 * enumerated asynchronously. Until the enumeration finishes only the built-ins are offered.
 */
public final class SystemFonts {
    public static final String MODULE = "Font";
    public static final String SETTING = "Font Family";

    /** The two built-ins, in choice order. */
    public static final String NEUTRON = "Neutron";
    public static final String MINECRAFT = "Minecraft";

    /**
     * Returned as is by builtinChoices, and by choices while the enumeration is pending.
     */
    private static final List<String> BUILTIN =
            Collections.unmodifiableList(Arrays.asList(NEUTRON, MINECRAFT));

    /** Background enumeration of installed faces, started on first use, and the choices derived from it. */
    private static final class Installed {
        /**
         * Initialising this holder class starts the enumeration on the first access to either
         * field, and makes both fields visible to all threads.
         */
        static final CompletableFuture<Font[]> FACES = CompletableFuture.supplyAsync(SystemFonts::findFaces);
        static final CompletableFuture<List<String>> CHOICES =
                FACES.thenApplyAsync(faces -> choices(families(faces)));
    }

    private static final Font[] NO_FACES = new Font[0];

    private static Font[] findFaces() {
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        } catch (RuntimeException | LinkageError unavailable) {
            // Any runtime or linkage failure yields no faces, which leaves only the built-ins.
            return new Font[0];
        }
    }

    /**
     * Case-insensitive, alphabetically sorted family names of the physical faces that can display a basic
     * Latin sample, excluding the built-in names.
     */
    private static Map<String, String> families(Font[] faces) {
        // Keys compare case-insensitively, so differently cased spellings of one family collapse
        // into one entry; putIfAbsent keeps the first spelling seen.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Font face : faces) {
            String name = face.getFamily(Locale.ROOT);
            // canDisplayUpTo returns -1 only when the whole sample is displayable.
            if (!isPhysical(face) || face.canDisplayUpTo("AaZz") != -1 || NEUTRON.equalsIgnoreCase(name)
                    || MINECRAFT.equalsIgnoreCase(name)) continue;
            result.putIfAbsent(name, name);
        }
        return result;
    }

    private static List<String> choices(Map<String, String> families) {
        List<String> choices = new ArrayList<>();
        choices.add(NEUTRON);
        choices.add(MINECRAFT);
        // The values come out in case-insensitive alphabetical order.
        choices.addAll(families.values());
        return Collections.unmodifiableList(choices);
    }

    /** False for Java's logical fonts and the LastResort fallback font. */
    static boolean isPhysical(Font candidate) {
        String family = candidate.getFamily(Locale.ROOT);
        return !family.equals(Font.DIALOG) && !family.equals(Font.DIALOG_INPUT) && !family.equals(Font.SERIF)
                && !family.equals(Font.SANS_SERIF) && !family.equals(Font.MONOSPACED)
                && !"LastResort".equalsIgnoreCase(family) && !"LastResort".equalsIgnoreCase(candidate.getPSName());
    }

    static Font[] installedFaces() {
        // Returns no faces until the enumeration finishes.
        return Installed.FACES.getNow(NO_FACES);
    }

    /** True once the installed-font enumeration has finished. */
    static boolean facesReady() {
        return Installed.FACES.isDone();
    }

    /** Never blocks: returns the built-ins until the enumeration has finished. */
    public static List<String> choices() {
        return Installed.CHOICES.getNow(BUILTIN);
    }

    public static List<String> builtinChoices() {
        return BUILTIN;
    }

    /** Blocks until the installed-font enumeration has finished. */
    static List<String> awaitChoices() {
        // Blocks the calling thread for the whole enumeration if it is still running.
        return Installed.CHOICES.join();
    }

    /**
     * A size-1 physical font for {@code family}, or {@code null} for the built-ins, unknown families, and
     * faces that cannot display a basic Latin sample.
     */
    static Font face(String family, int style) {
        if (family == null || NEUTRON.equalsIgnoreCase(family) || MINECRAFT.equalsIgnoreCase(family)) return null;
        Font font = new Font(family, style, 1);
        // An unknown name still yields a Font, but with a different family, so the family
        // comparison rejects it.
        return isPhysical(font) && family.equalsIgnoreCase(font.getFamily(Locale.ROOT))
                && font.canDisplayUpTo("AaZz") == -1 ? font : null;
    }
}
