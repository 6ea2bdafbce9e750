/*
 * Writes a comma-separated summary with one row per agent the stats report for the whole run. Each
 * row has fixed timing, jam and distance columns, then extra columns for each non-predefined tag
 * that any agent was ever tagged or untagged with. Call open first, then write, then close on the
 * returned stream. The tag columns are chosen once per write call, so the header and every data
 * row keep the same column count.
 */
package inferno.sim;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

public class OccDataCumulativeWriter {

    public static PrintStream open(Param p) throws FileNotFoundException {
        SerializedOutputStream os = new SerializedOutputStream(p.out_occ_cumulative);
        return Output.openTxtStream(os);
    }

    public static void close(PrintStream out) {
        Output.close(out);
    }

    /**
     * Turns NaN and infinite values into the replacement text, so a row never shows "NaN" or
     * "Infinity". Locale.ENGLISH keeps the decimal point a dot, so a number can never add a comma
     * that would split a column.
     */
    private static String strFormatValue(String format, String invalidValueReplace, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return invalidValueReplace;
        } else {
            return String.format(Locale.ENGLISH, format, value);
        }
    }

    /**
     * Quotes a field only when it holds a comma or a double quote, doubling each inner quote; for
     * example a"b,c becomes "a""b,c".
     */
    private static String escape(String str) {
        if (str.contains(",") || str.contains("\"")) {
            str = str.replace("\"", "\"\"");
            str = '"' + str + '"';
        }
        return str;
    }

    private static String escape(String format, Object... args) {
        return escape(String.format(format, args));
    }

    private static class TagSummary {

        public final Tag tag;
        public final boolean tagged;
        public final boolean untagged;

        public TagSummary(Tag tag, boolean tagged, boolean untagged) {
            this.tag = tag;
            this.tagged = tagged;
            this.untagged = untagged;
        }
    }

    /**
     * Builds the tag summary, prints the header, then prints one row per agent. Rows are only
     * flushed at the end, while the header is flushed on its own.
     */
    public static void write(PrintStream out, KB kb, OccStats stats) {
        List<TagSummary> summary = new ArrayList<>();
        for (Tag tag : kb.getTags()) {
            // Predefined tags get no tag columns
            if (tag.predefined) {
                continue;
            }
            boolean anyWereEverTagged = tag.getAnyWereEverTagged();
            boolean anyWereEverUntagged = tag.getAnyWereEverUntagged();
            // A tag that was never tagged or untagged for any agent gets no columns at all.
            if (anyWereEverTagged || anyWereEverUntagged) {
                summary.add(new TagSummary(tag, anyWereEverTagged, anyWereEverUntagged));
            }
        }
        Tag tagExited = kb.getPredefTag(PredefTag.EXITED);

        // Print header descriptions
        out.printf("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", "id", "name",
                "exit time(s)", "active time(s)", "jam time total(s)", "jam time max continuous(s)",
                String.format("%s jam time", Tri.Terrain.OPEN.description),
                String.format("%s jam time", Tri.Terrain.STAIR.description),
                String.format("%s jam time", Tri.Terrain.RAMP.description),
                "start time(s)", "finish time(s)", "distance (m)");
        // Print tag descriptions
        for (TagSummary s : summary) {
            String tagName = s.tag.name;
            // This branch order must match the data loop below: both kinds give three columns, and
            // each single kind gives one.
            if (s.tagged && s.untagged) {
                out.printf(",%s", escape("%s time total(s)", tagName));
                out.printf(",%s", escape("tag:%s time last(s)", tagName));
                out.printf(",%s", escape("untag:%s time last(s)", tagName));
            } else if (s.tagged) {
                out.printf(",%s", escape("%s time(s)", tagName));
            } else if (s.untagged) {
                out.printf(",%s", escape("untag:%s time(s)", tagName));
            }
        }
        out.println();
        out.flush();

        // Print data
        DoubleFunction<String> format = x -> strFormatValue("%.3f", " ", x);
        // The current simulation time is passed to getTAccum for the accumulated tag time of each
        // agent.
        final double simEndTime = kb.getCurrentSimTime();
        for (OccAgent agent : stats.getAllAgentsEver(kb)) {
            String name = escape(agent.getOcc().name);
            // The exit time is the last time the predefined EXITED tag was applied to the agent.
            final double exitTime = tagExited.getInfo(agent).tLastTagged;
            // Ids are zero-padded to six digits (42 becomes 000042), and values are right-aligned
            // in nine-character fields; the header is not padded.
            out.printf("%06d,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s,%9s",
                    agent.getId(), name,
                    format.apply(exitTime), format.apply(stats.getActiveTime(agent)),
                    format.apply(stats.getSlowTimeTotal(agent)), format.apply(stats.getSlowTimeMc(agent)),
                    format.apply(stats.getOpenSlowTimeTotal(agent)),
                    format.apply(stats.getStairsSlowTimeTotal(agent)),
                    format.apply(stats.getRampsSlowTimeTotal(agent)),
                    format.apply(stats.getStartTime(agent)), format.apply(stats.getFinishTime(agent)),
                    format.apply(stats.getTravelDistance(agent)));
            for (TagSummary s : summary) {
                Tag.Info info = s.tag.getInfo(agent);
                if (s.tagged && s.untagged) {
                    double t = info.getTAccum(simEndTime);
                    out.printf(",%9s", format.apply(t));
                }
                if (s.tagged) {
                    double t = info.tLastTagged;
                    out.printf(",%9s", format.apply(t));
                }
                if (s.untagged) {
                    // A last-untagged time of exactly zero is treated as never untagged and prints
                    // blank.
                    double t = info.tLastUntagged == 0 ? Double.NaN : info.tLastUntagged;
                    out.printf(",%9s", format.apply(t));
                }
            }
            out.println();
        }
        out.flush();
    }
}
