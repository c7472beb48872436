/*
 * Parses and validates a one-line HUD overlay from manifest properties, then renders it by filling
 * placeholders with the player's block position and frame rate.
 */
package neutron.core.packages;

import java.io.IOException;
import java.util.Properties;

/** A small, declarative HUD overlay described by a package JAR's manifest. */
public final class HudPackage {
    public final String id;
    public final String template;

    private HudPackage(String id, String template) {
        this.id = id;
        this.template = template;
    }

    /** Parses the v1 package contract from manifest text. */
    public static HudPackage parse(String filename, String manifest) throws IOException {
        Properties data = new Properties();
        data.load(new java.io.StringReader(manifest));
        String id = data.getProperty("id", "");
        String template = data.getProperty("text", "");
        // Example: id "abc.clock-2" needs filename "abc.clock-2.jar". Each part of the id is 1 to
        // 31 characters and starts with a letter.
        if (!"1".equals(data.getProperty("api"))
                || !id.matches("[a-z][a-z0-9-]{0,30}\\.[a-z][a-z0-9-]{0,30}")
                || !filename.equals(id + ".jar")
                || template.trim().isEmpty() || template.length() > 128
                || template.chars().anyMatch(Character::isISOControl)) {
            throw new IOException("Invalid v1 HUD manifest");
        }
        // Removing the four known placeholders leaves only literal text, so any remaining brace,
        // such as "{speed}" or a lone "{", is rejected.
        String literal = template
                .replace("{x}", "").replace("{y}", "")
                .replace("{z}", "").replace("{fps}", "");
        if (literal.contains("{") || literal.contains("}")) {
            throw new IOException("Unknown HUD field");
        }
        return new HudPackage(id, template);
    }

    public String render(double x, double y, double z, int fps) {
        return template.replace("{x}", block(x)).replace("{y}", block(y))
                .replace("{z}", block(z)).replace("{fps}", Integer.toString(fps));
    }

    private static String block(double position) {
        // Flooring gives the containing block: -0.5 becomes -1, where a plain cast would give 0.
        return Long.toString((long) Math.floor(position));
    }
}
