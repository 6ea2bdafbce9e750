/*
 * Stand-in for the maker's thunderheadeng.util.theUtil: comparisons with a tolerance, small collection
 * helpers (filter, map, toArray ...), colour component conversions and a few reflection helpers.
 */
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.stream.IntStream;

public class theUtil {
	// ---- comparisons: a and b count as equal when they differ by at most tol ----

	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	public static boolean lt(double a, double b, double tol) {
		return a < b - tol;
	}

	public static boolean le(double a, double b, double tol) {
		return a <= b + tol;
	}

	public static boolean gt(double a, double b, double tol) {
		return a > b + tol;
	}

	public static boolean ge(double a, double b, double tol) {
		return a >= b - tol;
	}

	public static boolean eq0(double a, double tol) {
		return eq(a, 0, tol);
	}

	public static boolean lt0(double a, double tol) {
		return lt(a, 0, tol);
	}

	public static boolean le0(double a, double tol) {
		return le(a, 0, tol);
	}

	public static boolean gt0(double a, double tol) {
		return gt(a, 0, tol);
	}

	public static boolean ge0(double a, double tol) {
		return ge(a, 0, tol);
	}

	/** -1, 0 or 1 as a is less than, equal to (within tol) or greater than b. */
	public static int compare(double a, double b, double tol) {
		return eq(a, b, tol) ? 0 : a < b ? -1 : 1;
	}

	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static int hashCode(double d) {
		return Double.hashCode(d);
	}

	public static int hashCode(Object o) {
		return Objects.hashCode(o);
	}

	/** True if any of the mask's bits are set in flags. */
	public static boolean testAny(int flags, int mask) {
		return (flags & mask) != 0;
	}

	public static long randomSeed(Random r) {
		return r.nextLong();
	}

	// ---- colour components: byte 0..255 (unsigned) <-> float 0..1 ----

	public static byte toCCb(float f) {
		return (byte) Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
	}

	public static float toCCf(byte b) {
		return (b & 0xFF) / 255f;
	}

	// ---- collections ----

	/** The elements of c accepted by p, in iteration order. */
	public static <T> List<T> filter(Collection<? extends T> c, Predicate<? super T> p) {
		List<T> ret = new ArrayList<>();
		for (T t : c)
			if (p.test(t))
				ret.add(t);
		return ret;
	}

	/** The elements of c that are instances of type, in iteration order. */
	public static <T> List<T> filter(Collection<?> c, Class<T> type) {
		List<T> ret = new ArrayList<>();
		for (Object o : c)
			if (type.isInstance(o))
				ret.add(type.cast(o));
		return ret;
	}

	/** The distinct images of c's elements under f, in iteration order. */
	public static <T, R> Set<R> map(Collection<? extends T> c, Function<? super T, ? extends R> f) {
		Set<R> ret = new LinkedHashSet<>();
		for (T t : c)
			ret.add(f.apply(t));
		return ret;
	}

	/** True if all elements of c are equal. */
	public static boolean isUniform(Collection<?> c) {
		return isUniform(c, Objects::equals);
	}

	/** True if all elements of c are equal under eq. */
	public static <T> boolean isUniform(Collection<? extends T> c, BiPredicate<? super T, ? super T> eq) {
		Iterator<? extends T> it = c.iterator();
		if (!it.hasNext())
			return true;
		T first = it.next();
		while (it.hasNext())
			if (!eq.test(first, it.next()))
				return false;
		return true;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
		return c.toArray((T[]) Array.newInstance(type, c.size()));
	}

	public static int[] toIntArray(Collection<Integer> c) {
		int[] ret = new int[c.size()];
		int i = 0;
		for (Integer v : c)
			ret[i++] = v;
		return ret;
	}

	public static double[] toDoubleArray(Collection<Double> c) {
		double[] ret = new double[c.size()];
		int i = 0;
		for (Double v : c)
			ret[i++] = v;
		return ret;
	}

	/** Sets each element of arr to f(index), in parallel. */
	public static void parallelSetAll(float[] arr, IntToDoubleFunction f) {
		IntStream.range(0, arr.length).parallel().forEach(i -> arr[i] = (float) f.applyAsDouble(i));
	}

	/** Sets a final instance field of obj (declared in cls), e.g. while deserializing. */
	public static void assignFinalField(Object obj, Class<?> cls, String name, Object value) throws ReflectiveOperationException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}
}
