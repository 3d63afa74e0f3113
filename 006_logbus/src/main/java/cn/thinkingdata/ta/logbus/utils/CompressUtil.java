/*
 * Turns one whole byte array into one compressed byte array, in four formats. The three stream
 * formats share the write helper, which writes the data and then closes the compressing stream
 * over an in-memory buffer, and the buffer is read only after that. Snappy compresses the array in
 * a single call, without a stream.
 */
package cn.thinkingdata.ta.logbus.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4FrameOutputStream;
import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.LzoOutputStream;
import org.xerial.snappy.Snappy;

/**
 * The compress formats that the receiver reads: gzip stream, LZO1X stream, LZ4 frame, raw Snappy.
 */
public class CompressUtil {

    public static byte[] gzipCompress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer is read only after write returns, because closing the GZIP stream is what
        // writes its final block and trailer.
        write(new GZIPOutputStream(out), data);
        return out.toByteArray();
    }

    public static byte[] lzoCompress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(new LzoOutputStream(out, LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null)), data);
        return out.toByteArray();
    }

    public static byte[] lz4Compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // As with gzip, the frame's end mark is written only on close.
        write(new LZ4FrameOutputStream(out), data);
        return out.toByteArray();
    }

    public static byte[] snappyCompress(byte[] data) throws IOException {
        // Snappy.compress gives a single raw block, with no stream header.
        return Snappy.compress(data);
    }

    private static void write(OutputStream stream, byte[] data) throws IOException {
        // Closing through try-with-resources finishes the compressor even when the write throws;
        // closing also closes the ByteArrayOutputStream beneath, which has no effect on a
        // ByteArrayOutputStream.
        try (OutputStream out = stream) {
            out.write(data);
        }
    }
}
