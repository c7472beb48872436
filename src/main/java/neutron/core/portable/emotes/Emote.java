/*
 * Turns elapsed time into arm, leg and head angles for three timed emotes. Each constant takes its
 * id and title from the same-named EmoteSlot. sample computes a fresh Pose whose fields all scale
 * with an envelope that fades in and out.
 */
package neutron.core.portable.emotes;

import neutron.spi.port.LocalEmotes;

public enum Emote {
    BEACON_ARC(EmoteSlot.BEACON_ARC, 6000),
    POCKET_PULSE(EmoteSlot.POCKET_PULSE, 6400),
    TIDE_STEP(EmoteSlot.TIDE_STEP, 7200);

    public final String id;
    public final String title;
    public final int durationMillis;

    Emote(EmoteSlot slot, int durationMillis) {
        this.id = slot.id;
        this.title = slot.title;
        this.durationMillis = durationMillis;
    }

    /**
     * Returns null when no id matches, including for a null id.
     */
    public static Emote byId(String id) {
        for (Emote emote : values()) {
            if (emote.id.equals(id)) return emote;
        }
        return null;
    }

    public static final class Pose extends LocalEmotes.Pose {
    }

    public Pose sample(long elapsedNanos) {
        Pose pose = new Pose();
        double progress = elapsedNanos / (durationMillis * 1_000_000.0);
        // Outside the running window the new Pose is returned untouched.
        if (progress <= 0 || progress >= 1) return pose;
        // Ramps in over the first 13% and out over the last 19%: at progress 0.5 both factors are
        // 1, and at 0.065 the first is ease(0.5)=0.5.
        float strength = ease(progress / 0.13) * ease((1 - progress) / 0.19);
        double beat = progress * Math.PI * 2;
        switch (this) {
            // For a 6000 ms BEACON_ARC at 3 s, beat is pi and sin(2.5pi)=1, so rightRoll is 1.32.
            case BEACON_ARC -> {
                float oscillation = (float) Math.sin(beat * 2.5);
                pose.rightPitch = -1.95F * strength;
                pose.rightRoll = (0.86F + 0.46F * oscillation) * strength;
                pose.leftRoll = -0.24F * strength;
                pose.nod = -0.19F * strength;
            }
            case POCKET_PULSE -> {
                float wave = (float) Math.cos(beat * 4);
                pose.leftPitch = (-0.95F + 0.65F * wave) * strength;
                pose.rightPitch = (-0.95F - 0.65F * wave) * strength;
                pose.leftRoll = -0.53F * strength;
                pose.rightRoll = 0.53F * strength;
                pose.nod = (0.1F + 0.14F * wave * wave) * strength;
            }
            case TIDE_STEP -> {
                float step = (float) Math.sin(beat * 3);
                pose.leftStep = -0.65F * Math.max(0, step) * strength;
                pose.rightStep = -0.65F * Math.max(0, -step) * strength;
                pose.leftRoll = (-0.82F + 0.46F * step) * strength;
                pose.rightRoll = (0.82F + 0.46F * step) * strength;
                pose.leftPitch = -0.32F * strength;
                pose.rightPitch = -0.32F * strength;
            }
        }
        return pose;
    }

    /**
     * Smoothstep 3x²−2x³ on the input clamped to 0..1.
     */
    private static float ease(double value) {
        double clamped = Math.max(0, Math.min(1, value));
        return (float) (clamped * clamped * (3 - 2 * clamped));
    }
}
