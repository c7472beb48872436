/*
 * Loads a tab-separated symbol table for one release from a classloader resource, indexes the rows
 * of one namespace by symbol, and answers class, owner, member-name and descriptor lookups from
 * that index. load checks the release string and builds the resource path, then passes the stream
 * to read. read checks every line, keeps only rows whose sixth column equals the requested
 * namespace, and refuses an empty result. Every lookup goes through row, which also checks that
 * the row kind fits the question asked.
 */
package neutron.adapter.symbols;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;

/**
 * Bytecode-free resolver that answers runtime name lookups from a symbol table.
 */
public final class TableNameResolver implements NameResolver {
    private final String release;
    private final String namespace;
    /**
     * Keyed by column 1; each value is the whole six-column row, whose columns 2, 3, 4 and 5 serve
     * as class or owner, member name, descriptor and namespace.
     */
    private final Map<String, String[]> rows;

    private TableNameResolver(final String release, final String namespace,
                              final Map<String, String[]> rows) {
        this.release = release;
        this.namespace = namespace;
        this.rows = rows;
    }

    /**
     * Loads one profile-owned table from the given classloader.
     */
    public static TableNameResolver load(final ClassLoader resources, final String release,
                                         final String namespace) throws IOException {
        // The pattern needs at least two dot-separated digit groups, so "1.21.4" passes while "1"
        // or "../x" fails; this also keeps the release from adding path segments to the resource
        // path.
        if (!release.matches("[0-9]+(\\.[0-9]+)+")) throw new IOException("Invalid release " + release);
        final String path = "META-INF/neutron/profiles/" + release + "/symbols.tsv";
        try (final InputStream input = resources.getResourceAsStream(path)) {
            if (input == null) throw new IOException("Missing " + path);
            return read(input, release, namespace);
        }
    }

    /**
     * Parses and indexes one namespace; blank lines and lines starting with # are skipped.
     */
    public static TableNameResolver read(final InputStream input, final String release,
                                         final String namespace) throws IOException {
        final Map<String, String[]> rows = new HashMap<>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty columns, so a line with an empty last field still
            // counts six columns and then fails the emptiness check rather than the length check.
            final String[] row = line.split("\t", -1);
            // Every row in every namespace must be well formed: kind c, f or m, with columns 1, 2
            // and 5 non-empty; f and m rows also need columns 3 and 4, which c rows may leave
            // blank.
            if (row.length != 6 || row[1].isEmpty() || row[2].isEmpty() || row[5].isEmpty()
                    || (!"c".equals(row[0]) && !"f".equals(row[0]) && !"m".equals(row[0]))
                    || (!"c".equals(row[0]) && (row[3].isEmpty() || row[4].isEmpty())))
                throw new IOException("Malformed " + release + " symbol table at line " + number);
            // Rows of other namespaces are checked but dropped; a second row for the same symbol
            // within the requested namespace is an error instead of replacing the first.
            if (namespace.equals(row[5]) && rows.put(row[1], row) != null)
                throw new IOException("Duplicate " + row[1] + " on " + release + " (" + namespace + ")");
        }
        if (rows.isEmpty()) throw new IOException("No symbols for " + release + " (" + namespace + ")");
        return new TableNameResolver(release, namespace, rows);
    }

    @Override public String namespace() { return namespace; }

    @Override public boolean has(final String symbol) { return rows.containsKey(symbol); }

    private String[] row(final String symbol,
                         final boolean wantClass) {
        final String[] result = rows.get(symbol);
        // A field or method symbol asked for as a class, or a class asked for as a member, fails
        // the same way as an unknown symbol.
        if (result == null || wantClass != "c".equals(result[0]))
            throw new UnresolvedSymbolException(symbol, release, namespace);
        return result;
    }

    @Override public String className(final String symbol) { return row(symbol, true)[2]; }
    @Override public String owner(final String symbol) { return row(symbol, false)[2]; }
    @Override public String memberName(final String symbol) { return row(symbol, false)[3]; }
    @Override public String descriptor(final String symbol) { return row(symbol, false)[4]; }
}
