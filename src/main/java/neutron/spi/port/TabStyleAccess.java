/*
 * Installs a Policy that styles the tab list: header, footer and head toggles, background and
 * layout width adjustments, latency text and colour, and a ping width measured with a supplied
 * function. It also sets scale and shadow, and an own-font flag that defaults to false.
 */
package neutron.spi.port;

import java.util.function.ToIntFunction;

public interface TabStyleAccess {
    interface Policy {
        boolean header(); boolean footer(); boolean allowHeads(); int background(int vanilla); float scale();
        int layoutWidth(int naturalWidth); int pingWidth(int latency,int[] style,ToIntFunction<String> measure);
        String latency(int latency); int latencyColor(int latency); boolean shadow();
        /** Whether text should render with Neutron's own font. */
        default boolean neutronFont() { return false; }
    }
    void policy(Policy policy);
}
