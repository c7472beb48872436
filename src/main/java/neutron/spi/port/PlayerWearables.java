/*
 * Port for player cosmetics: setSource installs a Source, tick drives it, and sharedEquipment
 * exposes an equipment map. A Source returns CosmeticGeometry for a remote player from a revision,
 * an id, an equipment map and a Pose, and for the local player from a revision and a Pose. Its
 * defaults supply no local images, no custom cape file and a null cape, and set the cape
 * preference to true.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface PlayerWearables {
    void tick();
    void setSource(Source source);
    Map<String,String> sharedEquipment();

    final class Pose {
        public final boolean crouching,blocking,leftArm,wingsAllowed;
        public final double seconds; public final float stride,forward,side,lift;
        public Pose(boolean crouching,boolean blocking,boolean leftArm,boolean wingsAllowed,double seconds,float stride) {
            // The short form sets forward, side and lift to zero.
            this(crouching,blocking,leftArm,wingsAllowed,seconds,stride,0F,0F,0F);
        }
        public Pose(boolean crouching,boolean blocking,boolean leftArm,boolean wingsAllowed,double seconds,float stride,float forward,float side,float lift) {
            this.forward=forward; this.side=side; this.lift=lift; this.crouching=crouching; this.blocking=blocking; this.leftArm=leftArm; this.wingsAllowed=wingsAllowed; this.seconds=seconds; this.stride=stride;
        }
    }

    interface Source {
        void reset();
        /**
         * Returns an immutable empty list unless it is overridden.
         */
        default List<BufferedImage> localImages() { return Collections.emptyList(); }
        default String customCapeFile() { return null; }
        /** Whether Neutron's own cape is preferred. */
        default boolean preferNeutronCape() { return true; }
        Map<String,String> sharedEquipment();
        List<CosmeticGeometry> remote(long revision,UUID player,Map<String,String> equipment,Pose pose);
        default CosmeticGeometry cape(long revision,UUID player,Map<String,String> equipment,Pose pose,
                int customFrames) { return null; }
        List<CosmeticGeometry> local(long revision,Pose pose);
    }
}
