/*
 * Shows nine whole-simulation figures, the current time step, active agent count, average
 * slow-movement and exit times, and mesh element counts, in column 1 of a fixed property table.
 * update needs a list whose first element is the Engine.
 */
package inferno.vis;

import inferno.sim.Engine;
import inferno.sim.KB;

import java.util.List;

import thunderheadeng.util.Global;

public class PropertiesTableGlobal extends AbstractPropertiesTable
{
	@Override
	public void initModel(String className)
	{
		// The order here must match the row order in which update writes values.
		d_properties = new String[] { "Current time step", "Active agents count", "Avg. max cont. reduced movement speed time (s)", "Avg. total reduced movement speed time (s)", "Avg. exit time (s)",
				"Mesh: number of vertices", "Mesh: number of edges", "Mesh: number of triangles", "Mesh: number of boundary edges" };
	}

	@Override
	public void update(List<Object> objects)
	{
		Engine engine = (Engine) objects.get(0);
		KB kb = engine.getKB();

		int i = 0;
		d_table.setValueAt(engine.getCurrentTimeStep(), i++, 1);
		d_table.setValueAt(kb.getActiveAgents().size(), i++, 1);
		// Each average is computed from the occupant statistics for this KB at update time.
		d_table.setValueAt(Global.format(kb.getOccStats().getSlowTimeMcStats(kb).avg), i++, 1);
		d_table.setValueAt(Global.format(kb.getOccStats().getSlowTimeTotalStats(kb).avg), i++, 1);
		d_table.setValueAt(Global.format(kb.getOccStats().getExitTimeStats(kb).avg), i++, 1);
		d_table.setValueAt(kb.getMesh().getVerts().length, i++, 1);
		d_table.setValueAt(kb.getMesh().getEdges().length, i++, 1);
		d_table.setValueAt(kb.getMesh().getTris().length, i++, 1);
		d_table.setValueAt(kb.getMesh().getBoundaryEdges().length, i++, 1);
	}
}
