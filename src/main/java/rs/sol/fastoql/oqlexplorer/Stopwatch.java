package rs.sol.fastoql.oqlexplorer;

/**
 * Stopwatch - Measures the milliseconds between start and stop, for each thread on its own.
 */
public class Stopwatch {
	private static final ThreadLocal<Long> started = new ThreadLocal<Long>();

	public static void start() {
		started.set(Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * @return the milliseconds since this thread's last start
	 */
	public static long stop() {
		return System.currentTimeMillis() - started.get().longValue();
	}
}
