package inferno.data2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Holds a mutable {@link BigDecimal} value, for use testing and incrementing in thread-safe
 * operations.
 *
 */
public class Counter implements Serializable {
	static final long serialVersionUID = 1L;

	/** Accessible value, to check value without calling the Counter or extracting its value. */
	public BigDecimal value;

	/** Build {@link Counter} with starting value. */
	public Counter(BigDecimal value) {
		this.value = value;
	}

	/** Build {@link Counter} with starting value, converted to a {@link BigDecimal}. */
	public Counter(double value) {
		// valueOf goes through the double's decimal string, so 0.1 becomes exactly 0.1, not its
		// long binary expansion.
		this(BigDecimal.valueOf(value));
	}

	/** Atomically update {@link #value}. */
	public synchronized Counter apply(UnaryOperator<BigDecimal> op) {
		// The whole read-modify-write runs under this counter's monitor, so concurrent apply calls
		// on one Counter never lose an update.
		value = op.apply(value);
		// Returning this allows apply calls to be chained.
		return this;
	}

	/** Test a predicate about {@link #value}. */
	public boolean test(Predicate<BigDecimal> pred) {
		return pred.test(value);
	}
}
