/*
 * Tests the wrapping window of ScrollList and how it caches and reloads its list.
 */
package com.norsato.web.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ScrollListTest {

  @Test
  public void scrollsByItsStepAndWrapsRound() {
    // Five items, a window of three and a step of two give 1-3, 3-5, then 5, 1, 2 by wrapping,
    // then 1-3 again.
    ScrollList<Integer> list = new ScrollList<Integer>(() -> Arrays.asList(1, 2, 3, 4, 5), 0, 3, 2);
    assertEquals(Arrays.asList(1, 2, 3), list.getList());
    assertEquals(Arrays.asList(3, 4, 5), list.getList());
    assertEquals(Arrays.asList(5, 1, 2), list.getList());
    assertEquals(Arrays.asList(1, 2, 3), list.getList());
  }

  @Test
  public void keepsItsListWithinTheIntervalAndSurvivesAFailingLoader() {
    int[] loads = {0};
    ScrollList<Integer> list = new ScrollList<Integer>(() -> {
      if (++loads[0] > 1) {
        throw new IllegalStateException();
      }
      return Arrays.asList(1, 2);
    }, 60000, 3);
    List<Integer> first = list.getList();
    assertEquals(Arrays.asList(1, 2), first);
    // Within the interval the same list object comes back without a second load.
    assertSame(first, list.getList());
    // The second load throws, and the restarted list is then empty instead of failing.
    list.restart();
    assertEquals(Collections.emptyList(), list.getList());
    assertEquals(2, loads[0]);
  }
}
