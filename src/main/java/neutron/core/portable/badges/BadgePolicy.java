/*
 * Pure presence decisions with no side effects: whether the session identity changed, whether a
 * published presence must be withdrawn, whether to publish, and whether a player's badge may be
 * shown.
 */
package neutron.core.portable.badges;

import java.util.Objects;
import java.util.UUID;

/** Pure state and visibility rules for authenticated presence. */
public final class BadgePolicy {
    private BadgePolicy() {}

    public static boolean identityChanged(Object world, Object previousWorld, UUID uuid, UUID previousUuid, Object account, Object previousAccount) {
        // Accounts are compared by reference, so an equal but distinct account object still counts
        // as a change.
        return !Objects.equals(world, previousWorld) || !Objects.equals(uuid, previousUuid)
            || account != previousAccount;
    }

    public static boolean needsWithdrawal(boolean broadcasting, boolean registered,
                                          long requestGeneration, long activeGeneration) {
        return (broadcasting || registered) && requestGeneration != activeGeneration;
    }

    public static boolean shouldPublish(boolean enabled, boolean currentAccount, boolean withdrawalPending) {
        return enabled && currentAccount && !withdrawalPending;
    }

    public static boolean visibleBadge(UUID visible, UUID local, boolean featureEnabled, boolean broadcasting) {
        // Other players' badges always show; the local player's shows only while the feature is
        // enabled and broadcasting.
        return visible != null && (!visible.equals(local) || featureEnabled && broadcasting);
    }
}
