package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.List;

import org.junit.Test;

public class ListUtilsTest {
    @Test
    public void handsOutFreshMutableListsThatCallersFill() {
        List<String> a = ListUtils.emptyList();
        List<String> b = ListUtils.emptyList();
        a.add("x");
        assertNotSame(a, b);
        assertEquals(0, b.size());

        List<Integer> fixed = ListUtils.listOf(1, 2);
        fixed.add(3);
        assertEquals(List.of(1, 2, 3), fixed);

        List<Integer> source = ListUtils.asList(new Integer[]{4, 1});
        List<Integer> copy = ListUtils.newArrayList(source);
        copy.add(9);
        assertEquals(List.of(4, 1), source);
        assertEquals(0, ListUtils.asList((Object[]) null).size());
    }
}
