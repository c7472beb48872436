/*
 * Turns a settings map into fixed chat presentation choices and groups a message list into display
 * rows. The constructor reads every setting once, clamping numbers and falling back to defaults,
 * so later calls only read final fields. rows attaches each message, up to the history limit, to a
 * new or existing group by stacking key. It then emits one row per group, with an optional
 * timestamp prefix and a repeat-count suffix.
 */
package neutron.core.portable.features.chat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import neutron.core.features.chat.ChatDecoration;
import neutron.spi.port.ChatAccess;

/** Returns normalized rendering work for the adapter's native chat lines. */
final class ChatLayout implements ChatAccess.Presentation {
	/**
	 * Matches a line made only of three or more dash, box-drawing, underscore, equals or em-dash
	 * characters, and the trimmed plain text must match in full.
	 */
	private static final Pattern SEPARATOR = Pattern.compile("[-─━_=—]{3,}");
	private static final String GRAY = "§7";

	private final DateTimeFormatter timestamp;
	private final String timePrefix;
	private final String timeSuffix;
	private final boolean compact;
	private final boolean ignoreBlank;
	private final boolean ignoreSeparator;
	private final int limit;
	private final int windowMillis;
	private final int rgb;
	private final float opacity;
	private final float customScale;
	private final boolean shadow;
	private final long slideDuration;

	ChatLayout(Map<String, Object> settings, ZoneId zone) {
		if (settings == null) settings = Collections.emptyMap();
		boolean twelve = flag(settings, "12-hour Clock", true);
		timestamp = flag(settings, "Timestamps", false)
			? ChatDecoration.timeFormat(twelve,
				flag(settings, "Show Seconds", false),
				flag(settings, "Show AM/PM", false), zone)
			: null;
		boolean brackets = flag(settings, "Timestamp Brackets", true);
		// The prefix always starts gray and then adds the italic and bold codes when enabled; the
		// suffix resets formatting after a space so message text does not inherit the timestamp
		// style.
		timePrefix = GRAY
			+ (flag(settings, "Timestamp Italics", true) ? "§o" : "")
			+ (flag(settings, "Timestamp Bold", false) ? "§l" : "")
			+ (brackets ? "[" : "");
		timeSuffix = (brackets ? "]" : "") + " §r";
		compact = flag(settings, "Compact Duplicates", false);
		// Zero turns time-based grouping off, and rows then matches adjacent messages only;
		// otherwise the window is whole seconds from 1 to 60, so a setting of 12.4 gives 12000 ms.
		windowMillis = flag(settings, "Time-based Compaction", true)
			? 1000 * (int) number(settings, "Compaction Window (s)", 1, 60, 1, 10) : 0;
		ignoreBlank = flag(settings, "Ignore Blank Lines", false);
		ignoreSeparator = flag(settings, "Ignore Separator Lines", false);
		limit = flag(settings, "Longer History", true) ? 1000 : 100;
		shadow = flag(settings, "Text Shadow", true);
		opacity = number(settings, "Background Opacity", 0, 1, 0.05, 1);
		rgb = color(settings.get("Background Color"));
		// Zero means keep the vanilla scale, and it cannot collide with a configured value because
		// the clamped range starts at 0.25.
		customScale = flag(settings, "Override Chat Scale", false)
			? number(settings, "Chat Scale", 0.25, 1.5, 0.05, 1) : 0;
		// Higher speeds shorten the slide: the default speed 3 gives 120,000,000 ns, and speed 10
		// gives 36,000,000 ns.
		slideDuration = flag(settings, "Smooth Chat", true)
			? 360_000_000L / (int) number(settings, "Smooth Chat Speed", 1, 10, 1, 3) : 0;
	}

	/**
	 * Groups repeated messages by stacking key, either adjacent ones or those within the
	 * compaction window, while preserving each message's native object. A content match
	 * without a stacking key never compacts.
	 */
	@Override public List<ChatAccess.Row> rows(List<? extends ChatAccess.Message> messages) {
		List<Group> grouped = new ArrayList<>();
		Map<Object, List<Group>> timed = new HashMap<>();
		Group last = null;
		for (int i = 0; i < Math.min(limit, messages.size()); i++) {
			ChatAccess.Message message = messages.get(i);
			Object stackingKey = compact ? message.stackingKey() : null;
			if (stackingKey != null) {
				String plain = message.plainText().trim();
				// Blank or separator lines lose their key when the matching option is on, so they
				// always get a row of their own.
				if ((ignoreBlank && plain.isEmpty())
						|| (ignoreSeparator && SEPARATOR.matcher(plain).matches()))
					stackingKey = null;
			}
			Group selected = null;
			if (stackingKey != null) {
				if (windowMillis == 0) {
					// Without a window only the previous message's group can absorb this one, so
					// A, B, A gives three rows.
					if (last != null && stackingKey.equals(last.key)) selected = last;
				} else if (message.receivedMillis() > 0) {
					for (Group candidate : timed.computeIfAbsent(
							stackingKey, ignored -> new ArrayList<>())) {
						// A group matches when its first message arrived at or after this one and
						// at most windowMillis later; the earliest-created such group wins.
						long age = candidate.first.receivedMillis() - message.receivedMillis();
						if (age >= 0 && age <= windowMillis) { selected = candidate; break; }
					}
					if (selected == null) {
						selected = new Group(message, stackingKey);
						timed.get(stackingKey).add(selected);
						grouped.add(selected);
					}
				}
			}
			if (selected == null) {
				selected = new Group(message, stackingKey);
				grouped.add(selected);
			}
			selected.count++;
			last = selected;
		}
		List<ChatAccess.Row> rows = new ArrayList<>(grouped.size());
		for (Group group : grouped) {
			long received = group.first.receivedMillis();
			// Each row is stamped with the receive time of its group's first message, and a
			// non-positive time gives no stamp.
			String time = timestamp != null && received > 0
				? timePrefix + timestamp.format(Instant.ofEpochMilli(received)) + timeSuffix
				: "";
			rows.add(new ChatAccess.Row(group.first, time,
				group.count > 1 ? " " + GRAY + "(x" + group.count + ")" : ""));
		}
		return rows;
	}

	@Override public String textToCopy(ChatAccess.Row hit, int button, boolean pressed) {
		// Plain text is returned only for a press of button 2 on a hit row; every other input
		// gives null.
		return hit != null && button == 2 && pressed ? hit.message.plainText() : null;
	}

	@Override public int historyLimit() { return limit; }
	@Override public int background(int vanillaArgb) {
		return ChatDecoration.background(vanillaArgb, rgb, opacity);
	}
	@Override public boolean textShadow() { return shadow; }
	@Override public float scale(float vanillaScale) {
		return customScale == 0 ? vanillaScale : customScale;
	}
	@Override public float slide(long elapsedNanos) {
		return ChatDecoration.slide(elapsedNanos, slideDuration);
	}

	private static final class Group {
		final ChatAccess.Message first;
		final Object key;
		int count;
		Group(ChatAccess.Message first, Object key) {
			this.first = first;
			this.key = key;
		}
	}

	private static boolean flag(Map<String, Object> settings, String key, boolean fallback) {
		Object value = settings.get(key);
		return value instanceof Boolean ? (Boolean) value : fallback;
	}

	private static float number(
			Map<String, Object> settings, String key, double min, double max, double step, double fallback) {
		Object value = settings.get(key);
		double raw = value instanceof Number ? ((Number) value).doubleValue() : fallback;
		raw = Double.isFinite(raw) ? Math.max(min, Math.min(max, raw)) : fallback;
		// Snaps to the step grid counted from min: chat scale 0.33 becomes 0.25 plus round(1.6)
		// steps, which is 0.35.
		return (float) (min + Math.round((raw - min) / step) * step);
	}

	private static int color(Object value) {
		// Only the low 24 bits are kept, so any alpha is dropped; #FF8800 and FF8800 both parse as
		// hex, and unparsable or absent values give black.
		if (value instanceof Number) return ((Number) value).intValue() & 0x00FF_FFFF;
		if (value instanceof String) {
			String hex = (String) value;
			try {
				return (int) (Long.parseLong(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0x00FF_FFFF);
			} catch (NumberFormatException ignored) {
				return 0;
			}
		}
		return 0;
	}
}
