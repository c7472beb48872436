/*
 * Loads, saves and deletes the edits for one replay file. The edits are kept in a sidecar file
 * whose path comes from the static sidecar helper.
 */
package neutron.core.replay.edit;

import java.io.IOException;
import java.nio.file.Path;

public interface EditStore {
    ReplayEdit load(Path nrpFile) throws IOException;

    void save(Path nrpFile, ReplayEdit edit) throws IOException;

    /** Deleting a missing sidecar is successful. */
    void delete(Path nrpFile) throws IOException;

    /**
     * A replay at dir/match.nrp maps to dir/match.nrp.edit.json in the same folder.
     */
    static Path sidecar(Path nrpFile) {
        return nrpFile.resolveSibling(nrpFile.getFileName().toString() + ".edit.json");
    }
}
