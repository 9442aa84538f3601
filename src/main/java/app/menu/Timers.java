/*
 * Stopwatches indexed 0 to 4 that can pause: a nonzero stop time freezes elapsed, and resume moves
 * the start forward by the paused span.
 */
package app.menu;

public final class Timers
{
    private static long[] starts;
    private static long[] stops;

    public static void initialize(int timerCount) {
        starts =  new long[5];
        stops  =  new long[5];
    }

    public final static long elapsed(int timerIdx) {
        final long time;
        if (stops[timerIdx] != 0L) {
            time = stops[timerIdx] - starts[timerIdx];
        } else {
            time = System.currentTimeMillis() - starts[timerIdx];
        }
        return time;
    }

    public final static void pause(int timerIdx) {
        // Before initialize, pause and resume do nothing.
        if (stops != null &&
            stops[timerIdx] == 0L) stops[timerIdx] = System.currentTimeMillis();
    }

    public final static void resume(int timerIdx) {
        if (stops  != null && stops[timerIdx] != 0L) {
            long elapsed = System.currentTimeMillis() - stops[timerIdx];
            // Started at 1000, paused at 3000 and resumed at 5000, the start becomes 3000, so
            // elapsed at 6000 is 3000.
            starts[timerIdx] += elapsed;
            stops[timerIdx]   = 0L;
        }
    }

    public final static void start(int timerIdx) {
        starts[timerIdx] = System.currentTimeMillis();
        stops[timerIdx]  = 0L;
    }
}
