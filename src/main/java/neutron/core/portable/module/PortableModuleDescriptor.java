package neutron.core.portable.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import neutron.spi.VersionAdapter;

/**
 * Combines a module's name with its per-release availability and the port types it needs.
 * unavailableReason uses both to explain why the module cannot run, or returns null when it can.
 */
public final class PortableModuleDescriptor {
    private final String name;
    private final Map<String, Boolean> availability;
    private final List<Class<?>> requiredPorts;

    private PortableModuleDescriptor(String name, Class<?>[] ports) {
        // Runs first, so a null or blank name throws IllegalArgumentException before any other
        // field is set.
        this.availability = ModuleAvailability.forModule(name);
        this.name = name;
        List<Class<?>> required = new ArrayList<>();
        for (Class<?> port : ports) {
            // Duplicate ports are dropped and first-seen order is kept; a null port throws
            // NullPointerException.
            if (!required.contains(Objects.requireNonNull(port, "required port"))) {
                required.add(port);
            }
        }
        this.requiredPorts = Collections.unmodifiableList(required);
    }

    public static PortableModuleDescriptor forModule(String legacyName, Class<?>... requiredPorts) {
        return new PortableModuleDescriptor(legacyName, requiredPorts);
    }

    public String name() {
        return name;
    }

    public List<Class<?>> requiredPorts() {
        return requiredPorts;
    }

    public Map<String, Boolean> availability() {
        return availability;
    }

    /**
     * Checks in order: an unknown release, then the module being off for that release, then each
     * required port the adapter lacks. Only the first failure is reported, and null means the
     * module can run.
     */
    public String unavailableReason(String release, VersionAdapter adapter) {
        Boolean supported = availability.get(release);
        if (supported == null) {
            return "Unknown release: " + release;
        }
        if (!supported) {
            return name + " is unavailable on " + release;
        }
        for (Class<?> port : requiredPorts) {
            if (!adapter.feature(port).isPresent()) {
                return "Missing port: " + port.getName();
            }
        }
        return null;
    }
}
