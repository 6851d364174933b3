package p2plink;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the simulated cameras' event files: an MP4 whose one video track holds JPEG frames
 * (sample entry "mp4v", object type 0x6C), at a fixed frame rate.
 */
final class SimMp4 {

    private static final class Box {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Box u32(long v) {
            out.write((int) (v >>> 24));
            out.write((int) (v >>> 16));
            out.write((int) (v >>> 8));
            out.write((int) v);
            return this;
        }

        Box u16(int v) {
            out.write(v >>> 8);
            out.write(v);
            return this;
        }

        Box u8(int v) {
            out.write(v);
            return this;
        }

        Box bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Box zeros(int n) {
            return bytes(new byte[n]);
        }

        Box matrix() {
            return u32(0x10000).u32(0).u32(0).u32(0).u32(0x10000).u32(0).u32(0).u32(0).u32(0x40000000);
        }

        byte[] as(String type) {
            byte[] body = out.toByteArray();
            return new Box().u32(8 + body.length).bytes(type.getBytes(StandardCharsets.US_ASCII)).bytes(body)
                    .out.toByteArray();
        }

        /** A box with version 0 and the given flags. */
        static Box full(int flags) {
            return new Box().u32(flags);
        }
    }

    static byte[] write(byte[][] frames, int width, int height, int fps) {
        int delta = 1000 / fps;
        long duration = (long) frames.length * delta;
        byte[] ftyp = new Box().bytes("isom".getBytes(StandardCharsets.US_ASCII)).u32(512)
                .bytes("isomiso2mp41".getBytes(StandardCharsets.US_ASCII)).as("ftyp");
        Box mdatBody = new Box();
        for (byte[] f : frames) mdatBody.bytes(f);
        byte[] mdat = mdatBody.as("mdat");

        byte[] mvhd = Box.full(0).u32(0).u32(0).u32(1000).u32(duration).u32(0x10000).u16(0x100).zeros(10)
                .matrix().zeros(24).u32(2).as("mvhd");
        byte[] tkhd = Box.full(3).u32(0).u32(0).u32(1).u32(0).u32(duration).zeros(8).u16(0).u16(0).u16(0)
                .u16(0).matrix().u32((long) width << 16).u32((long) height << 16).as("tkhd");
        byte[] mdhd = Box.full(0).u32(0).u32(0).u32(1000).u32(duration).u16(0x55C4).u16(0).as("mdhd");
        byte[] hdlr = Box.full(0).u32(0).bytes("vide".getBytes(StandardCharsets.US_ASCII)).zeros(12)
                .bytes("VideoHandler\0".getBytes(StandardCharsets.US_ASCII)).as("hdlr");
        byte[] vmhd = Box.full(1).u16(0).u16(0).u16(0).u16(0).as("vmhd");
        byte[] dref = Box.full(0).u32(1).bytes(Box.full(1).as("url ")).as("dref");
        byte[] dinf = new Box().bytes(dref).as("dinf");

        byte[] esds = Box.full(0)
                .u8(0x03).u8(21).u16(1).u8(0)
                .u8(0x04).u8(13).u8(0x6C).u8(0x11).u8(0).u16(0).u32(0).u32(0)
                .u8(0x06).u8(1).u8(2).as("esds");
        byte[] mp4v = new Box().zeros(6).u16(1).u16(0).u16(0).zeros(12).u16(width).u16(height).u32(0x480000)
                .u32(0x480000).u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF).bytes(esds).as("mp4v");
        byte[] stsd = Box.full(0).u32(1).bytes(mp4v).as("stsd");
        byte[] stts = Box.full(0).u32(1).u32(frames.length).u32(delta).as("stts");
        byte[] stsc = Box.full(0).u32(1).u32(1).u32(frames.length).u32(1).as("stsc");
        Box stszBody = Box.full(0).u32(0).u32(frames.length);
        for (byte[] f : frames) stszBody.u32(f.length);
        byte[] stsz = stszBody.as("stsz");
        byte[] stco = Box.full(0).u32(1).u32(ftyp.length + 8).as("stco");
        byte[] stbl = new Box().bytes(stsd).bytes(stts).bytes(stsc).bytes(stsz).bytes(stco).as("stbl");
        byte[] minf = new Box().bytes(vmhd).bytes(dinf).bytes(stbl).as("minf");
        byte[] mdia = new Box().bytes(mdhd).bytes(hdlr).bytes(minf).as("mdia");
        byte[] trak = new Box().bytes(tkhd).bytes(mdia).as("trak");
        byte[] moov = new Box().bytes(mvhd).bytes(trak).as("moov");
        return new Box().bytes(ftyp).bytes(mdat).bytes(moov).out.toByteArray();
    }
}
