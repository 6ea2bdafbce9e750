/*
 * Reads binary input from file channels in fixed-size chunks, for the Fortran-record readers.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class DataFinderCommon
{
    public static ByteBuffer readBytes(FileChannel fc, int numBytes) throws IOException
    {
        ByteBuffer bb = ByteBuffer.allocate(numBytes);

        // Uses native byte order, so files must come from a machine with the same endianness.
        bb.order(ByteOrder.nativeOrder());
        // Any short read is treated as end of file, including a return of -1 at end of stream.
        if( fc.read(bb) != numBytes )
            throw new IOException("Unexpected end of file.");
        bb.position(0);

        return bb;
    }
}
