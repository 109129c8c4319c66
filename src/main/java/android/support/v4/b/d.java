/*
 * Formats a millisecond duration as compact text such as "+1h2m3s4ms" and prints it to a
 * PrintWriter. Both public methods go through b. b fills the shared char buffer b while holding
 * the lock object a, so two callers cannot write to it at the same time. The private a appends one
 * numeric field followed by its unit letter.
 */
package android.support.v4.b;

import java.io.PrintWriter;

public final class d
{

    private static char[] b = new char[24];

    private static final Object a = new Object();

    /**
     * Writes value as up to three digits plus the unit at offset and returns the new offset; with
     * force false and value 0 nothing is written. A written hundreds digit forces the tens digit
     * too, so 105 gives "105", not "15".
     */
    private static int a(final char[] buffer, int value,
            final char unit, int offset, final boolean force)
    {

        if (force ||
            value > 0)
        {
            final int start = offset;
            int num = 0;

            if (value > 99)
            {
                num = value / 100;
                buffer[offset] = (char) (num + '0');
                offset++;
                value -= num * 100;
            }

            if (value > 9 ||
                offset != start)
            {
                num = value / 10;
                buffer[offset] = (char) (num + '0');
                offset++;
                value -= num * 10;
            }

            buffer[offset] = (char) (value + '0');
            offset++;
            buffer[offset] = unit;
            offset++;
        }

        return offset;
    }

    public static void a(final long time,
            final long now, final PrintWriter pw)
    {

        // A time of 0 prints "--"; any other time prints its signed distance from now.
        if (time == 0)
        {
            pw.print("--");
        }
        else
        {
            b(time - now, pw);
        }
    }

    public static void a(final long duration, final PrintWriter pw)
    {

        b(duration, pw);
    }

    private static void b(final long duration, final PrintWriter pw)
    {

        synchronized (a)
        {
            if (b.length < 0)
            {
                b = new char[0];
            }

            final char[] buf = b;
            int len = 0;

            if (duration == 0)
            {
                buf[len] = '0';
                len++;
            }
            else
            {
                char prefix;
                long value = duration;
                if (value > 0)
                {
                    prefix = '+';
                }
                else
                {
                    prefix = '-';
                    value = -value;
                }

                final int millis = (int) (value % 1000);
                int seconds = (int) Math.floor(value / 1000);

                int days = 0;
                int hours = 0;
                int minutes = 0;

                // Example: 3723004 ms gives millis 4 and seconds 3723; hours 1 leaves 123 seconds,
                // then minutes 2 leaves 3.
                if (seconds > 86400)
                {
                    days = seconds / 86400;
                    seconds -= days * 86400;
                }
                if (seconds > 3600)
                {
                    hours = seconds / 3600;
                    seconds -= hours * 3600;
                }
                if (seconds > 60)
                {
                    minutes = seconds / 60;
                    seconds -= minutes * 60;
                }

                buf[len] = prefix;
                len++;

                // force is len != 1, so zero fields right after the sign are skipped, but once one
                // field is written every later one is, even at 0: 5000 ms prints "+5s0ms".
                len = a(buf, days, 'd', len, len != 1);
                len = a(buf, hours, 'h', len, len != 1);
                len = a(buf, minutes, 'm', len, len != 1);
                len = a(buf, seconds, 's', len, len != 1);
                len = a(buf, millis, 'm', len, true);

                // The millis field was written with unit 'm', so this 's' completes "ms".
                buf[len] = 's';
                len++;
            }
            pw.print(new String(b, 0, len));
        }
    }
}
