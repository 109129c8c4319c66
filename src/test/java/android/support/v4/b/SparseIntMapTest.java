/*
 * Drives c through puts, a repeated key, removals and a clear, then reads entries back by index to
 * check that they come out in ascending key order.
 */
package android.support.v4.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseIntMapTest {

	@Test
	public void keepsKeysInOrderAcrossPutReplaceAndRemove() {
		final c map = new c();
		map.a(5, "five");
		map.a(1, "one");
		map.a(3, "three");
		// A second put for key 3 must not add an entry: the test expects a count of three and the
		// new value.
		map.a(3, "THREE");
		assertEquals(3, map.a());
		assertEquals("THREE", map.a(3));
		assertNull(map.a(4));

		map.b(3);
		assertNull(map.a(3));
		// The insertion point of 2 is the slot 3 left, which is reused.
		map.a(2, "two");
		map.b(4);
		assertEquals(3, map.a());
		assertEquals("[1=one, 2=two, 5=five]", entries(map));

		map.b(2);
		assertEquals(2, map.a());
		assertEquals("[1=one, 5=five]", entries(map));
	}

	@Test
	public void growsPastThirteenAndCompactsWhenFull() {
		final c map = new c();
		// Keys 24, 22, down to 0 are put with values 12 down to 0, which gives thirteen entries
		// inserted in descending order.
		for (int key = 12; key >= 0; key--) {
			map.a(key * 2, key);
		}
		// Full with one deleted entry: the insert compacts instead of growing.
		map.b(0);
		map.a(100, "last");
		assertEquals(13, map.a());
		assertEquals(2, map.c(0));
		assertEquals(100, map.c(12));

		// Ten more keys, 30 through 39, bring the count to 23; index 11 then holds 24 and index 12
		// holds 30, the smallest new key.
		for (int key = 30; key < 40; key++) {
			map.a(key, key);
		}
		assertEquals(23, map.a());
		assertEquals(24, map.c(11));
		assertEquals(30, map.c(12));
		assertEquals("last", map.d(22));
		// Key 12 was put by the first loop with key 6, so its value is 6.
		assertEquals(6, map.a(12));

		map.b();
		assertEquals(0, map.a());
		assertNull(map.a(12));
	}

	private static String entries(final c map) {
		final StringBuilder text = new StringBuilder("[");
		for (int i = 0; i < map.a(); i++) {
			text.append(i == 0 ? "" : ", ").append(map.c(i)).append('=').append(map.d(i));
		}
		return text.append(']').toString();
	}
}
