/*
 * Steering behavior that holds an agent in place. Its seek curve has zero length at the agent's
 * position, its time limit is 0, it has no path follow, and each steer returns a zero velocity.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

public class StandStill
	implements ISteeringBehavior,
		Serializable
	{
	private static final long serialVersionUID = 1L;

	public SeekCurve generateSeekCurve(KB kb, OccAgent oa)
		throws LostException
		{
		// A segment from the position to itself gives a degenerate curve, and rejecting every door
		// keeps any door out of it.
		return Util.generateSeekCurve(kb, oa,
			new LineSeg3D(oa.getPos(), oa.getPos()), false,
			EdgeFilters.rejectAllDoors());
		}

	public double getTimeLimit(KB kb, OccAgent oa)
		{ return 0; }

	public PathFollow getPathFollow(OccAgent oa)
		{ return null; }

	public void doorCrossed(double t, OccAgent oa, DoorQueue doors)
		{}

	public Steer steer(KB kb,
		OccAgent oa,
		SeekCurve seekCurve,
		Predicate<OccAgent> collisionFlt)
		{
		return new Steer("meta", new Vector3d(), 0.0, 0.0, 0.0,
			Filters.acceptAll(), false, new OccAgent[0]);
		}
	}
