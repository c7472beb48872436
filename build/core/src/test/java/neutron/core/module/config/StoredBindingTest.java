/*
 * StoredBinding.exactCode accepts any number whose value is an exact int, whatever its numeric
 * type. It returns null for fractions, longs outside int range, NaN and non-numbers. A
 * StoredBinding reads one key of a value map with a fallback. While the value stays the same,
 * persist returns the object already stored, so an untouched entry keeps its stored form.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StoredBindingTest {
    @Test
    void acceptsOnlyExactIntCodes() {
        assertEquals(-100, StoredBinding.exactCode(-100));
        assertEquals(54, StoredBinding.exactCode(new BigDecimal("54.00")));
        // The int literal 0xFF8800FF is negative and stays negative when widened to long, so it
        // lies in int range and comes back as the same int.
        assertEquals(0xFF8800FF, StoredBinding.exactCode((long) 0xFF8800FF));
        assertNull(StoredBinding.exactCode(54.5));
        // 1L << 31 is 2147483648, one above Integer.MAX_VALUE, so it is rejected.
        assertNull(StoredBinding.exactCode(1L << 31));
        assertNull(StoredBinding.exactCode(Double.NaN));
        assertNull(StoredBinding.exactCode("54"));
    }

    @Test
    void persistKeepsStoredFormUntilChanged() {
        Map<String, Object> values = new HashMap<>();
        Object stored = new BigDecimal("54.0");
        values.put("key", stored);
        values.put("bad", "x");
        StoredBinding binding = new StoredBinding(values, "key", 0);
        assertEquals(54, binding.value());
        // assertSame: the very BigDecimal instance comes back, not an equal Integer, because 54
        // equals the value read.
        assertSame(stored, binding.persist(54));
        // A different value replaces the stored form with the plain int.
        assertEquals(55, binding.persist(55));
        // An unreadable value falls back but is still written back while the fallback is kept.
        StoredBinding bad = new StoredBinding(values, "bad", 7);
        assertEquals(7, bad.value());
        assertEquals("x", bad.persist(7));
        // With nothing stored there is no old form to keep, so persist returns the value given.
        assertEquals(7, new StoredBinding(values, "missing", 7).persist(7));
    }
}
