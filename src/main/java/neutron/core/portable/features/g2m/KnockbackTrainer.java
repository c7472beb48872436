/*
 * Drives a KnockbackHistory from the knockback port's listener callbacks and draws it as HUD rows.
 * The port calls hurt, motion and tick after enable registers this listener, and disable
 * unregisters it and resets the state. Each callback and collect first run sync, which clears the
 * history whenever the player context token changes and ignores input while there is no token.
 * collect renders a header, up to History Size readings newest first, and an average row when Show
 * Average is set.
 */
package neutron.core.portable.features.g2m;

import java.util.Locale;

import neutron.core.features.knockbacktrainer.KnockbackHistory;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mKnockback;
import neutron.spi.port.G2mPlayerContext;

/** Portable HUD showing velocity changes reported by the knockback port. */
final class KnockbackTrainer
	extends HudFeature<G2mKnockback> implements G2mKnockback.Listener
{
	private final KnockbackHistory history = new KnockbackHistory();
	private final G2mPlayerContext context;
	/**
	 * Last context token, compared by identity in sync.
	 */
	private Object last;

	KnockbackTrainer(VersionAdapter adapter)
	{
		super("Knockback Trainer", adapter, G2mKnockback.class,
			HudLayout.Anchor.RIGHT, -24, -60, 80, 45, Plate.STANDARD,
			"{label}{gap}{value}", G2mPlayerContext.class);
		define("History Size", 4);
		define("Show Average", true);
		context = (G2mPlayerContext)adapter.feature(G2mPlayerContext.class)
			.orElse(null);
	}

	private boolean sync()
	{
		Object token = context.current();
		if (last != token)
		{
			last = token;
			history.clear();
		}
		return token != null;
	}

	@Override
	public void enable()
	{
		port.listen(this);
	}

	@Override public void hurt() { if (sync()) history.hurt(); }
	@Override
	public void motion(double dx, double dy, double dz)
	{
		if (sync())
			history.motionChanged(dx, dy, dz);
	}
	@Override public void tick() { if (sync()) history.tick(); }

	@Override
	public void disable()
	{
		port.listen(null);
		history.clear();
		last = null;
	}

	@Override
	void collect()
	{
		if (!sync())
			return;
		// The History Size setting is read with bounds 1 and 8, and count never exceeds the
		// readings actually stored.
		int count = Math.min(history.size(), integer("History Size", 1, 8));
		// dim keeps the RGB of the configured colour and replaces its alpha with 0xA6.
		int normal = color("Color"), dim = normal & 0x00FFFFFF | 0xA6000000;
		reading("Knockback", " ", "(blocks/tick)", null, normal);
		// With no readings, one dimmed placeholder row stands in, without a gap when the label
		// renders empty.
		if (count == 0)
			reading("", string("Label").isEmpty() ? "" : " ",
				"Waiting for a hit", null, dim);
		for (int i = 0; i < count; i++)
		{
			KnockbackHistory.Reading sample = history.newest(i);
			reading(i == 0 ? "Last" : "#" + (i + 1), i == 0 ? "   " : "     ",
				"No velocity observed", sample,
				i == 0 && sample != null ? normal : dim);
		}
		// Averages the same count rows; the result is null when all of them are missing, and then
		// no average row appears.
		KnockbackHistory.Reading average = history.average(count);
		if (average != null && flag("Show Average"))
			reading("Avg", "   ", "", average, normal);
	}

	private void reading(String label, String gap, String value,
		KnockbackHistory.Reading sample, int color)
	{
		String h = "", v = "";
		if (sample != null)
		{
			// Locale.ROOT keeps a dot as the decimal separator, and positive vertical values gain
			// a plus, so 0.1 becomes +0.100.
			h = String.format(Locale.ROOT, "%.3f", sample.horizontal);
			v = (sample.vertical > 0 ? "+" : "")
				+ String.format(Locale.ROOT, "%.3f", sample.vertical);
			value = "H " + h + "  V " + v;
		}
		row(label, value, color, "gap", gap, "horizontal", h, "vertical", v);
	}
}
