/*
 * Pins DigestRandom.nextLong to the java.util.Random rule: it joins two nextInt results, with the
 * first as the high 32 bits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The seeded generator's values as java.util.Random builds them from its 32-bit steps.
 */
public class DigestRandomTest
{
	@Test
	public void nextLongJoinsTwoThirtyTwoBitSteps()
	{
		DigestRandom steps = new DigestRandom("seed".getBytes());
		// Adding rather than OR-ing matters: when the second int is negative, its sign extension
		// takes one from the high half, as in Random.
		long expected = ((long) steps.nextInt() << 32) + steps.nextInt();
		assertEquals(expected, new DigestRandom("seed".getBytes()).nextLong());
	}
}
