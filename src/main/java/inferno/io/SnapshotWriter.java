package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Random access writes of multiple snapshots to a single file
 */
public class SnapshotWriter implements Serializable {
   static final long serialVersionUID = 1;
   private String d_filename;

   public SnapshotWriter(String filename) throws FileNotFoundException {
      d_filename = filename;

      // Each new writer starts with an empty file.
      try {
         Path path = Paths.get(d_filename);
         if (Files.exists(path)) {
            // Delete any existing content
            Files.delete(path);
         }
      } catch (FileNotFoundException fnfe) {
         throw fnfe;
      } catch (IOException th) {
         throw new FileNotFoundException(th.getLocalizedMessage());
      }
   }

   public String getFilename() {
      return d_filename;
   }

   /**
    * On deserialization the file name is moved into the directory of the file being read.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();

      // Place the file name in the input folder
      d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
   }

   /**
    * Use BufferedOutputStream and DataOutputStream so that we can write pre and
    * post-amble data with one call
    * 
    * @param data The snapshot data to write
    * @throws IOException
    */
   public void write(Engine data) throws IOException {
      // The file is opened and closed for every snapshot.
      try (RandomAccessFile raf = new RandomAccessFile(d_filename, "rw");
            BufferedOutputStream bos = new BufferedOutputStream(Channels.newOutputStream(raf.getChannel()))) {

         final FileChannel fc = raf.getChannel();

         // Prepare file for append
         fc.position(fc.size());

         // Keep state about where we are in the file
         final long startPreambleSpace = fc.position();

         // Add preamble placeholder data
         // We'll go back and hard code updated data in when
         // we are done writing the snapshot
         DataOutputStream dos = new DataOutputStream(bos);
         // These placeholders stay in the file if writing fails, and the reader stops at them.
         dos.writeLong(-1); // snapshot size
         dos.writeDouble(Double.NaN); // sim time
         // The buffered stream must be flushed before reading the channel position, or the
         // position would lag.
         dos.flush();

         // track the start and end position of the object
         final long startSnapshot = fc.position();

         // Constructing an object output stream may write its own preamble,
         // so the snapshot size is measured from the channel positions
         // before and after writing.
         InfernoOOS oos = new InfernoOOS(bos);

         // Write the object
         oos.writeSnapshot(data);
         // This flush makes endSnapshot count every byte of the object.
         oos.flush();

         // track start/end of snapshot write
         final long endSnapshot = fc.position();

         // Store snapshot meta data
         fc.position(startPreambleSpace);
         dos.writeLong(endSnapshot - startSnapshot);
         dos.writeDouble(data.t());
         dos.flush();
      } catch (IOException ex) {
         throw ex;
      } catch (Throwable th) {
         throw new IOException(th);
      }
   }
}
