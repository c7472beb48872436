/*
 * Keeps gamma overrides in a list in acquire order; read returns the value of the newest override
 * whose option is the same object, or the caller's value when none matches. Every access locks
 * RenderGamma.class, the same lock the static synchronized methods take.
 */
package neutron.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Brightness overrides from neutron stacks. A stack adds an owner and releases it; reads scan from newest to
 * oldest, so stacks unwind properly under interleaved toggles. An empty registry passes the vanilla value
 * through. `option` is the setting's identity.
 */
public final class RenderGamma {
    /**
     * Handles in acquire order, so the last index holds the newest.
     */
    private static final List<RenderGamma> owners = new ArrayList<>();
    private Object option;
    private Double value;

    private RenderGamma(Object o, double v) { option = o; value = v; }

    /** Start overriding `o` to `v`; returns the handle that later releases exactly this override. */
    public static synchronized RenderGamma acquire(Object o, double v) {
        RenderGamma owner = new RenderGamma(o, v);
        owners.add(owner);
        return owner;
    }

    /** Move this owner to another option and value. */
    public void update(Object o, double v) {
        synchronized (RenderGamma.class) {
            option = o;
            value = v;
        }
    }

    /** Drop this owner's override, leaving any other stacked owners in place. */
    public void release() {
        synchronized (RenderGamma.class) {
            owners.remove(this);
            option = null;
        }
    }

    public static synchronized Object read(Object o, Object already) {
        for (int i = owners.size() - 1; i >= 0; i--) {
            RenderGamma owner = owners.get(i);
            // Identity match: if owners A then B both hold option o, B's value wins until B
            // releases, and then A's shows again.
            if (owner.option == o) return owner.value;
        }
        return already;
    }
}
