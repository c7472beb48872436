/*
 * Feeds a KnockbackHistory from game hooks and draws it as a HUD list. Hurt callbacks for the
 * local player mark a hit. beforeMotion and afterMotion bracket a motion update so that their
 * difference becomes the velocity change, and onTick advances the pairing window. Every entry
 * point first runs syncContext, which wipes the history and any open snapshot whenever the world
 * or local player object changes, so readings never mix across them. drawHud lists up to History
 * Size readings newest first, plus an optional average.
 */
package neutron.core.module.mods.knockbacktrainer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import neutron.core.features.knockbacktrainer.KnockbackHistory;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Reports local velocity changes from recent hurt callbacks. */
public final class KnockbackTrainerModule extends HudElement
{
	private final NumberSetting historySize = (NumberSetting)register(
		new NumberSetting("History Size", 1, 8, 1, 4));
	private final BoolSetting showAverage =
		(BoolSetting)register(new BoolSetting("Show Average", true));
	private final HudFormat display = new HudFormat(this, style, "",
		"{label}{gap}{value}", "Per row: {label} row name, {gap} spacing, "
			+ "{value} reading or status, {horizontal} and {vertical} speeds.");
	private final RenderAccess.Knockback access;
	private final KnockbackHistory history = new KnockbackHistory();
	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
	 */
	private final DecimalFormat velocityFormat = new DecimalFormat("0.000",
		DecimalFormatSymbols.getInstance(Locale.ROOT));
	/**
	 * Last world and player seen, compared by identity in syncContext.
	 */
	private Object world;
	private Object player;
	/**
	 * Motion captured by beforeMotion and consumed once by afterMotion; null means no bracket is
	 * open.
	 */
	private RenderAccess.Vec before;

	public KnockbackTrainerModule(GameAccess game, RenderAccess.Knockback access)
	{
		super(game, "Knockback Trainer",
			"Shows your velocity change from recent hits.", Category.HUD,
			80, 45, HudLayout.Anchor.RIGHT, -24, -60, -1);
		this.access = access;
	}

	public void recordHurt(Object entity)
	{
		if (entity == access.player() && syncContext(entity))
			history.hurt();
	}

	public void beforeMotion(Object entity)
	{
		Object local = access.player();
		// A null entity is treated as the local player.
		if ((entity == null || entity == local) && syncContext(local))
			before = access.motion(local);
	}

	public void afterMotion(Object entity)
	{
		Object local = access.player();
		if (!(entity == null || entity == local) || !syncContext(local)
			|| before == null)
			return;
		RenderAccess.Vec previous = before;
		// Cleared before use, so a repeated afterMotion without a new beforeMotion records
		// nothing.
		before = null;
		RenderAccess.Vec current = access.motion(local);
		history.motionChanged(current.x - previous.x, current.y - previous.y,
			current.z - previous.z);
	}

	@Override
	public void onTick()
	{
		if (syncContext(access.player()))
		{
			// Drops an unmatched snapshot so that a bracket never spans two ticks.
			before = null;
			history.tick();
		}
	}

	private boolean syncContext(Object local)
	{
		Object currentWorld = access.world();
		if (world != currentWorld || player != local)
		{
			history.clear();
			before = null;
			world = currentWorld;
			player = local;
		}
		// Returns false while no world or player exists, which stops both recording and drawing.
		return world != null && player != null;
	}

	@Override
	protected void onDisable()
	{
		history.clear();
		before = null;
		world = null;
		player = null;
	}

	@Override
	protected void drawHud(Renderer renderer, int screenWidth,
		int screenHeight, float partialTicks)
	{
		if (!syncContext(access.player()))
			return;
		int count = Math.min(history.size(),
			((Double)historySize.get()).intValue());
		KnockbackHistory.Reading average =
			showAverage.isOn() ? history.average(count) : null;
		HudFormat.Line[] lines =
			new HudFormat.Line[1 + Math.max(1, count) + (average == null ? 0 : 1)];
		int[] colors = new int[lines.length];
		lines[0] = row("Knockback", " ", "(blocks/tick)", null);
		if (count == 0)
		{
			// The gap is dropped when the label format renders empty, so the placeholder gets no
			// leading space.
			lines[1] = row("", display.label("").isEmpty() ? "" : " ",
				"Waiting for a hit", null);
			colors[1] = dimColor();
		}
		for (int age = 0; age < count; age++)
		{
			KnockbackHistory.Reading reading = history.newest(age);
			String label = age == 0 ? "Last" : "#" + (age + 1);
			lines[age + 1] = row(label, age == 0 ? "   " : "     ",
				"No velocity observed", reading);
			// Only a newest reading that is non-null gets the full colour; older and missing rows
			// are dimmed.
			colors[age + 1] = age == 0 && reading != null ? color() : dimColor();
		}
		if (average != null)
			lines[count + 1] = row("Avg", "   ", "", average);
		drawValues(renderer, screenWidth, screenHeight, renderer.caption, display,
			colors, lines);
	}

	private HudFormat.Line row(String label, String gap, String fallback,
		KnockbackHistory.Reading reading)
	{
		String horizontal = "", vertical = "", value = fallback;
		if (reading != null)
		{
			horizontal = velocityFormat.format(reading.horizontal);
			// Positive vertical speeds get an explicit plus, the formatter supplies the minus, and
			// zero stays unsigned, so 0.42 shows as +0.420.
			vertical = (reading.vertical > 0 ? "+" : "")
				+ velocityFormat.format(reading.vertical);
			value = "H " + horizontal + "  V " + vertical;
		}
		return display.row(label, value, "gap", gap, "horizontal", horizontal,
			"vertical", vertical);
	}
}
