/*
 * Stand-in for the maker's thunderheadeng.util.Global: number formatting for display and parsing of
 * quantities with units such as "1.19 m/s", "35 %", "0.5" (a plain number takes the default unit,
 * or no unit). Unit symbols: m, cm, ft, s, rad, deg (or °), %, combined with '/' and '^n'.
 */
package thunderheadeng.util;

import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class Global {
	/** The value with up to three decimals (a form that Double.parseDouble reads back). */
	public static String format(double v) {
		return Double.isFinite(v) ? String.format(Locale.US, "%.3f", v) : Double.toString(v);
	}

	public static UnitDouble parseUnitDouble(String s) throws ParseException {
		return parseUnitDouble(s, null, Locale.US);
	}

	/** Parses "number [unit]"; without a unit the value is in defaultUnit (no unit if that is null). */
	public static UnitDouble parseUnitDouble(String s, Unit defaultUnit, Locale locale) throws ParseException {
		if (s == null)
			throw new ParseException("no value", 0);
		String str = s.trim();
		int end = 0;
		while (end < str.length() && "+-0123456789.eE".indexOf(str.charAt(end)) >= 0)
			end++;
		// do not swallow a unit that begins with 'e'/'E'
		while (end > 0 && (str.charAt(end - 1) == 'e' || str.charAt(end - 1) == 'E'))
			end--;
		double val;
		try {
			val = Double.parseDouble(str.substring(0, end));
		} catch (NumberFormatException e) {
			throw new ParseException("not a number: " + s, 0);
		}
		String unitStr = str.substring(end).trim();
		Unit unit = unitStr.isEmpty() ? (defaultUnit != null ? defaultUnit : Unit.ONE) : parseUnit(unitStr, s, end);
		return new UnitDouble(val, unit);
	}

	private static Unit parseUnit(String str, String whole, int offset) throws ParseException {
		String[] parts = str.split("/");
		Unit u = parseFactor(parts[0].trim(), whole, offset);
		for (int i = 1; i < parts.length; i++)
			u = u.divide(parseFactor(parts[i].trim(), whole, offset));
		return u;
	}

	private static Unit parseFactor(String f, String whole, int offset) throws ParseException {
		int pow = 1;
		int caret = f.indexOf('^');
		if (caret >= 0) {
			try {
				pow = Integer.parseInt(f.substring(caret + 1).trim());
			} catch (NumberFormatException e) {
				throw new ParseException("bad exponent in: " + whole, offset);
			}
			f = f.substring(0, caret).trim();
		}
		Unit u;
		switch (f) {
		case "": case "1": u = Unit.ONE; break;
		case "m": u = SI.METER; break;
		case "cm": u = SI.CENTI(SI.METER); break;
		case "ft": u = NonSI.FOOT; break;
		case "s": u = SI.SECOND; break;
		case "rad": u = SI.RADIAN; break;
		case "deg": case "°": u = NonSI.DEGREE_ANGLE; break;
		case "%": u = NonSI.PERCENT; break;
		default: throw new ParseException("unknown unit '" + f + "' in: " + whole, offset);
		}
		return pow == 1 ? u : u.pow(pow);
	}
}
