package neutron.spi.port;

/** Port to the field of view of the world. */
public interface WorldFovAccess
{
    /** Installs the field-of-view policy. */
    void setPolicy(Policy policy);

    /** Decides how the field of view answers one frame. */
    interface Policy
    {
        /** Feeds the history the field of view is derived from. */
        void sample(Object player,float partialTick,float speedSqr,
                double eyeX,double eyeY,double eyeZ,double prevX,double prevZ,
                boolean sprinting,int tracked);

        /** The field of view in degrees. */
        float degrees(Object player,float zoom,float base,float partialTick);
    }
}
