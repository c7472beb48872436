/*
 * Forwards the particle changer settings to a port. configure reads each value under the same
 * names and defaults the module uses, then bundles them into a publish action that calls
 * port.configure. The action runs at once only while enabled, and enable runs the latest one, so
 * configure must come first. disable tells the port to clear.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.ParticleChangerAccess;

final class PortableParticleChanger extends RenderFeature
{
	private final ParticleChangerAccess port;
	private Runnable publish;
	private boolean enabled;
	
	PortableParticleChanger(ParticleChangerAccess port)
	{
		super("Particle Changer", ParticleChangerAccess.class);
		this.port = port;
	}
	
	@Override
	public void configure(Map<String, Object> settings)
	{
		float multiplier = number(settings, "Particle Multiplier", 0.25, 10, 0.25, 1);
		float scale = number(settings, "Scale", 0.25, 2, 0.25, 1);
		boolean overlayColor = flag(settings, "Overlay Color", false);
		int color = color(settings);
		boolean hideAll = flag(settings, "Hide All Particles", false);
		boolean hideBlocks = flag(settings, "Hide Block Break Particles", false);
		boolean hideCrit = flag(settings, "Hide Hit Particles", false);
		boolean hideExplosions = flag(settings, "Hide Explosion Particles", false);
		boolean hideSmoke = flag(settings, "Hide Smoke Particles", false);
		boolean hideFirstPerson = flag(settings, "Hide First-Person Potion Particles", false);
		boolean alwaysCrit = flag(settings, "Always Crit Strikes", false);
		boolean alwaysEnchant = flag(settings, "Always Enchant Strikes", false);
		// The values are captured now, so a later enable publishes exactly this configuration.
		publish = () -> port.configure(multiplier, scale, overlayColor, color, hideAll, hideBlocks, hideCrit, hideExplosions,
				hideSmoke, hideFirstPerson, alwaysCrit, alwaysEnchant);
		if(enabled)
			publish.run();
	}
	
	@Override
	public void enable()
	{
		enabled = true;
		publish.run();
	}
	
	@Override
	public void disable()
	{
		enabled = false;
		port.clear();
	}
}
