/*
 * Keeps replay edits as UTF-8 JSON in the sidecar file, with a hard size cap in both directions.
 * Loading reads in chunks up to the cap, decodes strictly and parses. A missing file counts as an
 * empty edit. Saving writes a temp file next to the target and atomically renames it over the
 * sidecar, so the sidecar is never left half-written.
 */
package neutron.core.replay.edit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import neutron.core.module.config.Json;

public final class FileEditStore implements EditStore {
    static final int MAX_BYTES = 1024 * 1024;

    @Override public ReplayEdit load(Path nrpFile) throws IOException {
        try (InputStream input = Files.newInputStream(EditStore.sidecar(nrpFile))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The check runs before each write, so a file over the cap fails as soon as the
                // limit would be crossed, without buffering the whole file.
                if (count > MAX_BYTES - bytes.size())
                    throw new IOException("Replay edits exceed " + MAX_BYTES + " bytes");
                bytes.write(buffer, 0, count);
            }
            // A fresh decoder reports malformed UTF-8 as a CharacterCodingException, which is an
            // IOException, instead of replacing bad bytes.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
            return ReplayEdit.parse(text);
        } catch (Json.ParseException e) {
            throw new IOException("Invalid replay edits: " + e.getMessage(), e);
        } catch (NoSuchFileException missing) {
            return new ReplayEdit();
        }
    }

    @Override public void save(Path nrpFile, ReplayEdit edit) throws IOException {
        Path sidecar = EditStore.sidecar(nrpFile).toAbsolutePath();
        byte[] content = edit.toJson().getBytes(StandardCharsets.UTF_8);
        if (content.length > MAX_BYTES) throw new IOException("Replay edits exceed " + MAX_BYTES + " bytes");
        // The temp file is made in the sidecar's own directory because an atomic move generally
        // only works within one file system.
        Path temp = Files.createTempFile(sidecar.getParent(), ".replay-edit-", ".tmp");
        try {
            Files.write(temp, content);
            Files.move(temp, sidecar, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up when
            // writing or moving failed.
            Files.deleteIfExists(temp);
        }
    }

    @Override public void delete(Path nrpFile) throws IOException {
        Files.deleteIfExists(EditStore.sidecar(nrpFile));
    }
}
