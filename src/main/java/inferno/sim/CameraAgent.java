package inferno.sim;

import java.io.Serializable;

import inferno.data2.Camera;

/**
 * Simulation agent for a {@link Camera}. Cameras don't move in the simulation: the agent only keeps
 * its camera among the engine's agents for the whole run.
 */
public class CameraAgent implements IAgent, Serializable {
	static final long serialVersionUID = 1L;

	private final Camera d_camera;

	public CameraAgent(Camera camera) {
		d_camera = camera;
	}

	@Override
	public boolean isDone() {
		// A camera is never done, so the engine keeps it for the whole run.
		return false;
	}

	@Override
	public boolean init(KB kb, Param param) {
		// Nothing to set up, so init never fails.
		return true;
	}

	@Override
	public void preMove(KB kb, Param param, double dt) {
	}

	@Override
	public void update(KB kb, Param param, double dt) {
	}
}
