/*
 * Writes a binary visualization file. The file begins with a header of version, flags, session id,
 * subclass data and index block size. Frame data follows, with a frame index kept in fixed-size
 * blocks that sit between the frame data and are chained by 8-byte next-block pointers. All
 * positioning goes through getPos/setPos, which flush the data stream before touching the channel
 * position. The expected order is the constructor, then writeHeader, which starts the index, then
 * writeFrameIx calls, then close. The writer is Serializable: readObject reopens the stream,
 * rewrites the session id in place and ends the current index block.
 */
package inferno.sim;

import inferno.InfernoPrefs;
import inferno.io.SerializedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.util.SystemProps;

public abstract class AVisWriter implements Serializable {
	//******************
	// CONSTANTS
	//******************
	static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(AVisWriter.class.getName());
	
	/**
	 * Each index block is 30720 bytes, and its first 8 bytes are the next-block pointer.
	 */
	private final static int MAX_FRAME_IX_BLOCK = 30 * 1024;
	
	//******************
	// MEMBERS
	//******************
	private final int d_version;
	private final int d_flags;
	private final SerializedOutputStream d_stream;
	/**
	 * This stream is not serialized; readObject rebuilds it over d_stream.
	 */
	private transient DataOutputStream d_dataStream;
	/**
	 * Holds the offset of the session id, recorded by writeHeader so that readObject can overwrite
	 * it.
	 */
	private long d_sessionIdLoc = -1;

	private final InterleavedBlockWriter d_frameIxBlockWriter;

	//******************
	// CONSTRUCTOR
	//******************
	public AVisWriter(
			String fileName, 
			int version, 
			int flags) throws FileNotFoundException {
		d_version = version;
		d_flags = flags;
		d_stream = new SerializedOutputStream(fileName);
		d_dataStream = Output.openBinStream(d_stream);

		d_frameIxBlockWriter = new InterleavedBlockWriter(this, MAX_FRAME_IX_BLOCK);
		
		// Index entries shorter than a block's payload are never split across two blocks.
		d_frameIxBlockWriter.setWriteInSingleBlock(true);
	}

	//******************
	// DESERIALIZATION
	//******************
	private void readObject(
			ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// d_dataStream not serialized
		d_dataStream = Output.openBinStream(d_stream);

		// write out a fresh sessionId at its original location
		long pos = getPos();
		// Overwrites the 8-byte session id at its recorded offset, then returns to the saved
		// position so later writes continue where they left off.
		setPos(d_sessionIdLoc);
		writeSessionId(d_dataStream);
		setPos(pos);

		d_frameIxBlockWriter.deserialize();
	}
	
	//******************
	// METHODS
	//******************
	protected DataOutputStream getStream() {
		return d_dataStream;
	}

	public void close() {
		Output.close(d_dataStream);
	}

	protected abstract void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException;
	public void writeHeader(KB kb) {
		DataOutputStream out = d_dataStream;
		try {
			out.writeInt(d_version);
			out.writeInt(d_flags);

			// The session id offset must be taken before the id is written.
			d_sessionIdLoc = getPos();
			writeSessionId(d_dataStream);

			writeCustomHeaderData(kb, d_dataStream);

			// must be after we write the header
			d_frameIxBlockWriter.init();

			out.flush();
		} catch(IOException e) {
			LOGGER.log(Level.SEVERE,  e.toString(), e);
		}
	}

	protected void writeSessionId(DataOutputStream out) throws IOException {
		long ms = Calendar.getInstance().getTimeInMillis();
		// When the override property is defined, its value replaces the clock time.
		if (SystemProps.isDefined(InfernoPrefs.SID_OVERRIDE)) {
			ms = (long)SystemProps.get(InfernoPrefs.SID_OVERRIDE);
		}
		out.writeLong(ms);
	}

	protected long getPos() throws IOException {
		// Flushing first makes bytes held in the stream reach the channel, so the position is read
		// or moved correctly.
		d_dataStream.flush();
		return d_stream.getChannel().position();
	}
	
	protected void setPos(long pos) throws IOException {
		d_dataStream.flush();
		d_stream.getChannel().position(pos);
	}

	protected void writeFrameIx(
			double t,
			long pos) throws IOException {
		// write 'pos' in the minimal number of bytes
		byte numBytes  = numBytesToWriteVal(pos);
		// An entry is 1 count byte, numBytes bytes of pos with the lowest byte first, then a
		// 4-byte float time. For example, pos 70000 (0x11170) needs 17 bits, which is 3 bytes:
		// 0x70, 0x11, 0x01, for 8 bytes in all.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1 + numBytes + 4);
		DataOutputStream dataStream = new DataOutputStream(byteStream);

		dataStream.writeByte(numBytes);
		for (byte ix = 0; ix < numBytes; ++ix) {
			long val = pos;
			val >>>= ix*8;
			val &= 0xFF;
			dataStream.writeByte((byte)val);			
		}
		dataStream.writeFloat((float)t);

		// write the index entry into the frame index blocks
		d_frameIxBlockWriter.beginWrite();
		d_frameIxBlockWriter.write(byteStream.toByteArray());
		d_frameIxBlockWriter.endWrite();

		d_dataStream.flush();
	}

	private static byte numBytesToWriteVal(long val) {
		// 255 has 56 leading zeros, so 8 bits and 1 byte; 256 needs 9 bits, so 2 bytes. Zero needs
		// 0 bytes, and a negative value needs 8.
		int leadingZeros = Long.numberOfLeadingZeros(val);

		int bits = 64 - leadingZeros;
		byte bytes = (byte)(bits/8);
		return bits % 8 == 0 ? bytes : (byte)(bytes+1);
	}

	// an OutputStream that writes data from a continuous stream
	// into interleaved fixed-sized blocks
	protected static class InterleavedBlockWriter extends OutputStream implements Serializable {
		static final long serialVersionUID = 1L;
		private final AVisWriter d_writer;
		/**
		 * Block start offsets, kept ascending because each new block is placed further into the
		 * file; setPos relies on this order for its binary search.
		 */
		private final List<Long> d_blockPositions;
		private final long d_blockSize;
		private int d_currBlock = 0;
		/**
		 * d_nextWritePos is the next free byte for index data. d_newBlockPos is where the next new
		 * block will be placed.
		 */
		private long d_nextWritePos = -1;
		private long d_newBlockPos = -1; // the space after the most recently added block

		private boolean d_fitWritesInSingleBlock = false;

		public InterleavedBlockWriter(
			AVisWriter writer,
			int blockSize) {
			d_blockPositions = new ArrayList<>();
			d_writer = writer;
			d_blockSize = blockSize;
		}

		public void setWriteInSingleBlock(
			boolean val) {
			d_fitWritesInSingleBlock = val;
		}

		public void init() throws IOException {
			// The block size is stored right after the header, and the first block begins
			// immediately after it.
			d_writer.getStream().writeInt((int) d_blockSize);
			d_newBlockPos = d_writer.getPos();
		
			d_currBlock = -1;
			nextBlock();
			// Frame data begins just past the first block.
			d_writer.setPos(d_blockPositions.get(d_currBlock)+d_blockSize);
		}	
		
		private void nextBlock() throws IOException {
			d_currBlock++;
			// A block that already exists is reused after a rewind through setPos; its write point
			// restarts after the pointer.
			if (d_currBlock < d_blockPositions.size()) {
				// use the current block
				d_nextWritePos = d_blockPositions.get(d_currBlock) + 8;
				d_writer.setPos(d_nextWritePos);
			} else {
				assert d_currBlock == d_blockPositions.size();
				
				// allocate a new block
				// write 8 bytes which is a pointer to the next block 
				// (there is no next block yet so we set it to -1)
				// then write the block
				long blockPos = d_newBlockPos;
				d_blockPositions.add(blockPos);

				// Links the previous block to this one by writing the new offset into its first 8
				// bytes.
				if (d_currBlock > 0) {
					d_writer.setPos(d_blockPositions.get(d_currBlock-1));
					d_writer.getStream().writeLong(blockPos);
				}				
				
				d_nextWritePos = blockPos+8;

				// Moves the frame data end past the new block, so that endWrite resumes the data
				// after it.
				d_newBlockPos = blockPos + d_blockSize;

				LOGGER.log(Level.FINER, "writing new block " + blockPos);

				d_writer.setPos(blockPos);

				DataOutputStream out = d_writer.getStream();
				out.writeLong(-1);
				long numRemainingBytes = d_blockSize - 8;
				// Fills the payload with zeros byte by byte, 30720-8=30712 bytes at the default
				// size.
				for(long ix = 0; ix < numRemainingBytes; ++ix) {
					out.writeByte(0); // zero out all of the block
				}
				d_writer.setPos(d_nextWritePos);
			}	
		}
		
		public void deserialize() throws IOException {
			long oldPos = d_writer.getPos();
			
			// terminate the current block and zero out its unused remainder
			assert d_currBlock == d_blockPositions.size()-1;
			long blockPos = d_blockPositions.get(d_currBlock);
			
			// Counts bytes used in this block, pointer included; the remainder from d_nextWritePos
			// to the block end is zeroed below.
			long writtenSoFar = d_nextWritePos - blockPos;
			long numRemainingBytes = d_blockSize - writtenSoFar;
			
			d_writer.setPos(blockPos);
			// not a pointer since there is no next block yet
			d_writer.getStream().writeLong(-1);

			d_writer.setPos(d_nextWritePos);
			
			for (long ix = 0; ix < numRemainingBytes; ++ix) {
				d_writer.getStream().writeByte(0);
			}

			d_writer.setPos(oldPos);
		}
		
		public void beginWrite() throws IOException {
			d_newBlockPos = d_writer.getPos();
			d_writer.setPos(d_nextWritePos);
		}
		
		public void endWrite() throws IOException {
			d_writer.setPos(d_newBlockPos);
		}
		
		public long getPos() {
			return d_nextWritePos;
		}

		public void setPos(
			long pos) throws IOException {
			// A miss returns -(insertion)-1, and insertion-1 is the block holding pos. With blocks
			// at [100, 30820], pos 200 gives -2, insertion 1, block 0. Offsets before the first
			// block clamp to block 0.
			int foundIx = Collections.binarySearch(d_blockPositions, pos);
			if (foundIx < 0) {
				// convert to insertion point
				int insertIx = -foundIx-1;
				foundIx = insertIx-1;
			}
			
			d_currBlock = Math.max(0, foundIx);
			d_nextWritePos = pos;
			d_writer.setPos(d_nextWritePos);
		}
		
		@Override
		public void write(
			int b) throws IOException {
			write(new byte[] { (byte)b });
		}
		
		@Override
		public void write(
			byte[] b,
			int off,
			int len) throws IOException {
			DataOutputStream stream = d_writer.getStream();
			
			// Single-block mode applies only when the entry fits in a block's payload; a longer
			// entry is split across blocks.
			boolean onlySingleBlockWrites = d_fitWritesInSingleBlock && len < d_blockSize - 8;
			
			long currBlockPos = d_blockPositions.get(d_currBlock);
			
			int rem = len;
			while (rem > 0) {
				
				long blockRemBytes = currBlockPos + d_blockSize - d_nextWritePos;
				
				int num = (int)Math.min(blockRemBytes, rem);
				
				// num==0 means the block is full. In single-block mode, an entry that does not fit
				// whole moves to the next block, so 5 free bytes and an 8-byte entry leave those 5
				// bytes as zeros.
				if (num == 0 || (onlySingleBlockWrites && blockRemBytes < rem)) {
					nextBlock();
					currBlockPos = d_blockPositions.get(d_currBlock);
					continue;
				}
				
				stream.write(b, off, num);
				
				off += num;
				rem -= num;
				d_nextWritePos += num;
			}
		}
	}
}
