/*
 * Stand-in for the maker's thunderheadeng.util.NameGenerator: generates prefix + counter names
 * (the counter zero-padded to a width) that skip names already registered.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class NameGenerator implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_prefix;
	private final int d_width;
	private final Set<String> d_used = new HashSet<>();
	private int d_next;

	/** zeroBased: whether counting starts at 0 (else at 1). */
	public NameGenerator(String prefix, int width, boolean zeroBased) {
		d_prefix = prefix;
		d_width = width;
		d_next = zeroBased ? 0 : 1;
	}

	/** The next name not yet registered. */
	public synchronized String generateName() {
		String name;
		do {
			name = d_prefix + String.format("%0" + Math.max(d_width, 1) + "d", d_next++);
		} while (d_used.contains(name));
		return name;
	}

	/** Marks name as taken. */
	public synchronized void registerName(String name) {
		d_used.add(name);
	}
}
