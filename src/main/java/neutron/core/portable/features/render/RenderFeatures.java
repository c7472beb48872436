/*
 * Wires every render feature module into a session. Each module is given the capability ports it
 * needs, looked up on the version adapter. A port the adapter does not offer is passed as null
 * rather than failing registration. Some ports are looked up once and handed to several modules,
 * and item-related modules are delegated to ItemRenderFeatures partway through the sequence.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.BlockSelectionAccess;
import neutron.spi.port.CameraZoomAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.FogControl;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.LegacyHandAccess;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.ParticleAdmission;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ReticleAccess;
import neutron.spi.port.ScreenOverlayAccess;
import neutron.spi.port.ServerConnections;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.TextFieldCalculator;
import neutron.spi.port.WorldColorAccess;
import neutron.spi.port.WorldOverlay;

/** Registers the render feature modules with a session. */
public final class RenderFeatures {
    private RenderFeatures() {}

    public static void register(PortableSession session, VersionAdapter target) {
        session.register(new ThreeDSkins(target.feature(SkinLayers.class).orElse(null)));
        // Wearables also receives the session's local cosmetics, so it sees the session's own
        // state alongside the adapter port.
        session.register(new Wearables(
                target.feature(PlayerWearables.class).orElse(null),
                session.localCosmetics()));
        session.register(new VanillaMenuStyle(
                target.feature(MenuStyleAccess.class).orElse(null),
                session::menuTheme));
        session.register(new Crosshair(target.feature(ReticleAccess.class).orElse(null)));
        // Zoom is the only module here that also gets the adapter's input access. It is registered
        // through the session overload that takes three extra arguments.
        session.register(new Zoom(target.feature(CameraZoomAccess.class).orElse(null),
                target.input()), true, 0, false);
        session.register(new PortableDynamicLights(
                target.feature(DynamicLightAccess.class).orElse(null)));
        // One terrain quad port is shared by better terrain, connected textures and natural
        // textures; connected textures also needs the CTM atlas port.
        TerrainQuadAccess terrain = target.feature(TerrainQuadAccess.class).orElse(null);
        session.register(new PortableBetterTerrain(terrain));
        session.register(new PortableConnectedTextures(terrain,
                target.feature(CtmAtlasAccess.class).orElse(null)));
        session.register(new PortableNaturalTextures(terrain));
        session.register(new PortableCustomColors(
                target.feature(WorldColorAccess.class).orElse(null)));
        session.register(new PortableRenderDetails(
                target.feature(RenderDetailsAccess.class).orElse(null)));
        session.register(new PortableConnections(
                target.feature(ServerConnections.class).orElse(null)));
        session.register(new PortableCalculator(
                target.feature(TextFieldCalculator.class).orElse(null)));
        session.register(new PortableFog(target.feature(FogControl.class).orElse(null)));
        session.register(new ParticleLimiter(
                target.feature(ParticleAdmission.class).orElse(null)));
        session.register(new PortableParticleChanger(
                target.feature(ParticleChangerAccess.class).orElse(null)));
        session.register(new AtlasAnimations(
                target.feature(AtlasAnimationAccess.class).orElse(null),
                target.feature(ItemAnimationAccess.class).orElse(null)));
        session.register(new BlockOverlay(
                target.feature(BlockSelectionAccess.class).orElse(null)));
        session.register(new Hitboxes(
                target.feature(EntityBoxesAccess.class).orElse(null),
                target.feature(WorldOverlay.class).orElse(null)));
        session.register(new MobSize(target.feature(MobSizeAccess.class).orElse(null)));
        // Item render modules are registered in between, so they fall after MobSize and before
        // OldAnimations in registration order.
        ItemRenderFeatures.register(session, target);
        session.register(new OldAnimations(
                target.feature(LegacyHandAccess.class).orElse(null)));
        session.register(new ScreenOverlays(
                target.feature(ScreenOverlayAccess.class).orElse(null)));
        session.register(new RawInput(target.feature(RawInputAccess.class).orElse(null)));
        DebugWorldAccess debug = target.feature(DebugWorldAccess.class).orElse(null);
        WorldOverlay overlay = target.feature(WorldOverlay.class).orElse(null);
        // ChunkBorders and LightOverlay both take the game access directly, and share the same
        // debug and overlay ports.
        session.register(new ChunkBorders(target.game(), debug, overlay));
        session.register(new LightOverlay(target.game(), debug, overlay));
        session.register(new NoHurtCam(target.feature(DamageTiltAccess.class).orElse(null)));
    }
}
