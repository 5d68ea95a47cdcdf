/*
 * Checks the shared formatters: 1500000 nanoseconds prints as 1.5(ms), numeric strings are parsed
 * first, and unparsable or null input prints as zero.
 */
package world.dragon.text;

import static org.junit.Assert.assertEquals;

import java.text.DecimalFormatSymbols;

import org.junit.Test;

import world.dragon.LibraryStart;

public class DecimalFormatProviderTest {
	@Test
	public void formatsScaledNumbers() throws Exception {
		LibraryStart.start();
		// Taken from the default locale so the expected text matches wherever the test runs.
		char dot = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		assertEquals("1" + dot + "5(ms)", DecimalFormatProvider.NANO_T0_MS.format(1500000L));
		assertEquals("2" + dot + "25(ms)", DecimalFormatProvider.NANO_T0_MS.format("2250000"));
		assertEquals("0(ms)", DecimalFormatProvider.NANO_T0_MS.format("not a number"));
		assertEquals("0(M)", DecimalFormatProvider.BYTE_T0_KB.format(null));
	}
}
