/*
 * Rewrites fixed-function OpenGL fog for the current frame. setupFog reads the live GL fog mode,
 * density, start, end and color, then writes scaled values and override colors, with writes going
 * through Access. updateFogColor swaps the clear color in the same way. restoreFog writes back
 * whatever was saved. The previous* and override* fields are the only link between these calls, so
 * restoreFog must run after each setup before the next setup overwrites them. Densities come from
 * a FogDensity rebuilt from the settings on every call and matched to the camera fog type by enum
 * name.
 */
package neutron.core.module.mods.fog;

import java.nio.FloatBuffer;

import neutron.core.features.fog.FogDensity;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Customizes fog shape and color by medium while one OpenGL frame runs. */
public final class FogModule extends Module {
    /**
     * Cached once so hasDensityOverride does not allocate a fresh values() array on every frame.
     */
    private static final FogAccess.FogType[] FOG_TYPES = FogAccess.FogType.values();

    private final BoolSetting removeDistance = register(new BoolSetting("Remove Distance Fog", false));
    private final BoolSetting removeWater = register(new BoolSetting("Remove Water Fog", false));
    private final BoolSetting removeLava = register(new BoolSetting("Remove Lava Fog", false));
    private final BoolSetting removeBlindness = register(new BoolSetting("Remove Blindness Fog",false));
    private final NumberSetting distanceDensity =
            register(new NumberSetting("Distance Fog Density", 0, 1.95, .05, 1));
    private final NumberSetting waterDensity =
            register(new NumberSetting("Water Fog Density", 0, 1.8, .05, 1));
    private final NumberSetting lavaDensity =
            register(new NumberSetting("Lava Fog Density", 0, 1.95, .05, 1));
    private final NumberSetting cloudDensity =
            register(new NumberSetting("Cloud Fog Density", 0, 1.95, .05, 1));
    private final NumberSetting dimensionDensity =
            register(new NumberSetting("Dimension Fog Density", 0, 1.95, .05, 1));
    private final BoolSetting tintDistance =
            register(new BoolSetting("Override Distance Fog Color", false));
    private final ColorSetting distanceColor =
            register(new ColorSetting("Distance Fog Color", 0xC3D7F0));
    private final BoolSetting tintCloud =
            register(new BoolSetting("Override Cloud Fog Color", false));
    private final ColorSetting cloudColor =
            register(new ColorSetting("Cloud Fog Color", 0xDCE5F0));
    private final BoolSetting tintDimension =
            register(new BoolSetting("Override Dimension Fog Color", false));
    private final ColorSetting dimensionColor =
            register(new ColorSetting("Dimension Fog Color", 0xB8A8C8));

    /**
     * Null for the forCatalog instance, so that instance must never reach setupFog or
     * updateFogColor with an override on.
     */
    private final Access access;

    /** Distance fog start scale; null when the constructor leaves it out. */
    private final NumberSetting distanceStart;
    /**
     * Created lazily by readColor. setFogColor reuses it and relies on a readColor call having
     * happened first, which both of its call paths guarantee.
     */
    private FloatBuffer colorBuffer;
    private Color previousClearColor;
    private Color previousFogColor;
    private FogParameters previousParameters;
    private FogParameters overrideParameters;

    public FogModule(GameAccess game, FogAccess fog) {
        // The cast requires the FogAccess object to also implement Access; otherwise it throws
        // ClassCastException, while null passes through.
        this(game, (Access) fog, true);
    }

    public FogModule(GameAccess game, FogAccess fog,
            boolean distanceFogStart) {
        this(game, (Access) fog, distanceFogStart);
    }

    FogModule(GameAccess game, Access access) {
        this(game, access, true);
    }

    FogModule(GameAccess game, Access access,
            boolean distanceFogStart) {
        super(game, "Fog", "Customize fog density and color by type.", Category.RENDER);
        this.access = access;
        // When the flag is false, the setting is never registered and startScale stays 1 in
        // setupFog.
        distanceStart = distanceFogStart ? register(new NumberSetting(
                "Distance Fog Start Scale", 0, 1, .05, 1)) : null;
    }

    /** Catalog instance without game access; also lists the darkness and powder snow settings. */
    public static FogModule forCatalog() {
        FogModule module = new FogModule(null, (FogAccess) null);
        // These two settings have no behaviour in this class; they exist only so the catalog lists
        // them, and PortableFog reads them by these exact names.
        module.register(new BoolSetting("Remove Darkness Fog", false));
        module.register(new BoolSetting("Remove Powder Snow Fog", false));
        return module;
    }

    /** Applies the density, start and color overrides for the fog type at the camera. */
    public void setupFog(Object renderer, float partialTicks) {
        float startScale = distanceStart == null
                ? 1 : distanceStart.getFloat();
        // All densities at 1, start scale 1 and no tint means nothing would change, so the GL
        // queries and the camera lookup are skipped.
        boolean changeDensity = startScale != 1 || hasDensityOverride();
        boolean changeColor = hasColorOverride();
        if (!changeDensity && !changeColor) return;

        FogAccess.FogType type = access.typeAtCamera(renderer, partialTicks);
        if (type == null) return;

        float multiplier = densityMultiplier(type);
        // The start scale only applies to distance fog, so it is reset to 1 for every other type.
        if (type != FogAccess.FogType.DISTANCE) startScale = 1;
        if (multiplier != 1 || startScale != 1) {
            // GL state is read fresh each frame, so the override is always derived from what the
            // game set this frame rather than from last frame's override.
            previousParameters = new FogParameters(
                    GL11.glGetInteger(GL11.GL_FOG_MODE), GL11.glGetFloat(GL11.GL_FOG_DENSITY),
                    GL11.glGetFloat(GL11.GL_FOG_START), GL11.glGetFloat(GL11.GL_FOG_END));
            overrideParameters = previousParameters.scale(multiplier)
                    .scaleStart(startScale);
            // Only fields that differ are pushed, so an unchanged start or mode costs no call.
            applyParameters(previousParameters, overrideParameters);
        }

        Integer rgb = colorOverride(type);
        if (rgb != null) {
            // Kept so restoreFog can put it back; the alpha comes from GL because the color
            // setting supplies only RGB.
            previousFogColor = readColor(GL11.GL_FOG_COLOR);
            setFogColor(new Color(rgb, previousFogColor.alpha));
        }
    }

    /** Overrides the clear color for the fog type at the camera. */
    public void updateFogColor(Object renderer, float partialTicks) {
        if (!hasColorOverride()) return;
        FogAccess.FogType type = access.typeAtCamera(renderer, partialTicks);
        Integer rgb = type == null ? null : colorOverride(type);
        if (rgb != null) {
            // Saved for restoreFog; the override keeps the game's clear alpha for the same reason
            // as the fog color.
            previousClearColor = readColor(GL11.GL_COLOR_CLEAR_VALUE);
            Color changed = new Color(rgb, previousClearColor.alpha);
            access.setClearColor(changed.red, changed.green, changed.blue,
                    changed.alpha);
        }
    }

    /** Restores the fog state changed by the overrides. */
    public void restoreFog() {
        // Each saved value is nulled after use, so a second restoreFog, such as from onDisable
        // after a frame, does nothing.
        if (previousClearColor != null) {
            Color color = previousClearColor;
            access.setClearColor(color.red, color.green, color.blue,
                    color.alpha);
            previousClearColor = null;
        }
        if (previousFogColor != null) {
            setFogColor(previousFogColor);
            previousFogColor = null;
        }
        if (previousParameters != null) {
            // Diffing from the override back to the saved values writes only the fields setupFog
            // actually changed.
            applyParameters(overrideParameters, previousParameters);
            previousParameters = null;
            overrideParameters = null;
        }
    }

    @Override protected void onDisable() {
        restoreFog();
    }

    private boolean hasDensityOverride() {
        FogDensity policy = densityPolicy();
        for (FogAccess.FogType type : FOG_TYPES) {
            // Medium.valueOf throws IllegalArgumentException if a FogType name has no matching
            // Medium. For example, Remove Blindness Fog alone makes blindness 0, so this returns
            // true.
            if (policy.forMedium(FogDensity.Medium.valueOf(type.name())) != 1)
                return true;
        }
        return false;
    }

    private boolean hasColorOverride() {
        return tintDistance.isOn() || tintCloud.isOn() || tintDimension.isOn();
    }

    float densityMultiplier(FogAccess.FogType type) {
        return densityPolicy().forMedium(
                FogDensity.Medium.valueOf(type.name()));
    }

    /**
     * Rebuilt per call so setting changes take effect on the next frame without any listener.
     */
    private FogDensity densityPolicy() {
        return new FogDensity(removeDistance.isOn(), removeWater.isOn(),
                removeLava.isOn(), removeBlindness.isOn(),
                distanceDensity.getFloat(), waterDensity.getFloat(),
                lavaDensity.getFloat(), cloudDensity.getFloat(),
                dimensionDensity.getFloat());
    }

    /**
     * Only distance, cloud and dimension have tint settings; every other type returns null and
     * keeps its game color.
     */
    Integer colorOverride(FogAccess.FogType type) {
        switch (type) {
            case DISTANCE: return tintDistance.isOn() ? distanceColor.get() : null;
            case CLOUD: return tintCloud.isOn() ? cloudColor.get() : null;
            case DIMENSION: return tintDimension.isOn() ? dimensionColor.get() : null;
            default: return null;
        }
    }

    /**
     * Exact float comparison, so a value that only rounds differently is still written.
     */
    private void applyParameters(FogParameters from, FogParameters to) {
        if (from.mode != to.mode) access.setMode(to.mode);
        if (from.density != to.density) access.setDensity(to.density);
        if (from.start != to.start) access.setStart(to.start);
        if (from.end != to.end) access.setEnd(to.end);
    }

    private Color readColor(int parameter) {
        // Sized at 16 because the buffer form of glGetFloat expects room for 16 values, even
        // though only 4 are used.
        if (colorBuffer == null) colorBuffer = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(parameter, colorBuffer);
        return new Color(colorBuffer.get(0), colorBuffer.get(1),
                colorBuffer.get(2), colorBuffer.get(3));
    }

    private void setFogColor(Color color) {
        // Absolute puts leave the buffer position at 0, which glFog reads from.
        colorBuffer.put(0, color.red).put(1, color.green).put(2, color.blue)
                .put(3, color.alpha);
        GL11.glFog(GL11.GL_FOG_COLOR, colorBuffer);
    }

    /**
     * Covers every write the module makes to fog and clear state; reads go straight to GL11
     * instead.
     */
    interface Access {
        FogAccess.FogType typeAtCamera(Object renderer, float partialTicks);
        void setMode(int value);
        void setDensity(float value);
        void setStart(float value);
        void setEnd(float value);
        void setClearColor(float red, float green, float blue, float alpha);
    }

    private static final class Color {
        final float red, green, blue, alpha;

        Color(float red, float green, float blue, float alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        Color(int rgb, float alpha) {
            // Unpacks 0xRRGGBB into 0–1 floats and ignores the top byte. For example, 0xC3D7F0
            // gives red 195/255 ≈ 0.765, green 215/255 ≈ 0.843 and blue 240/255 ≈ 0.941.
            this((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f,
                    (rgb & 255) / 255f, alpha);
        }
    }
}
