/*
 * Writes each occupant's time history as CSV: a header row and a units row, then one data row per
 * agent per frame. Each row has eleven fixed columns, whose indices come from the static counters.
 * After them comes one column per tag in the given list, then one column per supported
 * environmental quantity. writeHeader and writeFrame must get the same tag list and the same
 * quantity map order, or cells land under the wrong headers.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.ChangeTagGoal;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;

import thunderheadeng.util.TriConsumer;

public abstract class AOccDataWriter implements IOccDataWriter {
	private static final long serialVersionUID = 1L;

	/**
	 * Static initializers run in textual order, so T=0 through LOC_TYPE=10 and s_numCols=11. A new
	 * fixed column must be declared before s_numCols and given a header in writeHeader.
	 */
	private static int s_col = 0;
	private static final int T        = s_col++;
	private static final int ID       = s_col++;
	private static final int NAME     = s_col++;
	private static final int ACTIVE   = s_col++;
	private static final int X        = s_col++;
	private static final int Y        = s_col++;
	private static final int Z        = s_col++;
	private static final int V        = s_col++;
	private static final int DIST     = s_col++;
	private static final int LOC      = s_col++;
	private static final int LOC_TYPE = s_col++;
	private static final int s_numCols = s_col;

	protected static boolean testOutput(OccAgent occAgent) {
		Occupant occ = occAgent.getOcc();
		// Only occupants with a positive outputTimeHistory are meant to be written.
		return occ.outputTimeHistory > 0;
	}

	protected static void writeHeader(PrintStream ps, KB kb, List<Tag> tags) {
		// Both lists are prefilled to s_numCols so that set(col, ...) works for the fixed columns.
		// Tag and quantity columns are appended after them with add.
		List<String> headers = initList(s_numCols, "");
		List<String> units   = initList(s_numCols, "");

		TriConsumer<Integer, String, String> initHeadersUnits = (col, header, unit) -> {
			headers.set(col, header);
			units  .set(col, unit);
		};

		initHeadersUnits.accept(T,        "t",        "s");
		initHeadersUnits.accept(ID,       "id",       "");
		initHeadersUnits.accept(NAME,     "name",     "");
		initHeadersUnits.accept(ACTIVE,   "active",   "");
		initHeadersUnits.accept(X,        "x",        "m");
		initHeadersUnits.accept(Y,        "y",        "m");
		initHeadersUnits.accept(Z,        "z",        "m");
		initHeadersUnits.accept(V,        "v",        "m/s");
		initHeadersUnits.accept(DIST,     "distance", "m");
		initHeadersUnits.accept(LOC,      "location", "");
		initHeadersUnits.accept(LOC_TYPE, "terrain type", "");

		for (Tag tag : tags) {
			headers.add(tag.name);
			units  .add("");
		}
        
        // Quantity columns follow the values() order of getSupportedQuantities; writeFrame walks
        // the same map so that each value matches its header.
        for (OccEnvData.QInfo qInfo : kb.getOccEnvData().getSupportedQuantities().values()) {
        	headers.add(qInfo.fdsName);
			units  .add(qInfo.unit);        	
        }

		// Every header and unit cell is quoted, empty ones included, so an empty unit becomes a
		// pair of quote characters.
		UnaryOperator<String> escape = AOccDataWriter::escape;
		headers.replaceAll(escape);
		units  .replaceAll(escape);

		final String headersLine = String.join(",", headers);
		final String unitsLine   = String.join(",", units);

		ps.println(headersLine);
		ps.println(unitsLine);
		ps.flush();
	}

	/**
	 * Every slot holds the same defaultVal reference.
	 */
	protected static <T> List<T> initList(final int size, T defaultVal) {
		final List<T> list = new ArrayList<>(size);
		for (int ix = 0; ix < size; ix++) {
			list.add(defaultVal);
		}
		return list;
	}

	/**
	 * Collects the room tags plus every tag that a TAG-operator ChangeTagGoal anywhere in any
	 * agent's behavior can apply.
	 */
	protected static void calcPossibleTags(
		KB kb,
		Collection<OccAgent> occAgents,
		Set<Tag> possibleTags
	) {
		possibleTags.addAll(kb.getRoomTags());

		for (OccAgent occAgent : occAgents) {
			Occupant occ = occAgent.getOcc();
			getPossibleTags(occ.behavior, possibleTags);
		}
	}

	protected static void getPossibleTags(
		BehaviorSim behaviorSim,
		Set<Tag> possibleTags
	) {
		for (ChangeTagGoal ctg : behaviorSim.deepFlatten(ChangeTagGoal.class)) {
			if (ctg.operator == ChangeTagGoal.Op.TAG) {
				possibleTags.addAll(ctg.tags);
			}
		}
	}

	protected static void writeFrame(
		PrintStream ps,
		KB kb,
		double t,
		OccAgent occAgent,
		List<Tag> tags
	) {
		Occupant occ = occAgent.getOcc();
		String name = occ.name;
		ANode node = occ.curNode;
		String nodeName = node == null ? "" : node.name;
		String terrainDesc = Tri.Terrain.OPEN.description;
		if (node != null) {
			terrainDesc = node.getTerrain().description;
		}

		// All eleven fixed slots start as null, and each one is overwritten below before the join.
		final List<String> data = initList(s_numCols, (String) null);
		// setData fills the fixed columns by index; addData appends the tag and quantity columns
		// in header order.
		BiConsumer<Integer, Object> setData = (col, val) -> data.set(col, format(val));
		Consumer<Object> addData = val -> data.add(format(val));

		setData.accept(T,        t);
		setData.accept(ID,       occAgent.getId());
		setData.accept(NAME,     name);
		setData.accept(ACTIVE,   occAgent.isActive());
		Point3d dLoc = occAgent.getOcc().getDisplayLoc();
		setData.accept(X,        dLoc.x);
		setData.accept(Y,        dLoc.y);
		setData.accept(Z,        dLoc.z);
		setData.accept(V,        occAgent.getVel().length());
		setData.accept(DIST,     occAgent.getOcc().totalDistanceMeters);
		setData.accept(LOC,      nodeName);
		setData.accept(LOC_TYPE, terrainDesc);

		// This check runs only with assertions enabled. It fails if the agent carries a
		// non-predefined tag that has no column.
		assert getUnexpectedTag(kb, occAgent, tags) == null :
			"The agent was tagged with an unexpected tag: " +
			getUnexpectedTag(kb, occAgent, tags);

		for (Tag tag : tags) {
			// Each tag column is 1 or 0, through the Boolean branch of format(Object).
			addData.accept(tag.isTagged(occAgent));
		}

		OccEnvData occEnvData = kb.getOccEnvData();
		Map<?, OccEnvData.QInfo> qInfoMap = occEnvData.getSupportedQuantities();
		Map<OccEnvData.QInfo, ?> qtyVals = occEnvData.getValues(occAgent.getOcc());
        for (OccEnvData.QInfo qInfo : qInfoMap.values()) {
        	// At or after the FDS end time, each quantity cell is left empty, so the row keeps its
        	// column count.
        	if (t < kb.getFdsOutputData().getEndTime()) {
        		addData.accept(qtyVals.get(qInfo));
        	} else {
        		addData.accept(null);
        	}
        }

		final String line = String.join(",", data);
		ps.println(line);
	}

	protected static Tag getUnexpectedTag(
		KB kb,
		OccAgent occAgent,
		List<Tag> tags
	) {
		// Returns the first non-predefined tag the agent carries that is absent from tags, or null
		// if there is none.
		for (Tag tag : kb.getTags()) {
			if (
				!tag.predefined   &&
				tag.isTagged(occAgent) &&
				!tags.contains(tag)
			) {
				return tag;
			}
		}

		return null;
	}

	protected static String strFormatValue(
		String fmt,
		String nanVal,
		double val
	) {
		// Locale.ENGLISH keeps '.' as the decimal separator, so a comma never appears inside a
		// number in the CSV.
		return Double.isNaN(val) ? nanVal : String.format(Locale.ENGLISH, fmt, val);
	}

	protected static String format(boolean val) {
		return val ? "1" : "0";
	}

	protected static String format(String val) {
		return escape(val);
	}

	protected static String format(int val) {
		return Integer.toString(val);
	}

	protected static String format(double val) {
		// %f gives six decimals, so 1.5 becomes 1.500000; NaN becomes a single space.
		return strFormatValue("%f", " ", val);
	}

	/**
	 * The lambdas in writeFrame pass boxed values, so this method dispatches on the runtime type.
	 * null gives an empty cell, and other types use toString without quoting.
	 */
	protected static String format(Object val) {
		if (val instanceof Double) {
			Double dval = (Double) val;
			return format(dval.doubleValue());
		} else if (val instanceof Boolean) {
			Boolean bval = (Boolean) val;
			return format(bval.booleanValue());
		} else if (val instanceof String) {
			String sval = (String) val;
			return format(sval);
		} else if (val == null) {
			return "";
		} else {
			return val.toString();
		}
	}

	protected static String escape(String val) {
		// CSV quoting doubles each inner quote and wraps the result, so a"b becomes "a""b".
		val = val.replace("\"", "\"\"");
		return "\"" + val + "\"";
	}
}
