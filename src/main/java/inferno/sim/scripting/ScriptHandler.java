package inferno.sim.scripting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import inferno.sim.Engine;
import inferno.sim.KB;

/**
 * Runs the model's custom scripts (JavaScript). Each script runs in its own script engine with the
 * simulation bound as {@code engine} and {@code kb}; the engine then calls the functions that the
 * scripts define, such as {@code onUpdate} each time step and {@code onExit} at the end.
 */
public class ScriptHandler {
	private final Engine d_engine;
	private final KB d_kb;
	private final List<ScriptEngine> d_scripts = new ArrayList<>();

	public ScriptHandler(Engine engine, KB kb) {
		d_engine = engine;
		d_kb = kb;
	}

	/** Runs the script's source, keeping its functions for {@link #invokeCallbacks(String)}. */
	public void init(String src) throws ExecutionException {
		// This needs a Java runtime that provides the Nashorn engine; getEngineByName returns null
		// otherwise.
		ScriptEngine script = new ScriptEngineManager().getEngineByName("nashorn");
		// Bound before eval so the script's top-level code can already use engine and kb.
		script.put("engine", d_engine);
		script.put("kb", d_kb);
		try {
			script.eval(src);
		} catch (ScriptException e) {
			throw new ExecutionException(e);
		}
		// Added only after eval succeeds, so a script that failed to load is never called back.
		d_scripts.add(script);
	}

	/** Calls the function {@code name} in each script that defines it. */
	public void invokeCallbacks(String name) throws ExecutionException {
		for (ScriptEngine script : d_scripts) {
			// A script that does not define name at top level is skipped.
			if (script.get(name) == null) continue;
			try {
				((Invocable) script).invokeFunction(name);
			} catch (ScriptException | NoSuchMethodException e) {
				// The first failing callback ends the loop, so later scripts are not called for
				// this name.
				throw new ExecutionException(e);
			}
		}
	}
}
