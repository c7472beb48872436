/*
 * Groups the callback types that alter held-item rendering. A Held installs a HeldTransform, which
 * offsets and models items by mutating a Pose through translate, scale and rotation calls. A
 * Physics installs a Pitch that maps landed state and motion to degrees, and a Sprite sets a
 * width.
 */
package neutron.spi.port;

public interface ItemRenderAccess {
    interface Held { void setTransform(HeldTransform transform); }
    /**
     * The longer overloads default to the shorter ones and drop the shield and exclusiveHands
     * flags, so an implementer needs only offset(Pose) and model(Pose, boolean).
     */
    interface HeldTransform { void offset(Pose pose); default void offset(Pose pose, boolean shield) { offset(pose); } void model(Pose pose, boolean holdingTwoHands); default void model(Pose pose, boolean holdingTwoHands, boolean exclusiveHands) { model(pose, holdingTwoHands); } }
    interface Physics { void setPitch(Pitch pitch); }
    interface Pitch { float degrees(boolean landed, float motion); }
    interface Pose {
        void translate(float x, float y, float z);
        void scale(float factor);
        void rotateX(float degrees);
        void rotateY(float degrees);
        void rotateZ(float degrees);
    }
    interface Sprite { void setWidth(float width); }
}
