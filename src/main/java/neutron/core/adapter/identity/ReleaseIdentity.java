/*
 * Settles which release, namespace and loader family a client class belongs to by combining three
 * kinds of evidence: metadata in the client's artifact, the declarations on the client class, and
 * optionally a version string read from the running client. Evidence is ranked, then checked for
 * agreement, against a fixed list of supported ids, and against the detected schema. The loader
 * family is then found using the chosen id. Every failure, including I/O and reflection errors,
 * surfaces as IllegalArgumentException carrying the evidence string.
 */
package neutron.core.adapter.identity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import neutron.core.module.config.Json;

/**
 * Proves one release and Minecraft namespace before an engine is chosen.
 */
public final class ReleaseIdentity {
    /**
     * Exact ids accepted; an id missing from this list fails even when the schema would accept it.
     */
    private static final List<String> SUPPORTED = Arrays.asList("1.8.9", "1.20.1",
            "1.21.4", "1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3");
    private final String releaseId;
    private final String namespace;
    private final String loader;
    /**
     * Readable record of all three sources, with null for each missing one, repeated in every
     * error message.
     */
    private final String evidence;

    private ReleaseIdentity(final String releaseId, final String namespace, final String loader,
                            final String evidence) {
        this.releaseId = releaseId;
        this.namespace = namespace;
        this.loader = loader;
        this.evidence = evidence;
    }

    public String releaseId() { return releaseId; }
    public String namespace() { return namespace; }
    public String loader() { return loader; }
    public String evidence() { return evidence; }

    /**
     * Detects the release from artifact evidence.
     *
     * @param client exact verified client entrypoint
     * @return supported identity
     * @throws IllegalArgumentException if evidence is absent, conflicting, ambiguous, or unsupported
     */
    public static ReleaseIdentity detect(final Class<?> client) {
        return identify(client, null);
    }

    /**
     * Detects the release from artifact evidence and, once initialized, the WorldVersion accessor.
     */
    public static ReleaseIdentity detect(final Class<?> client, final Predicate<Class<?>> initialized) {
        return identify(client, Objects.requireNonNull(initialized, "initialized"));
    }

    private static ReleaseIdentity identify(final Class<?> client, final Predicate<Class<?>> initialized) {
        try {
            final ReleaseArtifact artifact = ReleaseArtifact.read(client);
            final ClientSchema schema = ClientSchema.detect(client);
            // The accessor is read only when a predicate was given, and that predicate decides
            // whether the constants class may be used.
            final String accessor = initialized == null ? null
                    : VersionAccessor.read(schema, client.getClassLoader(), initialized);
            // version.json wins, then the Realms literal, then the accessor; for example metadata
            // null, legacy "1.8.9" and accessor null gives "1.8.9".
            final String id = artifact.metadata != null ? artifact.metadata
                    : artifact.legacy != null ? artifact.legacy : accessor;
            final String evidence = "version.json=" + artifact.metadata
                    + ", RealmsSharedConstants=" + artifact.legacy + ", WorldVersion=" + accessor;
            if (id == null) throw new IllegalArgumentException("Missing release evidence for " + client
                    + " (" + evidence + ")");
            // Lower-ranked sources must agree with the chosen id when present, so version.json
            // "1.20.1" with accessor "1.21.4" fails; a lone version.json always passes this check.
            if ((artifact.legacy != null && !artifact.legacy.equals(id))
                    || (accessor != null && !accessor.equals(id)))
                throw new IllegalArgumentException("Conflicting release evidence for " + client
                        + " (" + evidence + ")");
            if (!SUPPORTED.contains(id)) throw new IllegalArgumentException("Unsupported release " + id
                    + " (" + evidence + ")");
            if (!schema.supports(id)) throw new IllegalArgumentException("Release " + id
                    + " conflicts with " + schema + " declarations on " + client + " (" + evidence + ")");
            final String loader = LoaderFlavor.detect(client.getClassLoader(), id);
            // NAMED declarations under neoforge or forge on any release but 1.20.1 are reported as
            // namespace "mojmap"; the same declarations on 1.20.1 or under another loader keep
            // "named".
            final boolean mojmap = schema == ClientSchema.NAMED
                    && !id.equals("1.20.1") && ("neoforge".equals(loader) || "forge".equals(loader));
            return new ReleaseIdentity(id, mojmap ? "mojmap" : schema.namespace, loader, evidence);
        } catch (final IOException | URISyntaxException | Json.ParseException
                | ReflectiveOperationException | LinkageError | SecurityException e) {
            // Report every identification failure as IllegalArgumentException.
            throw new IllegalArgumentException("Cannot identify " + client.getName()
                    + " in " + client.getClassLoader() + ": " + e, e);
        }
    }

}
