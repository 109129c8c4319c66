/*
 * Captures what d.a writes to a PrintWriter in a StringWriter and compares the text, both for a
 * lone value and for a pair of values.
 */
package android.support.v4.b;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class DurationTextTest {

	@Test
	public void printsDurationUnits() {
		assertEquals("+1d1h1m1s1ms", duration(90061001L));
		// Zero units after the first one still print; a hundreds digit forces the tens digit.
		assertEquals("+1h0m1s105ms", duration(3601105L));
		assertEquals("-2s500ms", duration(-2500L));
		assertEquals("0", duration(0L));
	}

	@Test
	public void printsTimeAsOffsetFromNow() {
		final StringWriter text = new StringWriter();
		final PrintWriter pw = new PrintWriter(text);
		// The expected output shows that a first argument of 0 writes "--", while 8000 against
		// 5000 writes "+3s0ms", the 3000 ms difference.
		d.a(0L, 5000L, pw);
		pw.print(' ');
		d.a(8000L, 5000L, pw);
		pw.flush();
		assertEquals("-- +3s0ms", text.toString());
	}

	private static String duration(final long duration) {
		final StringWriter text = new StringWriter();
		final PrintWriter pw = new PrintWriter(text);
		d.a(duration, pw);
		// The flush is needed before the text is read back from the StringWriter.
		pw.flush();
		return text.toString();
	}
}
