package inferno.sim;

import inferno.data2.Tag;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * This class maintains one file output stream per occupant such that they write
 * individual data in different files. When closing on done is requested, the
 * output of an agent that is done is closed after its frame is written. This
 * keeps the number of files open simultaneously close to the number of agents
 * that are currently active.
 */
public class OccDataWriterMultiple extends AOccDataWriter {

    private static final long serialVersionUID = 1L;
    private final KB d_kb;
    private Map<OccAgent, Writer> d_occDataWriters;

    public OccDataWriterMultiple(KB kb) {

        d_kb = kb;
        d_occDataWriters = new LinkedIdentityHashMap<>();
        // Only agents passing testOutput at construction get a file. Later ones arrive through
        // addAgents.
        for (OccAgent oa : d_kb.getAgents()) {
            if (testOutput(oa)) {
                d_occDataWriters.put(oa, new Writer(d_kb, oa));
            }
        }
    }

    @Override
    public void open(Param p) throws FileNotFoundException {
        // open must run before writeHeader or writeFrame, since each stream is null until then.
        for (Writer writer : d_occDataWriters.values()) {
            writer.open(p);
        }
    }

    @Override
    public void close() {
        for (Writer writer : d_occDataWriters.values()) {
            writer.close();
        }
    }

    @Override
    public void writeHeader() {
        for (Writer writer : d_occDataWriters.values()) {
            writer.writeHeader();
        }
    }

    @Override
    public void writeFrame(double t, boolean closeOnDone) {
        Iterator<Writer> iter = d_occDataWriters.values().iterator();
        while (iter.hasNext()) {
            Writer writer = iter.next();
            writer.writeFrame(t);
            // Close only after the frame is written, so the final frame reaches the file.
            // iter.remove keeps the map in step and avoids a ConcurrentModificationException.
            if (closeOnDone && writer.getAgent().isDone()) {
                writer.close();
                iter.remove();
            }
        }
    }

    @Override
    public void addAgents(double t, Collection<OccAgent> newAgents) {
        Param p = d_kb.getParams();
        for (OccAgent occ : newAgents) {
            Writer occWriter = new Writer(d_kb, occ);
            try {
                // Open file for streaming and initiate it
                occWriter.open(p);
                occWriter.writeHeader();
                occWriter.writeFrame(t);

                // An agent already done on arrival gets a header and one frame, then its file is
                // closed and it is never tracked.
                if (occWriter.getAgent().isDone()) {
                    occWriter.close();
                } else {
                    d_occDataWriters.put(occWriter.getAgent(), occWriter);
                }
            } catch (FileNotFoundException ex) {
                p.err.println(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Class for performing output of individual occupant data to file
     */
    private static class Writer implements Serializable, Closeable {

        private KB d_kb;
        private OccAgent d_oa;
        private SerializedOutputStream d_stream;
        /**
         * Transient, so after deserialization this is null until open() is called again.
         */
        private transient PrintStream d_out;
        private transient List<Tag> d_tags;

        public Writer(KB kb, OccAgent a) {
            d_kb = kb;
            d_oa = a;

            d_out = null;

            // "{id}" in the path becomes a 5-digit id plus name, e.g. id 7, name A -> "00007_A".
            String path = kb.getParams().out_occ_individual.replace("{id}", String.format("%05d_%s",
                    d_oa.getOcc().id,
                    d_oa.getOcc().name));
            d_stream = new SerializedOutputStream(path);
            d_tags = calcPossibleTags();
        }

        // Rebuild tags when de-serialized
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            d_tags = calcPossibleTags();
        }

        private List<Tag> calcPossibleTags() {
            // Use a set to avoid duplicate entries in the header of the output file
            LinkedIdentityHashSet<Tag> possibletagsSet = new LinkedIdentityHashSet<>();
            OccDataWriterMultiple.calcPossibleTags(d_kb, Collections.singleton(d_oa), possibletagsSet);
            return new ArrayList<>(possibletagsSet);
        }

        private void writeHeader() {
            OccDataWriterMultiple.writeHeader(d_out, d_kb, d_tags);
        }

        public OccAgent getAgent() {
            return d_oa;
        }

        public void open(Param p) throws FileNotFoundException {
            d_out = Output.openTxtStream(d_stream);
        }

        @Override
        public void close() {
            Output.close(d_out);
        }

        public void writeFrame(double t) {
            OccDataWriterMultiple.writeFrame(d_out, d_kb, t, d_oa, d_tags);
            // Flushed per frame so each file is current even if the run stops.
            d_out.flush();
        }
    }
}
