package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    @SuppressWarnings("unchecked")
    void roundTripsNestedValues() throws Exception {
        UUID id = UUID.randomUUID();
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("z", Arrays.asList(1, -2.5, true, null, "q\"b\\s/t\tn\nc\u0001 é 😀"));
        inner.put("a", id);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("inner", inner);
        root.put("big", 12345678901234L);

        Map<String, Object> back = (Map<String, Object>) Json.parse(Json.toJson(root), true);
        Map<String, Object> parsedInner = (Map<String, Object>) back.get("inner");
        assertEquals(Arrays.asList("z", "a"), new ArrayList<>(parsedInner.keySet()));
        assertEquals(Arrays.asList(new BigDecimal("1"), new BigDecimal("-2.5"), true, null,
                "q\"b\\s/t\tn\nc\u0001 é 😀"), parsedInner.get("z"));
        assertEquals(id.toString(), parsedInner.get("a"));
        assertEquals(new BigDecimal("12345678901234"), back.get("big"));
        // Parsed containers are mutable.
        back.put("added", 1);
        ((List<Object>) parsedInner.get("z")).add(2);

        assertEquals(Arrays.asList(1.0, 25.0, "\u00e9"), Json.parse(" [1, 2.5e1, \"\\u00E9\"] "));
        assertEquals(BigDecimal.valueOf(2L), ((Map<?, ?>) Json.parse("{\"v\":2}", true)).get("v"));
        assertNotEquals(BigDecimal.valueOf(2L), ((Map<?, ?>) Json.parse("{\"v\":2.0}", true)).get("v"));
    }

    @Test
    void rejectsBadTextAndValues() {
        assertEquals(6, assertThrows(Json.ParseException.class, () -> Json.parse("{\"a\": tru}")).offset);
        assertEquals(4, assertThrows(Json.ParseException.class, () -> Json.parse("[1] x")).offset);
        assertThrows(Json.ParseException.class, () -> Json.parse("[1,]"));
        assertThrows(Json.ParseException.class, () -> Json.parse("\"open"));
        assertThrows(Json.ParseException.class, () -> Json.parse("01"));
        assertThrows(Json.ParseException.class, () -> Json.parse(""));

        assertThrows(IllegalArgumentException.class, () -> Json.toJson(Arrays.asList(Double.NaN)));
        assertThrows(IllegalArgumentException.class, () -> Json.toJson(Float.POSITIVE_INFINITY));
        assertThrows(IllegalArgumentException.class, () -> Json.toJson(new Object()));
    }
}
