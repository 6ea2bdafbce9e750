package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * ObjectOutputStream that writes the file format version number first: the
 * counterpart of {@link InfernoOIS}
 */
public class InfernoOOS extends ObjectOutputStream {
   public InfernoOOS(OutputStream stream) throws IOException {
      super(stream);
      // The version comes right after the stream header and before any object, so InfernoOIS reads
      // it first.
      writeInt(InfernoIO.VER_CURRENT);
   }

   /**
    * @param engine The snapshot to write
    * @throws IOException from the write() call
    */
   public void writeSnapshot(Engine engine) throws IOException {
      writeObject(engine);
   }
}
