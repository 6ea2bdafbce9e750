/*
 * Stand-in for the maker's thunderheadeng.util.CSVLineParser: splits a line into tokens at delimiter
 * characters. Empty tokens between delimiters are dropped. "braces" lists pairs of opening and closing
 * characters (a lone last character pairs with itself, like a quote); delimiters inside a brace pair do
 * not split, and pairs nest. An escape character makes the next character literal.
 * Flags: KEEP_RAW (2) keeps brace and escape characters in the tokens (else they are removed);
 * TRIM (1) trims white space from the ends of tokens.
 */
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

public class CSVLineParser {
	public static final int TRIM = 1;
	public static final int KEEP_RAW = 2;

	public static List<String> parse(String line, String delims, String braces) {
		return parse(new ArrayList<String>(), line, delims, braces, null, null, 0);
	}

	/** quoted: set at the index of each token that held a brace pair. */
	public static List<String> parse(String line, String delims, String braces, BitSet quoted) {
		return parse(new ArrayList<String>(), line, delims, braces, quoted, null, 0);
	}

	/** Adds the tokens of line to out and returns out. quoted and escape may be null. */
	public static List<String> parse(List<String> out, String line, String delims, String braces, BitSet quoted,
			Character escape, int flags) {
		final boolean raw = (flags & KEEP_RAW) != 0;
		final boolean trim = (flags & TRIM) != 0;
		final Deque<Character> open = new ArrayDeque<>(); // expected closing characters
		StringBuilder tok = new StringBuilder();
		boolean braced = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (escape != null && c == escape && i + 1 < line.length()) {
				if (raw)
					tok.append(c);
				tok.append(line.charAt(++i));
				continue;
			}
			if (!open.isEmpty()) {
				char close = open.peek();
				int bi = braceIndex(braces, c);
				if (c == close) {
					open.pop();
				} else if (bi >= 0 && bi % 2 == 0 && !isQuote(braces, close)) {
					open.push(closeOf(braces, bi));
				} else {
					tok.append(c);
					continue;
				}
				if (raw)
					tok.append(c);
				continue;
			}
			int bi = braceIndex(braces, c);
			if (bi >= 0 && bi % 2 == 0) {
				open.push(closeOf(braces, bi));
				braced = true;
				if (raw)
					tok.append(c);
			} else if (delims.indexOf(c) >= 0) {
				braced = add(out, tok, braced, quoted, trim);
			} else {
				tok.append(c);
			}
		}
		add(out, tok, braced, quoted, trim);
		return out;
	}

	private static boolean add(List<String> out, StringBuilder tok, boolean braced, BitSet quoted, boolean trim) {
		String s = trim ? tok.toString().trim() : tok.toString();
		tok.setLength(0);
		if (!s.isEmpty() || braced) {
			if (braced && quoted != null)
				quoted.set(out.size());
			out.add(s);
		}
		return false;
	}

	/** Index of c in braces as an opener (even) or closer (odd); a lone last character is an opener. */
	private static int braceIndex(String braces, char c) {
		for (int i = 0; i < braces.length(); i++)
			if (braces.charAt(i) == c)
				return i;
		return -1;
	}

	private static char closeOf(String braces, int openIx) {
		return openIx + 1 < braces.length() ? braces.charAt(openIx + 1) : braces.charAt(openIx);
	}

	/** True if close closes a quote-like pair (same opening and closing character): nothing nests inside. */
	private static boolean isQuote(String braces, char close) {
		for (int i = 0; i < braces.length(); i += 2)
			if (closeOf(braces, i) == close && braces.charAt(i) == close)
				return true;
		return false;
	}
}
