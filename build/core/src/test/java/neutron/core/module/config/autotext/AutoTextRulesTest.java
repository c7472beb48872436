/*
 * Writes a rules file at the path AutoTextConfig.file gives for the game directory, loads it into
 * AutoTextRules, and drives respond with a clock read from the now array. respond returns whether
 * a reply was sent. A matching line sends only once MIN_INTERVAL has passed since the last reply
 * that was actually sent. A missing file loads no rules, and nothing responds.
 */
package neutron.core.module.config.autotext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoTextRulesTest {
    @TempDir Path game;

    @Test
    void loadsValidRulesAndRateLimitsReplies() throws Exception {
        long[] now = {0};
        AutoTextRules rules = new AutoTextRules(() -> now[0]);
        Files.createDirectories(game.resolve("neutron"));
        // The array mixes usable rules with an invalid regex "(" and a bare number 3. Loading must
        // not fail on these, since the Welcome and ping rules still work afterwards.
        Files.write(AutoTextConfig.file(game), ("[{\"match\": \"^Welcome\", \"reply\": \"Hello!\"},"
                + " {\"match\": \"(\", \"reply\": \"bad pattern\"}, {\"match\": \"x\", \"reply\": \"\u00a7c\"},"
                + " 3, {\"match\": \"ping\", \"reply\": \" /pong \"}]").getBytes(StandardCharsets.UTF_8));
        AutoTextConfig.load(game, rules);
        List<String> sent = new ArrayList<>();

        // No rule matches, so false is returned and nothing is added to sent.
        assertFalse(rules.respond("nothing here", sent::add));
        // The Welcome reply is sent at time 0, and that send starts the interval.
        assertTrue(rules.respond("Welcome to the server", sent::add));
        // Within the interval nothing is sent, even for a matching line.
        now[0] = AutoTextRules.MIN_INTERVAL - 1;
        assertFalse(rules.respond("ping", sent::add));
        // At exactly MIN_INTERVAL the reply goes out, so a gap equal to the interval is enough.
        now[0] = AutoTextRules.MIN_INTERVAL;
        assertTrue(rules.respond("ping", sent::add));
        // The ping reply was written as " /pong " and arrives trimmed.
        assertEquals(List.of("Hello!", "/pong"), sent);
        // A reply the output refuses does not start a new interval.
        now[0] = 3 * AutoTextRules.MIN_INTERVAL;
        assertFalse(rules.respond("ping", text -> false));
        // canSend is still true because the refused send did not record a new time.
        assertTrue(rules.canSend());
    }

    @Test
    void missingFileLoadsNoRules() {
        AutoTextRules rules = new AutoTextRules(() -> 0);
        AutoTextConfig.load(game, rules);
        assertFalse(rules.respond("anything", text -> true));
    }
}
