package inferno.sim;

import inferno.data2.Tag;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Class for performing output of individual occupant data to a single file,
 * given by the out_occ_detailed parameter.
 */
public class OccDataWriterSingle extends AOccDataWriter {

    private static final long serialVersionUID = 1L;
    private final KB d_kb;
    private Set<OccAgent> d_agents;
    private final SerializedOutputStream d_stream;
    private transient PrintStream d_out;
    private transient List<Tag> d_tags;

    public OccDataWriterSingle(KB kb) {
        d_kb = kb;
        // Only active agents passing testOutput are tracked from the start.
        d_agents = new LinkedIdentityHashSet<>(theUtil.filter(d_kb.getActiveAgents(), OccDataWriterSingle::testOutput));
        d_tags = calcSingleFileTags(d_kb, d_agents);
        String path = kb.getParams().out_occ_detailed;
        d_stream = new SerializedOutputStream(path);
        d_out = null;
    }

    private boolean oneFile() {
        Param p = d_kb.getParams();
        return Boolean.TRUE.equals(p.occ_csv_file_as_one);
    }

    // Rebuild tags when de-serialized
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_tags = calcSingleFileTags(d_kb, d_agents);
    }

    /**
    * Calculate tags based on profiles where PROP_PRINT_EXTRA_OUTPUT is set
    * to TRUE
    */
    private static List<Tag> calcSingleFileTags(KB kb, Collection<OccAgent> ao) {
        // Use a set to avoid duplicate entries in the header of the output file
        LinkedIdentityHashSet<Tag> possibletagsSet = new LinkedIdentityHashSet<>();

        // Start with building the output columns from tags of occupants given
        calcPossibleTags(kb, ao, possibletagsSet);

        // Also check all occupants that may be spawned - are we outputting any details?
        for (OccSource os : kb.getOccSources()) {
            Set<OccProfileSim> op = os.getAllProfiles();
            boolean outputAny = op.stream().anyMatch(x->{
                    // Any profile whose PROP_PRINT_EXTRA_OUTPUT values include TRUE enables the
                    // tags of all the source's behaviors.
                    HashSet s = (HashSet) ((IUrn) x.getProperty(OccProfileSim.PROP_PRINT_EXTRA_OUTPUT))
                            .getUnique(HashSet.class);
                    return s.contains(Boolean.TRUE);
                });
            if (outputAny) {
                // Some occupant has -- then make sure that all tags are represented in the header
                Collection<BehaviorSim> cb = os.getBehaviors();
                for (BehaviorSim bs : cb) {
                    getPossibleTags(bs, possibletagsSet);
                }
            }
        }
        return new ArrayList<>(possibletagsSet);
    }

    @Override
    public void open(Param p) throws FileNotFoundException {
        d_out = Output.openTxtStream(d_stream);
    }

    @Override
    public void close() {
        // Guards a close before open, or after deserialization, when the stream is null.
        if (d_out != null) {
            Output.close(d_out);
        }
    }

    @Override
    public void writeHeader() {
        AOccDataWriter.writeHeader(d_out, d_kb, d_tags);
    }

    @Override
    public void writeFrame(double t, boolean closeOnDone) {
        Iterator<OccAgent> it = d_agents.iterator();
        while (it.hasNext()) {
            OccAgent oa = it.next();
            writeFrame(d_out, d_kb, t, oa, d_tags);
            // Done agents are dropped after their final frame. The shared file stays open for the
            // others.
            if (closeOnDone && oa.isDone()) {
                it.remove();
            }
        }
    }

    private void writeFrame(double t, OccAgent oa) {
        AOccDataWriter.writeFrame(d_out, d_kb, t, oa, d_tags);
    }

    @Override
    public void addAgents(double t, Collection<OccAgent> newAgents) {
        // No header is written here. Rows for new agents use the column set fixed at construction.
        for (OccAgent oa : newAgents) {
            writeFrame(t, oa);
            // An agent done on arrival gets exactly one row and is never tracked.
            if (!oa.isDone()) {
                d_agents.add(oa);
            }
        }
    }
}
