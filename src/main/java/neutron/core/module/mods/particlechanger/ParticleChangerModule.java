/*
 * Adjusts client-side particles through the injected access objects, answering hook calls about
 * dropping, copying, crit and enchant strikes, potion color, scale and tint. The multiplier works
 * both ways: below 1 skipParticle drops particles at random, and above 1 copyParticle spawns extra
 * copies and records them per source so that onDisable can remove them. styleParticle expects
 * enter true before a particle renders and false after it, since only one captured style is held
 * at a time.
 */
package neutron.core.module.mods.particlechanger;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import neutron.core.features.particlechanger.ParticleDensity;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

public final class ParticleChangerModule extends Module
{
	private static final int HUGE_EXPLOSION_ID = 2;
	private static final int FIREWORK_SPARK_ID = 3;
	private final NumberSetting multiplier;
	private final NumberSetting scale;
	private final BoolSetting alwaysCrit;
	private final BoolSetting alwaysEnchant;
	private final BoolSetting hideFirstPerson;
	private final BoolSetting hideBlocks;
	private final BoolSetting hideAll;
	private final BoolSetting hideCrit;
	private final BoolSetting hideExplosions;
	private final BoolSetting hideSmoke;
	private final BoolSetting overlayColor;
	private final ColorSetting color;
	private final RenderAccess.Particles particles;
	private final RenderAccess.ParticleCopies copies;
	private final RenderAccess.ParticleStyle style;
	/**
	 * Copies spawned per source; the keys and the set entries are both held weakly, so entries
	 * drop out once nothing else references them.
	 */
	private final Map<Object, Set<Object>> extraParticles = new WeakHashMap<>();
	/**
	 * Set while copyParticle spawns, so a re-entrant call for a copy returns early instead of
	 * copying the copy.
	 */
	private boolean copying;
	/**
	 * Style captured for the particle now being rendered; null when nothing is tinted.
	 */
	private RenderAccess.ParticleStyle.Snapshot styledParticle;
	
	public ParticleChangerModule(GameAccess game, RenderAccess.Particles particleAccess, RenderAccess.ParticleCopies copyAccess,
			RenderAccess.ParticleStyle styleAccess)
	{
		super(game, "Particle Changer", "Customize client-side particles and hit effects.", Category.RENDER);
		multiplier = register(new NumberSetting("Particle Multiplier", 0.25, 10, 0.25, 1));
		scale = register(new NumberSetting("Scale", 0.25, 2, 0.25, 1));
		alwaysCrit = register(new BoolSetting("Always Crit Strikes", false));
		alwaysEnchant = register(new BoolSetting("Always Enchant Strikes", false));
		hideFirstPerson = register(new BoolSetting("Hide First-Person Potion Particles", false));
		hideBlocks = register(new BoolSetting("Hide Block Break Particles", false));
		hideAll = register(new BoolSetting("Hide All Particles", false));
		hideCrit = register(new BoolSetting("Hide Hit Particles", false));
		hideExplosions = register(new BoolSetting("Hide Explosion Particles", false));
		hideSmoke = register(new BoolSetting("Hide Smoke Particles", false));
		overlayColor = register(new BoolSetting("Overlay Color", false));
		color = register(new ColorSetting("Color", 0xffffff));
		particles = particleAccess;
		copies = copyAccess;
		style = styleAccess;
	}
	
	public boolean skipParticle(Object particle)
	{
		if(hidden(particle))
			return true;
		double value = multiplier.getDouble();
		// Thins only below 1: at 0.25 the count is 1 when the sample is under 0.25 and 0
		// otherwise, so about a quarter of particles survive.
		return value < 1 && particleCount(value, ThreadLocalRandom.current().nextDouble()) == 0;
	}
	
	public boolean critical(boolean vanilla, Object target)
	{
		// && binds tighter than ||, so a vanilla crit always stays a crit, and the setting adds
		// crits only when isLocalPlayer(target) holds.
		return vanilla || alwaysCrit.isOn() && particles.isLocalPlayer(target);
	}
	
	public float enchantCritical(float vanillaLevel, Object target)
	{
		// Upgrades only a level of 0 or less to 1; a positive vanilla level passes through
		// unchanged.
		return vanillaLevel <= 0 && alwaysEnchant.isOn() && particles.isLocalPlayer(target) ? 1 : vanillaLevel;
	}
	
	public int potionColor(int vanillaColor, Object target)
	{
		// Gives 0 instead of the vanilla color only for the local player in first person.
		return hideFirstPerson.isOn() && particles.isLocalPlayer(target) && particles.isFirstPerson() ? 0 : vanillaColor;
	}
	
	private boolean hidden(Object particle)
	{
		return hideAll.isOn() || hideBlocks.isOn() && particles.isBlockDebris(particle)
				|| hideCrit.isOn() && particles.isCrit(particle) || hideExplosions.isOn() && particles.isExplosion(particle)
				|| hideSmoke.isOn() && particles.isSmoke(particle);
	}
	
	public void copyParticle(Object created, Object source, int particleId, double x, double y, double z, double dx, double dy, double dz, int[] arguments)
	{
		double value = multiplier.getDouble();
		// Copies only above 1, and never for hidden particles, the two excluded IDs, or while
		// already copying.
		if(copies == null || copying || created == null || value <= 1 || particleId == HUGE_EXPLOSION_ID
				|| particleId == FIREWORK_SPARK_ID || hidden(created))
			return;
		// At 2.5 with a sample of 0.3 this gives 3, which is two copies beside the created
		// particle.
		int copiesToSpawn = particleCount(value, ThreadLocalRandom.current().nextDouble());
		copying = true;
		try
		{
			// the original particle already counts as the first one
			for(int i = 1; i < copiesToSpawn && copies.hasRoom(source, created); i++)
			{
				// hasRoom is checked again before each spawn, so the loop can stop early; a null
				// result is not recorded.
				Object copied = copies.spawn(source, particleId, x, y, z, dx, dy, dz, arguments);
				if(copied != null)
					extraParticles.computeIfAbsent(source, ignored -> Collections.newSetFromMap(new WeakHashMap<>())).add(copied);
			}
		}finally
		{
			// Reset in finally, so an exception from spawn cannot leave copying stuck and block
			// every later copy.
			copying = false;
		}
	}
	
	static int particleCount(double multiplier, double randomSample)
	{
		return ParticleDensity.count(multiplier, randomSample);
	}
	
	public float scale(float base)
	{
		return base * scale.getFloat();
	}
	
	public void styleParticle(Object particle, boolean enter)
	{
		if(style == null)
			return;
		if(!enter)
		{
			restoreStyle();
			return;
		}
		// Restores any earlier snapshot first, so a missed exit call cannot leave the previous
		// particle tinted.
		restoreStyle();
		if(overlayColor.isOn())
		{
			styledParticle = style.capture(particle);
			styledParticle.apply(color.get());
		}
	}
	
	private void restoreStyle()
	{
		if(styledParticle != null)
		{
			styledParticle.restore();
			styledParticle = null;
		}
	}
	
	@Override
	protected void onDisable()
	{
		restoreStyle();
		// Hands each source and its surviving copies to copies.remove before the record is
		// cleared.
		if(copies != null)
			extraParticles.forEach(copies::remove);
		extraParticles.clear();
	}
}
