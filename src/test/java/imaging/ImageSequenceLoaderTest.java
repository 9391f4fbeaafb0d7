/*
 * Builds packed image streams in memory and checks that ImageSequenceLoader.load turns them back
 * into images. The tests cover the stream's own palette and a palette passed in that replaces it,
 * per-image transparency, the loader's CRC routine, and a stream cut short. Each stream holds a
 * shared palette followed by 2x1 images whose single row uses indices 0 and 1.
 */
package imaging;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import ng.Phone;

public class ImageSequenceLoaderTest {
    /**
     * Two RGB triples: index 0 is pure red and index 1 pure green.
     */
    private static final byte[] RED_GREEN = {(byte) 255, 0, 0, 0, (byte) 255, 0};

    /** A packed stream: the palette, then 2x1 images of indices 0 and 1, each with its trans bytes. */
    static byte[] pack(byte[] palette, byte[][] trans) throws Exception {
        // The layout is the palette length as a short, the palette, then the image count as a
        // byte. Each image has a byte 8, the transparency length and bytes, width 2 and height 1
        // as shorts, and the deflated data length and bytes. The data is a zero byte ahead of
        // indices 0 and 1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(palette.length);
        out.write(palette);
        out.writeByte(trans.length);
        for (int i = 0; i < trans.length; i++) {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream zip = new DeflaterOutputStream(idat);
            zip.write(new byte[]{0, 0, 1});
            zip.close();
            out.writeByte(8);
            out.writeByte(trans[i].length);
            out.write(trans[i]);
            out.writeShort(2);
            out.writeShort(1);
            out.writeShort(idat.size());
            out.write(idat.toByteArray());
        }
        return bytes.toByteArray();
    }

    /**
     * Reads both pixels of the single row as ARGB ints.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        return rgb;
    }

    @Test
    public void imagesAreRebuiltWithTheirPaletteAndRightChunkCrcs() throws Exception {
        Phone.start();
        ImageSequenceLoader loader = new ImageSequenceLoader();
        // A null palette makes the stream's own red and green palette apply, both fully opaque.
        Image[] images = loader.load(new ByteArrayInputStream(pack(RED_GREEN, new byte[][]{{}})), null);
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF00FF00}, pixels(images[0]));
        byte[] chunk = "IHDR and some data".getBytes();
        // The private crc32 is called by reflection over bytes 2 to 11 and compared with
        // java.util.zip.CRC32 on the same slice. getValue returns an unsigned long, hence the cast
        // to int.
        Method crc32 = ImageSequenceLoader.class.getDeclaredMethod("crc32", byte[].class, int.class, int.class);
        crc32.setAccessible(true);
        CRC32 expected = new CRC32();
        expected.update(chunk, 2, 10);
        assertEquals((int) expected.getValue(), ((Integer) crc32.invoke(loader, chunk, 2, 10)).intValue());
    }

    @Test
    public void aGivenPaletteReplacesTheStreamsAndTransparencyIsKept() throws Exception {
        Phone.start();
        byte[] blueWhite = {0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        // The blue and white palette replaces red and green. The second image's transparency {0}
        // makes index 0 fully transparent, while index 1, past the end of those bytes, stays
        // opaque.
        Image[] images = new ImageSequenceLoader().load(new ByteArrayInputStream(pack(RED_GREEN, new byte[][]{{}, {0}})), blueWhite);
        assertArrayEquals(new int[]{0xFF0000FF, 0xFFFFFFFF}, pixels(images[0]));
        assertEquals(0, pixels(images[1])[0] >>> 24);
        assertEquals(0xFF, pixels(images[1])[1] >>> 24);
    }

    @Test
    public void aCutStreamReturnsTheImagesReadSoFar() throws Exception {
        Phone.start();
        byte[] stream = pack(RED_GREEN, new byte[][]{{}, {}});
        // Dropping the last 3 bytes breaks the second image's data. The array is still sized by
        // the count of 2, holding the first image and a null.
        Image[] images = new ImageSequenceLoader().load(new ByteArrayInputStream(stream, 0, stream.length - 3), null);
        assertEquals(2, images.length);
        assertNotNull(images[0]);
        assertNull(images[1]);
    }
}
