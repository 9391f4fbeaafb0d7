/*
 * Turns a packed stream into images by rebuilding a complete PNG file in memory for each entry and
 * decoding it with Image.createImage. load reads a shared palette, then each image's header
 * values, optional extra chunk bytes and data, and writes them out through writeChunk, which
 * frames each chunk with a length and a CRC computed from a lazily built table. The table survives
 * between calls until reset; the per-image buffer is dropped after each load.
 */
package imaging;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Rebuilds palette PNG images from a packed stream.
 * 
 */
public class ImageSequenceLoader {
	private int[] crcTable;
	private byte[] buffer;
	private int writePos;

	/**
	 * Drops the internal CRC table and write buffer so the GC can reclaim them.
	 */
	public final void reset() {
		buffer = null;
		crcTable = null;
	}

	/**
	 * Table-driven CRC-32 that starts from all ones and inverts the result.
	 */
	private int crc32(byte[] data, int offset, int length) {
		int crc = -1;
		while (length-- > 0) {
			crc = crcTable[(crc ^ (data[offset++] & 255)) & 255] ^ crc >>> 8;
		}
		return ~crc;
	}

	private void writeChunk(int type, byte[] data) {
		// The CRC covers the type and data but not the length field.
		int len = data == null ? 0 : data.length;
		writeInt(buffer, writePos, len);
		writePos += 4;
		int offset = writePos;
		writeInt(buffer, writePos, type);
		writePos += 4;
		if (data != null) {
			System.arraycopy(data, 0, buffer, writePos, len);
			writePos += len;
		}
		int crc = crc32(buffer, offset, len + 4);
		writeInt(buffer, writePos, crc);
		writePos += 4;
	}

	private void writeInt(byte[] target, int offset, int value) {
		// Writes big-endian: 258 becomes 0, 0, 1, 2.
		target[offset + 3] = (byte) (value & 255);
		value >>>= 8;
		target[offset + 2] = (byte) (value & 255);
		value >>>= 8;
		target[offset + 1] = (byte) (value & 255);
		value >>>= 8;
		target[offset] = (byte) (value & 255);
	}

	public final Image[] load(InputStream stream, byte[] palette) {
		DataInputStream input = null;
		Image[] images = null;
		try {
			if (crcTable == null) {
				crcTable = new int[256];
				for (int i = 0; i < 256; i++) {
					int c = i;
					for (int k = 0; k < 8; k++) {
						if ((c & 1) == 1) {
							c = -306674912 ^ c >>> 1;
						} else {
							c >>>= 1;
						}
					}
					crcTable[i] = c;
				}
			}
			input = new DataInputStream(stream);
			// The stream palette is read even when a palette is passed in, so the stream stays
			// aligned for what follows.
			int paletteLength = input.readShort();
			byte[] paletteBytes = new byte[paletteLength];
			for (int i = 0; i < paletteLength; i++) {
				paletteBytes[i] = input.readByte();
			}
			if (palette != null) {
				paletteBytes = palette;
				paletteLength = (short) palette.length;
			}
			int count = input.readByte() & 255;
			images = new Image[count];
			int maxSize = 0;
			for (int index = 0; index < count; index++) {
				byte tag = input.readByte();
				int transLength = input.readByte() & 255;
				byte[] transBytes = new byte[transLength];
				for (int t = 0; t < transLength; t++) {
					transBytes[t] = input.readByte();
				}
				int width = input.readShort() & 65535;
				int height = input.readShort() & 65535;
				int dataLength = input.readShort() & 65535;
				// signature and header chunk take 33 bytes
				int bytesLength = 33 + (8 + paletteLength + 4);
				if (transBytes.length > 0) {
					bytesLength += 8 + transLength + 4;
				}
				bytesLength += 8 + dataLength + 4;
				bytesLength += 12;
				buffer = new byte[bytesLength];
				writePos = 0;
				writeInt(buffer, writePos, -1991225785);
				writePos += 4;
				writeInt(buffer, writePos, 218765834);
				writePos += 4;
				byte[] ihdr = new byte[13];
				writeInt(ihdr, 0, width);
				writeInt(ihdr, 4, height);
				// Bytes 8 and 9 take the stream's tag and 3; the other 13-byte header fields after
				// width and height stay zero.
				ihdr[8] = tag;
				ihdr[9] = 3;
				writeChunk(1229472850, ihdr);
				writeChunk(1347179589, paletteBytes);
				if (transBytes.length > 0) {
					writeChunk(1951551059, transBytes);
				}
				byte[] idat = new byte[dataLength];
				for (int d = 0; d < dataLength; d++) {
					idat[d] = input.readByte();
				}
				writeChunk(1229209940, idat);
				writeChunk(1229278788, null);
				images[index] = Image.createImage(buffer, 0, buffer.length);
			}
		} catch (Exception e) {
			// On failure the array is returned with the images decoded so far and nulls after
			// them, or null if the count was never read.
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
			}
			buffer = null;
		}
		return images;
	}
}
