package neutron.spi.port;

/** Port for the effects applied to the world frame after it is drawn. */
public interface WorldPostEffects
{
    /** Blurs the world by the given amount. */
    void blurWorld(float size);

    /** Applies a color filter with the given strength. */
    void colorWorld(float alpha, float[] rgba);

    /** Draws an overlay of the given color and opacity. */
    void overlayWorld(int color,float shade,boolean enabled);
}
