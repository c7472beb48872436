/*
 * Stand-in, not the real game: the world view of the stand-in game. Each tick the FOV multiplier
 * moves halfway to the player's: the walking speed ratio (sprinting x1.3, Speed +0.2 and Slowness
 * -0.15 a level, each multiplied in) as (ratio + 1) / 2, x1.1 while flying, and down to 15 % less
 * while a bow is drawn; a frame is drawn with the FOV option times it, unless a hook answers
 * another FOV. The camera follows the player unless an orbit is set. The world's light is full by
 * day; at night it is 0.2 raised by the render gamma (the gamma option unless a hook overrides it)
 * as the game's lightmap does: light + (1 - (1 - light)^4 - light) x gamma, at most 1.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import standin.game.Hooks;

public class GameRenderer {
    /** The highest render gamma the stand-in's lightmap takes. */
    public static final double MAX_GAMMA = 16;
    private static final double NIGHT_LIGHT = 0.2;
    private final Minecraft mc;
    /** The options: field of view in degrees and brightness (gamma, 0 to 1). */
    public float fovOption = 70;
    public double gammaOption = 0.5;
    public float fovModifier = 1, oldFovModifier = 1;
    /** The FOV and the render gamma of the last frame. */
    public float fov = 70;
    public double gamma = 0.5;
    /** An orbit camera around the player, seen from "back" or "front"; else the player's own view. */
    public boolean orbit;
    public float cameraYaw, cameraPitch;
    public String perspective = "first";

    public GameRenderer(Minecraft mc) {
        this.mc = mc;
    }

    public void tick() {
        oldFovModifier = fovModifier;
        fovModifier += (fovTarget() - fovModifier) * 0.5f;
    }

    /** Sprinting's share of the movement speed: 0.3 or 0. */
    public double sprintAmount() {
        return mc.player.sprinting ? 0.3 : 0;
    }

    /** The level of the player's strongest effect whose id ends with the name (amplifier 0 is level 1). */
    public int level(String effect) {
        int level = 0;
        for (LocalPlayer.Effect active : mc.player.effects) {
            if (active.id.endsWith(effect)) level = Math.max(level, active.amplifier + 1);
        }
        return level;
    }

    /** The movement speed over the walking speed. */
    public double speedRatio() {
        return (1 + sprintAmount()) * (1 + 0.2 * level("speed")) * (1 - 0.15 * level("slowness"));
    }

    /** The multiplier the FOV moves toward. */
    public float fovTarget() {
        float bow = Math.min(1, mc.player.drawTicks / 20f);
        return (float) ((mc.player.flying ? 1.1 : 1) * (speedRatio() + 1) / 2 * (1 - 0.15 * bow * bow));
    }

    /** The FOV a frame draws with. */
    public float fov(float partialTicks) {
        float degrees = fovOption * (oldFovModifier + (fovModifier - oldFovModifier) * partialTicks);
        for (Hooks hook : mc.hooks) degrees = hook.fov(degrees, fovOption, partialTicks);
        return fov = degrees;
    }

    /** The world's light for a frame, 0 to 1. */
    public float light() {
        double value = gammaOption;
        for (Hooks hook : mc.hooks) value = hook.gamma(value);
        gamma = Math.max(0, Math.min(MAX_GAMMA, value));
        if (mc.level.dayTime % 24000 < 13000) return 1;
        return (float) Math.min(1, NIGHT_LIGHT + (1 - Math.pow(1 - NIGHT_LIGHT, 4) - NIGHT_LIGHT) * gamma);
    }

    /** The camera's yaw: the orbit's, else the player's. */
    public float cameraYaw() {
        return orbit ? cameraYaw : mc.player.yaw;
    }

    @Override
    public String toString() {
        return "GameRenderer fovOption=" + fovOption + " fovModifier=" + fovModifier + " fov=" + fov + " gammaOption="
                + gammaOption + " gamma=" + gamma + " orbit=" + orbit + " cameraYaw=" + cameraYaw + " cameraPitch="
                + cameraPitch + " perspective=" + perspective;
    }
}
