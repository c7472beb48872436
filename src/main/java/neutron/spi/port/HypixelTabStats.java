/*
 * Extends the tab-row port with fetch, which looks a player up by id and name and returns a
 * Response holding a body map and a back-off in seconds. Decoration builds a row suffix from the
 * id, name, display text and a badge flag.
 */
package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

public interface HypixelTabStats extends HypixelTabRows {
    @Override void decorate(Decoration decoration);
    Response fetch(UUID id, String name);
    final class Response {
        public final Map<String, Object> body;
        public final long backoffSeconds;
        public Response(Map<String,Object> body,long backoffSeconds){this.body=body;this.backoffSeconds=backoffSeconds;}
    }
    interface Decoration { String suffix(UUID id,String name,String display,boolean badge); }
}
