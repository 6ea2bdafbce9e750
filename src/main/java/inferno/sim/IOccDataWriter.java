/*
 * Interface for a serializable, closeable sink of occupant data: opened from a Param, given agent
 * snapshots by time, then written as frames.
 */
package inferno.sim;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;

public interface IOccDataWriter extends Serializable, Closeable {

    public void open(Param p_param) throws FileNotFoundException;

    public void addAgents(double p_time, Collection<OccAgent> p_agents);

    public void writeHeader();

    public void writeFrame(double p_time, boolean p_writeToDisk);
}
