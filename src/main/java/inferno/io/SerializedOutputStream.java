package inferno.io;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileChannel;

/**
 * Manage a filed outputstream so that it can be serialized. I.e also serialize
 * the current position within the file so that the file can be positioned and
 * truncated when the object is deserialized. Also set a random file access
 * position for the stream.
 */
public class SerializedOutputStream implements Serializable {
   // Note: Don't serialize the stream variables!
   private String d_filename;
   /**
    * The stream handles are transient and are rebuilt by initStreams after reading.
    */
   private transient RandomAccessFile d_raf = null;
   private transient OutputStream d_stream = null;

   public SerializedOutputStream(String filename) {
      d_filename = filename;
   }

   public OutputStream stream() throws FileNotFoundException {
      initStreams(true);
      return d_stream;
   }

   /**
    * Set up the file stream and random access file
    * 
    * @param prepFile True if any existing file should be deleted first
    * @throws FileNotFoundException
    */
   private void initStreams(boolean prepFile) throws FileNotFoundException {
      // The file is opened only once. Later calls reuse the open handles, so the delete happens
      // only on the first open, even when prepFile is true.
      if (d_stream == null || d_raf == null) {
         File f = new File(d_filename);
         if (prepFile) {
            // Delete any content
            f.delete();
         }
         d_raf = new RandomAccessFile(f, "rw");
         d_stream = new StreamedDataOutput(d_raf);
      }
   }

   public FileChannel getChannel() throws FileNotFoundException {
      initStreams(true);
      return d_raf.getChannel();
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      // Write all default fields except the stream handles
      out.defaultWriteObject();

      // Serializing before any write opens the file, which deletes existing content.
      initStreams(true);

      // Ensure all data is written to the stream before attempting to store the
      // position where values where written to the file!
      d_stream.flush();

      // Write remaining state
      out.writeLong(d_raf.getChannel().size());
      // Size and then position follow the default fields, and readObject must read them in this
      // same order.
      out.writeLong(d_raf.getChannel().position());
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // Read remaining state
      long size = in.readLong();
      long pos = in.readLong();

      // Place the file name in the input folder
      d_filename = InfernoOIS.adjustOutputPath(in, d_filename);

      // Re-setup the streams, truncating the file to the previously written
      // values, and positioning the stream to the correct location
      initStreams(false);
      d_raf.getChannel().truncate(size);
      d_raf.getChannel().position(pos);
   }

   /**
    * Adapts a DataOutput, here the RandomAccessFile, to an OutputStream without buffering. flush
    * and close are forwarded only when the target supports them.
    */
   private static class StreamedDataOutput extends OutputStream {
      private final DataOutput d_output;

      public StreamedDataOutput(DataOutput output) {
         d_output = output;
      }

      @Override
      public void write(int b) throws IOException {
         d_output.write(b);
      }

      @Override
      public void write(byte[] b) throws IOException {
         d_output.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
         d_output.write(b, off, len);
      }

      @Override
      public void flush() throws IOException {
         if (d_output instanceof Flushable) {
            Flushable flush = (Flushable) d_output;
            flush.flush();
         }
      }

      @Override
      public void close() throws IOException {
         if (d_output instanceof Closeable) {
            Closeable close = (Closeable) d_output;
            close.close();
         }
      }
   }
}
