/*
 * Loads the auto-reply rules from neutron/autotextactions.json in the game directory. The file is a
 * JSON array of rules, each an object with "match", a regular expression searched for in every
 * incoming chat line, and "reply", the chat message or /command sent back, for example
 * [{"match": "^Welcome", "reply": "Hello!"}]. Entries that are not such objects, whose pattern does
 * not compile or whose reply is empty, too long or holds control or formatting characters are
 * skipped. A missing, unreadable or invalid file loads no rules.
 */
package neutron.core.module.config.autotext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.Json;

/** Reads the auto-reply rule file into an AutoTextRules. */
public final class AutoTextConfig {
    /** Longest reply the chat accepts. */
    static final int MAX_REPLY = 256;
    private static final long MAX_BYTES = 1 << 20;

    private AutoTextConfig() {}

    public static Path file(Path gameDirectory) {
        return gameDirectory.resolve("neutron").resolve("autotextactions.json");
    }

    /** Replaces the rules with the file's rules; any failure leaves no rules loaded. */
    public static void load(Path gameDirectory, AutoTextRules rules) {
        List<AutoTextRules.Rule> loaded = new ArrayList<>();
        Path file = file(gameDirectory);
        try {
            if (Files.size(file) > MAX_BYTES) throw new IOException("File is larger than 1 MiB");
            Object document = Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            if (!(document instanceof List)) throw new IOException("Expected a JSON array of rules");
            for (Object item : (List<?>) document) {
                AutoTextRules.Rule rule = rule(item);
                if (rule != null) loaded.add(rule);
            }
        } catch (NoSuchFileException absent) {
            // No file simply means no rules.
        } catch (IOException | Json.ParseException | RuntimeException failure) {
            loaded.clear();
            ConfigDiagnostics.failure("load", file, failure);
        }
        rules.replace(loaded);
    }

    private static AutoTextRules.Rule rule(Object item) {
        if (!(item instanceof Map)) return null;
        Object match = ((Map<?, ?>) item).get("match");
        Object reply = ((Map<?, ?>) item).get("reply");
        if (!(match instanceof String) || ((String) match).isEmpty() || !(reply instanceof String)) return null;
        String text = ((String) reply).trim();
        if (text.isEmpty() || text.length() > MAX_REPLY
                || text.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '\u00a7')) return null;
        try {
            return new AutoTextRules.Rule(Pattern.compile((String) match), text);
        } catch (PatternSyntaxException invalid) {
            return null;
        }
    }
}
