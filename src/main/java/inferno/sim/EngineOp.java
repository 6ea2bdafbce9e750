/*
 * Defines serializable commands that each change a running simulation when run is given the
 * Engine; most work through the engine's KB or an agent. Ops that change blockages, door state or
 * triangle speed modifiers then reset the door path estimates on the KB. MultiOp runs a list of
 * ops in order. Leave does not move anyone itself; it installs LeaveViaDoorUpdator, whose
 * calcUpdate reports the door crossing. DumpAgentsTsv writes one tab-separated row per occupant to
 * the console or to a file.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.ITimeEstimate;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.sim.ai.IAiCore;
import inferno.sim.steering.Steer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Implementations keep their arguments in fields, and Java serialization of an op writes those
 * fields along with it.
 */
public interface EngineOp extends Serializable {
	void run(Engine eng);

	/**
	 * Adds an Occupant to the engine.
	 *
	 */
	public static class AddAgent implements EngineOp {
		public final Occupant occ;
		public final boolean controllable;

		public AddAgent(Occupant occ, boolean controllable) {
			this.occ = occ;
			this.controllable = controllable;
		}

		@Override
		public void run(Engine eng) {
			KB kb = eng.getKB();
			kb.addOcc(occ);
			kb.createAgent(occ,false);
		}
	}

	/**
	 * Adds a blockage to the simulation.
	 *
	 */
	public static class AddBlockage implements EngineOp {
		public final Blockage b;

		public AddBlockage(Blockage b) {
			this.b = b;
		}

		@Override
		public void run(Engine eng) {
			KB kb = eng.getKB();
			b.activate(kb.getMesh());
			// The reset runs after every activation, whether or not the blockage touches a door.
			kb.getPathEstimates().resetDoors();
		}
	}

	/**
	 * Removes a blockage in the simulation. Blockages are marked as non-active instead of being truly
	 * removed from the simulation.
	 *
	 */
	public static class RemoveBlockage implements EngineOp {
		public final Blockage b;

		public RemoveBlockage(Blockage b) {
			this.b = b;
		}

		@Override
		public void run(Engine eng) {
			KB kb = eng.getKB();
			b.deactivate(kb.getMesh());
			kb.getPathEstimates().resetDoors();
		}
	}

	/**
	 * Runs one or more EngineOps
	 *
	 */
	public static class MultiOp implements EngineOp {
		public final List<EngineOp> ops;

		public MultiOp(EngineOp... ops) {
			// Copying into an ArrayList gives a list that can grow, and later writes to the
			// varargs array do not reach it.
			this.ops = new ArrayList<>(Arrays.asList(ops));
		}

		@Override
		public void run(Engine eng) {
			// Ops run in list order; an exception from one op stops the ones after it.
			for (int i = 0, len = ops.size(); i < len; ++i) {
				final EngineOp op = ops.get(i);
				op.run(eng);
			}
		}
	}

	/**
	 * Adds a relation to an agent
	 */
	public static class AddRelation implements EngineOp {
		OccAgent d_agent;
		IRelation d_relation;

		public AddRelation(OccAgent agent, IRelation relation) {
			d_agent = agent;
			d_relation = relation;
		}

		@Override
		public void run(Engine eng) {
			d_agent.addRelation(d_relation);
		}
	}

	/**
	 * Removes a relation from an agent
	 */
	public static class RemoveRelation implements EngineOp {
		OccAgent d_agent;
		IRelation d_relation;

		public RemoveRelation(OccAgent agent, IRelation relation) {
			d_agent = agent;
			d_relation = relation;
		}

		@Override
		public void run(Engine eng) {
			d_agent.removeRelation(d_relation);
		}
	}

	public static class SetAi implements EngineOp {
		/** Makes an agent's {@link IAiCore}; serializable, as the op may still be queued when a snapshot is written */
		public interface AiFactory extends Function<OccAgent, IAiCore>, Serializable {}

		private final List<OccAgent> d_agents;
		private final AiFactory d_getAiCore;

		/**
		 * @param agents the list of agents to apply the new {@link IAiCore} implementation to
		 */
		public SetAi(AiFactory getAiCore, List<OccAgent> agents) {
			d_agents = agents;
			d_getAiCore = getAiCore;
		}

		@Override
		public void run(Engine eng) {
			KB kb = eng.getKB();

			// Each agent is handled on its own: if the factory or init throws, the trace is
			// printed, that agent keeps its previous core, and the loop goes on.
			for (OccAgent d_agent : d_agents) {
				try {
					IAiCore ai = d_getAiCore.apply(d_agent);
					ai.init(kb, d_agent);
					d_agent.setAiCore(ai);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static class SetSpeedModifier implements EngineOp {
		public final List<Tri> tris;
		public final SpeedModifier modifier;

		public SetSpeedModifier(List<Tri> tris, SpeedModifier modifier) {
			this.tris = tris;
			this.modifier = modifier;
		}

		@Override
		public void run(Engine eng) {
			boolean changed = false;

			for (Tri tri : tris) {
				// Once changed is true, equals is no longer called, but every triangle is still
				// assigned. For example, with two triangles where only the second differs, changed
				// becomes true and doors are reset. An empty list never triggers a reset.
				changed = changed || !tri.getSpeedModifier().equals(modifier);
				tri.setSpeedModifier(modifier);
			}

			if (changed) eng.getKB().getPathEstimates().resetDoors();
		}
	}

	/**
	 * Changes the state of a door (opening/closing or changing flow direction)
	 * and resets the door path estimates as a result.
	 */
	public static class SetDoorState implements EngineOp {
		public final ANode door;
		public final ITimeEstimate est;
		public final Vector2d onewayVec;
		public final boolean openOrClose, setDirection;

		/**
		 * openDoor and closeDoor both set openOrClose; they differ only in est, which is null for
		 * opening.
		 */
		public static SetDoorState openDoor(ANode door) {
			return new SetDoorState(door, null, null, true, false);
		}

		public static SetDoorState openAndSetDirection(ANode door, Vector2d onewayVec) {
			return new SetDoorState(door, null, onewayVec, false, true);
		}

		public static SetDoorState closeDoor(ANode door, ITimeEstimate est) {
			return new SetDoorState(door, est,null, true, false);
		}

		private SetDoorState(ANode door, ITimeEstimate est, Vector2d onewayDir, boolean openOrClose, boolean setDirection) {
			this.door = door;
			this.est = est;
			this.onewayVec = onewayDir;
			this.openOrClose = openOrClose;
			this.setDirection = setDirection;

			// Exactly one of the two flags is set, which each of the three factories satisfies.
			assert openOrClose ^ setDirection;
		}

		@Override
		public void run(Engine eng) {
			if(openOrClose) {
				// A null estimate opens the door and also clears any one-way direction; a non-null
				// estimate closes it and keeps the direction.
				door.setClosed(est);
				if (est == null) door.setDoorDir(null);
			}
			if(setDirection) {
				DoorDir dir = null;

				// A direction is set only when a vector is given, the door has edges, and none of
				// them is an exit; every other case leaves dir null, which makes the door two-way.
				if (onewayVec != null) {
					boolean hasExit = false;
					List<WingedEdge> doorEdges = door.getDoorEdges();

					for (WingedEdge e : doorEdges) {
						if (e.isExit()) {
							hasExit = true;
							break;
						}
					}

					if (!doorEdges.isEmpty() && !hasExit) {
						// The first door edge alone decides the direction, with the 2D vector
						// lifted to z = 0.
						dir = doorEdges.get(0).getDir(new Vector3d(onewayVec.x, onewayVec.y, 0));
					}
				}

				door.setDoorDir(dir);

				// Setting a one-way direction also opens the door; clearing it leaves the closed
				// state as it was.
				if(dir != null) {
					door.setClosed(null);
				}
			}
			// Door estimates are reset in every case, even when nothing changed.
			eng.getKB().getPathEstimates().resetDoors();
		}
	}

	/**
	 * PauseEngine takes no parameters but pauses the underlying engine that calls {@link #run}.
	 */
	public static class PauseEngine implements EngineOp {
		@Override
		public void run(Engine eng) {
			// The check skips pause when the engine is already paused.
			if(!eng.isPaused()) {
				eng.pause();
			}
		}
	}

	/**
	 * SetForceIdle takes one parameter, a boolean, and sets the force-idle flag of the engine's KB.
	 */
	public static class SetForceIdle implements EngineOp {
		public final boolean d_flag;

		public SetForceIdle(boolean flag) {
			d_flag = flag;
		}

		@Override
		public void run(Engine eng) {
			KB kb = eng.getKB();
			kb.setForceIdle(d_flag);
		}
	}

	/**
	 * LeaveViaDoorUpdator moves an agent through a given node in the graph.
	 */
	public static class LeaveViaDoorUpdator implements OccAgent.IUpdator, Serializable {
		static final long serialVersionUID = 1L;

		private final ANode d_door;
		public LeaveViaDoorUpdator(ANode door) {
			d_door = door;
		}

		@Override
		public OccAgent.UpdatePacket calcUpdate(KB kb, Param params, double dt, OccAgent me, Steer steer, SeekCurve seek) {
			// A new packet is built on each update, and the given steer and seek are passed
			// through unchanged.
			OccAgent.UpdatePacket pkt = new OccAgent.UpdatePacket(me.getOcc());
			pkt.anim = OccAnim.STANDIDLE;
			pkt.steer = steer;
			pkt.seek = seek;

			//Move us through the door
			DoorDir dir = d_door.doorQueue.getDir(null);
			pkt.crossedDoors.add(new Pair<>(d_door, dir));

			return pkt;
		}
	}

	/**
	 * Forces an agent to leave the building through a specific node
	 */
	public static class Leave implements EngineOp {
		public final OccAgent occ;
		public final ANode door;
		
		public Leave(OccAgent occ, ANode door) {
			this.occ = occ;
			this.door = door;
		}
		
		@Override
		public void run(Engine eng) {
			// This replaces the agent's current updator.
			occ.setUpdator(new LeaveViaDoorUpdator(door));
		}
	}

	public static class DumpAgentsTsv implements EngineOp {

		@Override
		public void run(Engine eng) {
			// Each pair holds a column header and a formatter; list order sets column order. Text
			// fields are quoted and numbers are printed with two decimals.
			List<Pair<String,Function<Occupant,Object>>> fmts = new ArrayList<>();
			fmts.add(new Pair<>("simid", occ -> quote(eng.getKB().getParams().input)));
			fmts.add(new Pair<>("id", occ -> String.format("%d",occ.id)));
			fmts.add(new Pair<>("name", occ -> quote(occ.name)));
			fmts.add(new Pair<>("profile", occ -> quote(occ.parentProfile.getName())));
			fmts.add(new Pair<>("behavior", occ -> quote(occ.behavior.name)));
			fmts.add(new Pair<>("maxVel", occ -> String.format("%.2f",occ.maxVel)));
			fmts.add(new Pair<>("occupantRadius", occ -> String.format("%.2f",occ.occupantRadius)));
			fmts.add(new Pair<>("geometryRadius", occ -> String.format("%.2f",occ.geometryRadius)));
			fmts.add(new Pair<>("height", occ -> String.format("%.2f",occ.height)));
			fmts.add(new Pair<>("room", occ -> quote(occ.curNode.name)));
			fmts.add(new Pair<>("x", occ -> String.format("%.2f",occ.loc.x)));
			fmts.add(new Pair<>("y", occ -> String.format("%.2f",occ.loc.y)));
			fmts.add(new Pair<>("z", occ -> String.format("%.2f",occ.loc.z)));

			TsvOutput tsv = new TsvOutput();
			String[] headerRow = fmts.stream().map(p -> p.v1).toArray(String[]::new);
			tsv.addRow(headerRow);
			for (Occupant occ : eng.getKB().getOccs()) {
				// Every formatter returns a String, which toArray(String[]::new) needs in order to
				// store the mapped values.
				String[] data = fmts.stream().map(p -> p.v2.apply(occ)).toArray(String[]::new);
				tsv.addRow(data);
			}

			final String printParam = System.getProperty("ex_print_occupant_params");
			// An empty property value sends the table to the console; any other value is used as a
			// file name under the params directory.
			if ("".equals(printParam)) {
				System.out.println("ex_print_occupant_params enabled, printing to console");
				System.out.println(tsv.toString());
			} else {
				final File out = new File(eng.getKB().getParams().dir,printParam);

				System.out.println("ex_print_occupant_params enabled, printing to "+quote(out.getPath()));

				// The file is opened for appending. Nothing is flushed before length is read, so
				// length reflects only earlier content, and the header goes in only when the file
				// was empty.
				try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(out, true)))) {
					// Trimming drops the trailing line break before the split.
					final String dump = tsv.toString().trim();
					if (out.length() == 0) {
						writer.println(dump);
					} else {
						//strip the header line since the file already has it
						final String[] lines = dump.split("\n");
						// Starting at 1 skips the header. For example, "h\nr1\nr2" writes only r1
						// and r2.
						for (int i = 1; i < lines.length; i++) {
							writer.println(lines[i]);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private String quote(final String str) {
			// Wraps the text in double quotes as it is; a null argument gives "null" in quotes.
			return "\""+str+"\"";
		}
	}
}
