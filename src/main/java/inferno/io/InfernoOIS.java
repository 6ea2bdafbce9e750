package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import merlin.Intl;

/**
 * ObjectInputStream that reads a version number and remembers the file it
 * reads from
 */
public class InfernoOIS extends ObjectInputStream {
   private final File d_readFilename;
   private final int d_version;

   public InfernoOIS(InputStream stream, File file) throws IOException {
      super(stream);
      d_readFilename = file;
      // The version int is read straight after the stream header and before any object, so the
      // writer must put it in the same place.
      d_version = readInt();
      // We request the ability to supply our own objects as we read from the
      // file
      enableResolveObject(true);
   }

   /**
    * @return The directory of the file read
    */
   public String getReadDir() {
      // This is null when the file has no parent directory. adjustOutputPath then leaves the name
      // unchanged.
      return d_readFilename.getParent();
   }
   
   /**
    * This method always returns true.
    * 
    * @return True if the model can be opened
    */
   public boolean canOpenVersion() {
      return true;
   }

   public int getVersion() {
      return d_version;
   }

   /**
    * @return The snapshot read from the file
    * @throws IOException            Thrown if the version cannot be opened, or
    *                                if the read() call throws this exception
    * @throws ClassNotFoundException from the read()
    */
   public Engine readSnapshot() throws IOException, ClassNotFoundException {
      // Read the snapshot and print out the version number (for debugging)
      System.out.println("Loading snapshot (v " + d_version + ")...");

      if (canOpenVersion()) {
         // The top object must be an Engine, or the cast throws ClassCastException.
         return (Engine) readObject();
      }
      throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."), getClass().getName()));
   }

   @Override
   protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      return super.resolveClass(desc);
   }

   @Override
   protected Object resolveObject(Object obj) throws IOException {
      return super.resolveObject(obj);
   }

   /**
    * If the ObjectInputStream instance is from a {@link InfernoOIS}, append the
    * output filename to the read directory.
    * 
    * @param ois   The input stream
    * @param fname The output filename
    * @return The output filename, or the input filename
    */
   public static String adjustOutputPath(ObjectInputStream ois, String fname) {
      if (ois instanceof InfernoOIS) {
         String relativeDir = ((InfernoOIS) ois).getReadDir();
         if (relativeDir != null) {
            // Place the file name in the input folder
            File file = new File(fname);
            // Only the name part of fname is kept, placed in the directory of the file being read.
            // For example, "out/a.dat" read via "/runs/x.snap" becomes "/runs/a.dat".
            fname = new File(relativeDir, file.getName()).getAbsolutePath();
         }
      }
      return fname;
   }
}
