/*
 * Holds one step's seek result: the seek curve, the direction to move, the transient path filter,
 * and whether the agent is seeking. PassBehavior reads seekDir and seeking. The SeekCurve
 * constructor takes its curve and filter fields.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

public class SeekInfo {
	public final IParametric3D					seekCurve;
	public final Vector3d						seekDir;
	public final Predicate<PathChange> transientPathFilter;
	public final boolean						seeking;

	public SeekInfo(SeekCurve seek, Vector3d seekDir, boolean seeking) {
		this(seek.curve, seekDir,
				seek.transientPathFilter, seeking);
	}

	public SeekInfo(IParametric3D seekCurve, Vector3d seekDir,
			Predicate<PathChange> transientPathFilter, boolean seeking) {

		this.seekCurve = seekCurve;
		this.seekDir = seekDir;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}
}
