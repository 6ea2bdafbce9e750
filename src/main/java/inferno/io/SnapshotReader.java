package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;

/**
 * Random access reads of multiple snapshots in a file
 */
public class SnapshotReader {
   /**
    * Keep meta data for each snapshot in the file.
    */
   public static class SnapshotInfo {
      /**
       * pos is the start of the object data just after the 16-byte header (size long and time
       * double), and size is its length in bytes.
       */
      public final long pos;
      public final long size;
      public final double t;

      public SnapshotInfo(long pos, long size, double time) {
         this.pos = pos;
         this.size = size;
         this.t = time;
      }
   }

   /**
    * List all snapshots in the file
    * 
    * @param file File containing snapshots to read
    * @return List of parsed snapshots
    */
   public static List<SnapshotInfo> getSnapshots(File file) {
      List<SnapshotInfo> result = new ArrayList<>();
      try (FileInputStream fis = new FileInputStream(file)) {
         while (true) {
            // The wrapper does no buffering, so the channel position matches the bytes consumed.
            DataInputStream dis = new DataInputStream(fis);
            final long size = dis.readLong();
            final double t = dis.readDouble();

            // Not the most elegant or efficient solution, but if this 
            // test fails, then we have partially written snapshot data,
            // so we do not want to list it.
            // TODO might be nice to have a warning
            if (size == -1 || Double.isNaN(t))
               break;

            // Store file position before our next jump.
            long pos = fis.getChannel().position();
            result.add(new SnapshotInfo(pos, size, t));

            // Jump to next snapshot
            fis.getChannel().position(pos + size);
         }
      } catch (Throwable th) {
      }
      return result;
   }

   /**
    * Read a snapshot from the provided path.
    * 
    * @param file     File containing snapshots to read
    * @param snapshot Snapshot metadata
    * @param truncate If true, truncate the file to the end of this snapshot's
    *                 data.
    * @return Engine for opened snapshot
    * @throws IOException
    */
   public static Engine openSnapshot(File file, SnapshotInfo snapshot, boolean truncate) throws IOException {
      Engine engine = null;

      // Obtain input stream
      try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
         raf.getChannel().position(snapshot.pos);
         BufferedInputStream bis = new BufferedInputStream(Channels.newInputStream(raf.getChannel()));
         InfernoOIS ois = new InfernoOIS(bis, file);
         if (ois.canOpenVersion()) {
            // Try to load the file
            engine = ois.readSnapshot();

            if (truncate) {
               // truncate to end of snapshot
               raf.getChannel().truncate(snapshot.pos + snapshot.size);
            }
         } else {
            throw new IOException(Intl.intl("The snapshot was made with an incompatible version."));
         }
      } catch (IOException ex) {
         throw ex;
      } catch (Throwable th) {
         throw new IOException(th.getLocalizedMessage());
      }

      return engine;
   }
}
