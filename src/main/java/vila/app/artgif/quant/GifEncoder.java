package vila.app.artgif.quant;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a. Every frame gets its own 256-colour table made by ColorQuantizer.
 * The first frame fixes the screen size; the frames all have that size.
 */
public class GifEncoder {
    private static final int HASH_SIZE = 8192; // power of two, twice the 4096 LZW codes

    private OutputStream out;
    private int width, height;
    private int repeat = -1; // -1: no loop extension
    private int delay;       // hundredths of a second
    private boolean firstFrame;

    // LZW output state
    private int bitBuf, bitCount, blockLen;
    private final byte[] block = new byte[255];

    public GifEncoder() {
    }

    // 0 loops forever
    public void setRepeat(int count) {
        repeat = count;
    }

    public void setFrameRate(float fps) {
        delay = Math.round(100f / fps);
    }

    // The header waits for the first frame, which gives the size
    public void start(OutputStream os) {
        out = os;
        firstFrame = true;
    }

    public boolean addFrame(Bitmap im) {
        try {
            if (firstFrame) {
                width = im.getWidth();
                height = im.getHeight();
                writeHeader();
                firstFrame = false;
            }
            int n = width * height;
            int[] argb = new int[n];
            im.getPixels(argb, 0, width, 0, 0, width, height);
            // The quantizer reads B,G,R triples
            byte[] bgr = new byte[n * 3];
            for (int i = 0, k = 0; i < n; i++) {
                int c = argb[i];
                bgr[k++] = (byte) c;
                bgr[k++] = (byte) (c >> 8);
                bgr[k++] = (byte) (c >> 16);
            }
            ColorQuantizer nq = new ColorQuantizer(bgr, bgr.length, 10);
            byte[] map = nq.quantize();
            byte[] index = new byte[n];
            for (int i = 0, k = 0; i < n; i++, k += 3)
                index[i] = (byte) nq.findNearest(bgr[k] & 0xff, bgr[k + 1] & 0xff, bgr[k + 2] & 0xff);

            // Graphic control extension: no disposal, no transparency, the frame delay
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
            writeShort(delay);
            out.write(0);
            out.write(0);
            // Image descriptor with a local table of 256 colours
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x87);
            for (int k = 0; k < map.length; k += 3) { // B,G,R to R,G,B
                out.write(map[k + 2]);
                out.write(map[k + 1]);
                out.write(map[k]);
            }
            writeLzw(index);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeHeader() throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        out.write(0); // no global colour table
        out.write(0); // background index
        out.write(0); // pixel aspect
        if (repeat >= 0) {
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(3);
            out.write(1);
            writeShort(repeat);
            out.write(0);
        }
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    // LZW with minimum code size 8: clear 256, end 257, codes of 9 to 12 bits
    private void writeLzw(byte[] pix) throws IOException {
        int[] keys = new int[HASH_SIZE]; // (prefix << 8 | byte) + 1, 0 when empty
        int[] codes = new int[HASH_SIZE];
        int size = 9, next = 258;
        bitBuf = bitCount = blockLen = 0;
        out.write(8);
        writeCode(256, size);
        int prefix = pix[0] & 0xff;
        for (int i = 1; i < pix.length; i++) {
            int c = pix[i] & 0xff;
            int key = (prefix << 8 | c) + 1;
            int h = (key * 0x9E3779B1) >>> 19;
            while (keys[h] != 0 && keys[h] != key) h = (h + 1) & (HASH_SIZE - 1);
            if (keys[h] == key) {
                prefix = codes[h];
                continue;
            }
            writeCode(prefix, size);
            // The decoder widens its codes once its table reaches 1 << size
            if (next == 1 << size && size < 12) size++;
            if (next < 4096) {
                keys[h] = key;
                codes[h] = next++;
            } else {
                writeCode(256, size);
                Arrays.fill(keys, 0);
                size = 9;
                next = 258;
            }
            prefix = c;
        }
        writeCode(prefix, size);
        if (next == 1 << size && size < 12) size++;
        writeCode(257, size);
        if (bitCount > 0) writeByte(bitBuf);
        if (blockLen > 0) flushBlock();
        out.write(0);
    }

    // Codes are packed least significant bit first
    private void writeCode(int code, int size) throws IOException {
        bitBuf |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuf);
            bitBuf >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLen++] = (byte) b;
        if (blockLen == 255) flushBlock();
    }

    private void flushBlock() throws IOException {
        out.write(blockLen);
        out.write(block, 0, blockLen);
        blockLen = 0;
    }
}
