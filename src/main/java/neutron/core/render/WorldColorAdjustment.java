/*
 * Turns user colour settings into normalized factors and, when needed, a 4x4 colour matrix that
 * combines hue rotation, contrast and brightness. Saturation, contrast and brightness are divided
 * by 5, so a setting of 5 is neutral (1.0). Saturation never enters the matrix, so matrix can
 * return null while active still reports true.
 */
package neutron.core.render;

/** Base colour tuning shared by terrain and entity pipelines. */
public final class WorldColorAdjustment {
    /** Hue is a cyclic offset in turns. */
    public final float hueTurns, saturation, contrast, brightness;

    private WorldColorAdjustment(float hueTurns, float saturation, float contrast, float brightness) {
        this.hueTurns = hueTurns;
        this.saturation = saturation;
        this.contrast = contrast;
        this.brightness = brightness;
    }

    /** Grayscale forces zero saturation, which also drops the hue offset. */
    public static WorldColorAdjustment fromSettings(float hue, float saturation, float contrast,
                                                    float brightness, boolean grayscale) {
        // Dividing by 5 maps a setting of 5 to the neutral 1.0; grayscale overrides the setting
        // with 0.
        float normalizedSaturation = grayscale ? 0f : saturation / 5f;
        // For example, hue 12 gives 12 % 10 / 10 = 0.2 turns. Java's % keeps the sign, so a
        // negative hue stays a negative offset.
        return new WorldColorAdjustment(normalizedSaturation == 0f ? 0f : hue % 10f / 10f,
                normalizedSaturation, contrast / 5f, brightness / 5f);
    }

    /** 4x4 colour matrix, or null when hue, brightness and contrast are neutral. */
    public float[] matrix() {
        // Saturation is not checked, so a saturation-only change still returns null here.
        if (hueTurns == 0f && brightness == 1f && contrast == 1f) return null;
        // The upper 3x3 is a rotation about the gray axis (1,1,1), with diagonal (1+2cos)/3 and
        // off-diagonals (1-cos)/3 ± sin/√3, scaled by contrast times brightness.
        double angle = hueTurns * 2f * Math.PI;
        float scale = contrast * brightness;
        float cosine = (float)Math.cos(angle);
        float diagonal = scale * (1f + 2f * cosine) / 3f;
        float off = scale * (1f - cosine) / 3f;
        float rotation = scale * (float)(Math.sin(angle) / Math.sqrt(3f));
        // The bias keeps mid-gray fixed under contrast. With contrast 0.5 and brightness 1, out =
        // 0.5*in + 0.25, so 0.5 maps to 0.5. Rows are row-major, with the bias in the fourth
        // column.
        float bias = (1f - contrast) * brightness / 2f;
        return new float[] {
                diagonal, off - rotation, off + rotation, bias,
                off + rotation, diagonal, off - rotation, bias,
                off - rotation, off + rotation, diagonal, bias,
                0f, 0f, 0f, 1f
        };
    }

    public boolean active() {
        return saturation != 1f || contrast != 1f || brightness != 1f || hueTurns != 0f;
    }
}
