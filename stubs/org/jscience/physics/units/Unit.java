/*
 * Stand-in for JScience 3's org.jscience.physics.units.Unit: a unit as a factor to the SI base units and the
 * exponents of its dimensions (length, time). Angles are dimensionless, as in SI (rad = m/m).
 */
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Arrays;

public final class Unit<Q> implements Serializable {
	static final long serialVersionUID = 1L;

	public static final Unit<?> ONE = new Unit<>("", 1.0, 0, 0);

	private final String d_symbol;
	/** A value in this unit times d_factor is the value in SI base units. */
	private final double d_factor;
	/** Exponents of length and time. */
	private final int[] d_dims;

	/**
	 * Only length and time exponents are kept, so this stub cannot express mass, temperature or
	 * the other dimensions that JScience units carry.
	 */
	Unit(String symbol, double factor, int length, int time) {
		this(symbol, factor, new int[] { length, time });
	}

	private Unit(String symbol, double factor, int[] dims) {
		d_symbol = symbol;
		d_factor = factor;
		d_dims = dims;
	}

	/** This unit scaled: one of the result is f of this. */
	Unit<Q> times(String symbol, double f) {
		return new Unit<>(symbol, d_factor * f, d_dims);
	}

	public Unit<?> divide(Unit<?> that) {
		int[] dims = new int[d_dims.length];
		for (int i = 0; i < dims.length; i++)
			dims[i] = d_dims[i] - that.d_dims[i];
		String sym = (d_symbol.isEmpty() ? "1" : d_symbol) + "/" + paren(that.d_symbol);
		return new Unit<>(sym, d_factor / that.d_factor, dims);
	}

	public Unit<?> pow(int n) {
		int[] dims = new int[d_dims.length];
		for (int i = 0; i < dims.length; i++)
			dims[i] = d_dims[i] * n;
		return new Unit<>(paren(d_symbol) + "^" + n, Math.pow(d_factor, n), dims);
	}

	public boolean isCompatible(Unit<?> that) {
		return Arrays.equals(d_dims, that.d_dims);
	}

	/** The converter from values in this unit to values in that unit. */
	public Converter getConverterTo(Unit<?> that) {
		if (!isCompatible(that))
			throw new IllegalArgumentException("Cannot convert from " + this + " to " + that);
		return new Converter(d_factor / that.d_factor);
	}

	private static String paren(String sym) {
		return sym.contains("/") || sym.contains("^") ? "(" + sym + ")" : sym;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Unit && ((Unit<?>) o).d_factor == d_factor && Arrays.equals(((Unit<?>) o).d_dims, d_dims);
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(d_factor) + Arrays.hashCode(d_dims);
	}

	@Override
	public String toString() {
		return d_symbol;
	}

	/** Converts values between two compatible units by a constant factor. */
	public static final class Converter implements Serializable {
		static final long serialVersionUID = 1L;
		private final double d_factor;

		Converter(double factor) {
			d_factor = factor;
		}

		public double convert(double x) {
			return x * d_factor;
		}
	}
}
