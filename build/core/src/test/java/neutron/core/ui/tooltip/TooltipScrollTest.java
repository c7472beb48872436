package neutron.core.ui.tooltip;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TooltipScrollTest {
    private final Object screen = new Object(), slot = new Object(), stack = new Object();

    @Test
    void overflowingBoxStartsAtTopAndScrollsOnlyWithinTheScreen() {
        TooltipScroll scroll = new TooltipScroll();
        scroll.bind(screen, slot, stack, 1, List.of("a"));
        // A 300 px box on a 200 px screen starts at its top edge, or at its bottom edge as the game
        // places it; a box that fits keeps its preferred place.
        assertEquals(0, scroll.vertical.place(200, 300, 50, true, false));
        assertEquals(-100, scroll.vertical.place(200, 300, 50, false, false));
        assertEquals(50, scroll.vertical.place(200, 100, 50, true, false));
        // Scrolling down past the bottom edge stops there, and the trimmed offset scrolls straight
        // back up.
        for (int i = 0; i < 20; i++) assertTrue(scroll.scroll(-120, false, false));
        assertEquals(-100, scroll.vertical.place(200, 300, 50, true, false));
        scroll.scroll(120, false, false);
        assertEquals(-90, scroll.vertical.place(200, 300, 50, true, false));
        // Free scrolling is not held at the edge.
        for (int i = 0; i < 20; i++) scroll.scroll(-120, false, false);
        assertEquals(-290, scroll.vertical.place(200, 300, 50, true, true));
    }

    @Test
    void anotherTooltipStartsUnscrolledAndLinesShiftWithinTheText() {
        TooltipScroll scroll = new TooltipScroll();
        assertFalse(scroll.scroll(120, false, false));
        List<String> lines = Arrays.asList("1", "2", "3", "4", "5", "6");
        scroll.bind(screen, slot, stack, 2, lines);
        assertEquals(60, TooltipScroll.textHeight(6));
        // 45 px hold three rows (8 + 2 + 2 * 10 + 8 padding = 38); without top the text starts at
        // its last full start, row 3.
        assertEquals(3, scroll.firstVisibleLine(6, 45, true, false, false));
        scroll.scroll(240, false, true);
        assertEquals(1, scroll.firstVisibleLine(6, 45, true, false, false));
        scroll.scroll(-1200, false, true);
        assertEquals(3, scroll.firstVisibleLine(6, 45, true, false, false));
        // Free scrolling lets the text move on up to its last line.
        scroll.scroll(-240, false, true);
        assertEquals(5, scroll.firstVisibleLine(6, 45, true, false, true));
        assertEquals(3, scroll.firstVisibleLine(6, 45, true, false, false));
        assertTrue(scroll.matches(screen, slot, stack, 2));
        assertFalse(scroll.matches(screen, slot, stack, 3));
        scroll.bind(screen, slot, stack, 2, Arrays.asList("1", "2", "3", "4", "5", "7"));
        assertEquals(0, scroll.firstVisibleLine(6, 45, true, true, false));
        assertEquals(0, scroll.firstVisibleLine(6, 45, false, false, false));
    }
}
