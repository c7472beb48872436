/*
 * Checks the bundled catalog from PortableRuntime.readCatalog. Each row's name must be unique, and
 * its keybind must convert to an exact int code. Every entry of its settings list must get through
 * SettingDescriptor.read, where any exception thrown fails the test.
 */
package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import neutron.core.module.config.StoredBinding;
import neutron.core.module.settings.SettingDescriptor;

class CatalogTest {
    @Test
    void everyBundledRowHasAUniqueNameANumericKeybindAndReadableSettings() throws Exception {
        List<Map<String, Object>> rows = PortableRuntime.readCatalog();
        Set<String> names = new HashSet<>();
        for (Map<String, Object> row : rows) {
            String name = (String) row.get("name");
            // HashSet.add returns false for a name already seen, so a repeated row fails here and
            // the message names it.
            assertTrue(names.add(name), "duplicate row " + name);
            assertTrue(StoredBinding.exactCode(row.get("keybind")) != null, name + " keybind");
            List<?> settings = assertInstanceOf(List.class, row.get("settings"), name + " settings");
            // The result of read is discarded, so only a thrown exception counts against the row.
            for (Object setting : settings) SettingDescriptor.read((Map<?, ?>) setting);
        }
        assertEquals(rows.size(), names.size());
    }
}
