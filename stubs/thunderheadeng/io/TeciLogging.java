/*
 * Stand-in for the maker's thunderheadeng.io.TeciLogging: sends a logger's records to two streams, those below
 * an error level to one (e.g. System.out) and the rest to the other (e.g. System.err).
 */
package thunderheadeng.io;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class TeciLogging {
	private TeciLogging() {
	}

	/**
	 * Replaces the handlers of logger: records from minLevel up to (not including) errLevel go to out, those at
	 * errLevel or above to err.
	 */
	public static void initToSplitHandler(Logger logger, Level minLevel, Level errLevel, Formatter format,
			PrintStream out, PrintStream err) {
		for (Handler h : logger.getHandlers())
			logger.removeHandler(h);
		logger.setLevel(minLevel);
		logger.addHandler(new StreamHandler(out, minLevel, errLevel, format));
		logger.addHandler(new StreamHandler(err, errLevel, null, format));
	}

	/** One line per record: time, level, logger, message, then the stack trace if any. */
	public static Formatter getDefaultLogFormat() {
		return new Formatter() {
			@Override
			public String format(LogRecord r) {
				String s = String.format("%1$tF %1$tT %2$s [%3$s] %4$s%n", r.getMillis(), r.getLevel(),
						r.getLoggerName(), formatMessage(r));
				if (r.getThrown() != null) {
					StringWriter sw = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(sw));
					s += sw;
				}
				return s;
			}
		};
	}

	/** Writes the records from its level up to (not including) below, flushing after each. */
	private static class StreamHandler extends Handler {
		private final PrintStream d_out;
		private final Level d_below;

		StreamHandler(PrintStream out, Level level, Level below, Formatter format) {
			d_out = out;
			d_below = below;
			setLevel(level);
			setFormatter(format);
		}

		@Override
		public void publish(LogRecord r) {
			if (isLoggable(r) && (d_below == null || r.getLevel().intValue() < d_below.intValue())) {
				d_out.print(getFormatter().format(r));
				d_out.flush();
			}
		}

		@Override
		public void flush() {
			d_out.flush();
		}

		@Override
		public void close() {
			flush();
		}
	}
}
