package inferno.sim;

import inferno.data2.PolygonShape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Tracks data associated with a set of occupants, from a single snapshot of a simulation.
 *
 */
public class OccTracker extends ObjectTracker<OccAgent>
{
	/**
	 * version identifier for serialization
	 */
	static final long serialVersionUID = 1;
	
	/** the associated knowledge base */
	private final KB d_kb;

	/** map from shape body chain to shape ID */
	private final Map<VehicleBody, Integer> d_shapes = new LinkedIdentityHashMap<>();
	
	/** map from occupant object to vehicle ID */
	private final Map<OccAgent, Integer> d_vehicleIds = new IdentityHashMap<>();
	
	public OccTracker(KB kb)
	{
		d_kb = kb;
	}
	
	public int generateOccId()
	{
		return d_kb.generateOccId();
	}

	/**
	 * Null for agents that are not vehicles, or whose body shape is not a polygon.
	 */
	public static VehicleBody getVehicleBody(OccAgent occ)
	{
		if (!(occ instanceof VehicleAgent)) return null;

		VehicleAgent veh = (VehicleAgent)occ;
		return ((veh.getOcc().bodyShape instanceof PolygonShape) ?
				((PolygonShape)(veh.getOcc().bodyShape)).vehicleBody :
			null);
	}

	public Integer getVehicleId(OccAgent occ)
	{
		return d_vehicleIds.get(occ);
	}

	public int getShapeId(VehicleBody veh)
	{
		// -1 for a body not yet returned by getNewShapes.
		return d_shapes.getOrDefault(veh, -1);
	}

	/**
	 * Vehicle ids come from kb's occupant id sequence, so they share that number space. A second
	 * call replaces the earlier id for the same agent.
	 */
	public int createVehicleId(OccAgent occ)
	{
		int vehId = generateOccId();
		d_vehicleIds.put(occ, vehId);
		return vehId;
	}

	/**
	 * Returns the vehicle bodies not seen before. Each new shape gets a unique shape-id.
	 * 
	 * @param occs
	 * @return
	 * @throws IOException
	 */
	// FIXME ensure shape ids line up for registration + export on viewer
	public Collection<VehicleBody> getNewShapes(Collection<? extends OccAgent> occs)
			throws IOException
	{
		List<VehicleBody> res = new ArrayList<>();
		for (OccAgent occ : occs)
		{
			VehicleBody veh = getVehicleBody(occ);
			if (veh == null) continue;

			// res with new veh body
			if (!d_shapes.containsKey(veh))
			{
				// Shape ids are 0, 1, 2 and so on, in order of first sighting. Keys are compared
				// by identity, so distinct but equal bodies get separate ids.
				d_shapes.put(veh, d_shapes.size());
				res.add(veh);
			}
		}

		return res;
	}
	@Override
	public void beginUpdate(Collection<? extends OccAgent> aliveRefs,
			Collection<OccAgent> addedRefs,
			Collection<OccAgent> removedRefs)
	{	
		// An agent is removed only once it is done and flagged to be removed when finished.
		beginUpdate(aliveRefs, addedRefs, removedRefs, obj -> obj.isDone() && obj.getOcc().removeWhenFinished);
	}

	@Override
	public void endUpdate(Collection<? extends OccAgent> removedRefs)
	{
		super.endUpdate(removedRefs);
		// Vehicle ids of removed agents are dropped after the base tracker's bookkeeping.
		d_vehicleIds.keySet().removeAll(removedRefs);
	}

	public Set<OccAgent> getOccs()
	{
		return getObjs();
	}
}
