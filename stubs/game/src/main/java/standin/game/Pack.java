/*
 * Stand-in, not the real game: one resource pack of the stand-in game. Selected packs apply with
 * the most recently selected on top; a server's pack goes over all of them.
 */
package standin.game;

public final class Pack {
    public final String id;
    public String description;
    public boolean selected, server;
    /** The tick it was last selected, 0 if never. */
    public long selectedAt;

    public Pack(String id, String description) {
        this.id = id;
        this.description = description;
    }

    @Override
    public String toString() {
        return id + (selected ? "*" : "") + (server ? "(server)" : "");
    }
}
