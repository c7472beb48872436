/*
 * Holds the loaded auto-reply rules and answers chat lines with them. The first rule whose pattern
 * is found in a line sends its reply, and replies are rate limited: after one is sent, nothing is
 * sent again until MIN_INTERVAL has passed on the given nanosecond clock. The rules are replaced as
 * a whole by AutoTextConfig; answering may run on a chat thread, so both are synchronized.
 */
package neutron.core.module.config.autotext;

import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Auto-reply rules with a shared send rate limit. */
public final class AutoTextRules {
    /** Least time between two sent replies, in nanoseconds. */
    static final long MIN_INTERVAL = 2_000_000_000L;

    private final LongSupplier clock;
    private List<Rule> rules = Collections.emptyList();
    private boolean sent;
    private long lastSent;

    public AutoTextRules(LongSupplier nanoClock) {
        this.clock = nanoClock;
    }

    public synchronized void replace(List<Rule> rules) {
        this.rules = Collections.unmodifiableList(rules);
    }

    /** Whether a reply may be sent now; false while the rate limit holds or no rule is loaded. */
    public synchronized boolean canSend() {
        // Subtracting first keeps the comparison right across nanoTime wraparound.
        return !rules.isEmpty() && (!sent || clock.getAsLong() - lastSent >= MIN_INTERVAL);
    }

    /**
     * Sends the reply of the first rule found in the text, if the rate limit allows. Only a reply
     * that send accepts starts a new interval. Returns whether a reply was sent.
     */
    public synchronized boolean respond(String text, Predicate<String> send) {
        if (text == null || !canSend()) return false;
        for (Rule rule : rules) {
            if (!rule.match.matcher(text).find()) continue;
            if (!send.test(rule.reply)) return false;
            sent = true;
            lastSent = clock.getAsLong();
            return true;
        }
        return false;
    }

    /** A pattern searched for in each chat line and the message sent when it is found. */
    public static final class Rule {
        public final Pattern match;
        public final String reply;

        public Rule(Pattern match, String reply) {
            this.match = match;
            this.reply = reply;
        }
    }
}
