package com.taldelor.service;

/**
 * Reads and writes a voice packet in place. Integers are variable-length: seven bits a byte, low
 * bits first, the top bit set on every byte but the last.
 */
public class PacketStream {
    private final byte[] buf;
    private int pos;
    private boolean valid = true;

    public PacketStream(byte[] buf) {
        this.buf = buf;
    }

    public void rewind() {
        pos = 0;
        valid = true;
    }

    /** Bytes read or written so far. */
    public int size() {
        return pos;
    }

    /** False once a read or write went past the end. */
    public boolean isValid() {
        return valid;
    }

    /**
     * Past the end it returns 0 and marks the stream invalid, so check isValid after a run of
     * reads.
     */
    public int readByte() {
        if (pos >= buf.length) {
            valid = false;
            return 0;
        }
        return buf[pos++] & 0xff;
    }

    public long readLong() {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            // A 0 from the end has its top bit clear, so a truncated number ends the loop; ten
            // bytes cover 64 bits.
            int b = readByte();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }

    public void readBytes(byte[] dst, int size) {
        if (pos + size > buf.length) {
            valid = false;
            return;
        }
        System.arraycopy(buf, pos, dst, 0, size);
        pos += size;
    }

    public byte[] readBytes(int size) {
        byte[] dst = new byte[size];
        readBytes(dst, size);
        return dst;
    }

    /**
     * Example: 300 is written as 0xAC 0x02, that is 44 with the top bit set, then 2.
     */
    public void writeLong(long value) {
        do {
            int b = (int) (value & 0x7f);
            // Unsigned shift, so a negative value ends too: -1 takes ten bytes.
            value >>>= 7;
            writeByte(value != 0 ? b | 0x80 : b);
        } while (value != 0);
    }

    public void writeBytes(byte[] src) {
        if (pos + src.length > buf.length) {
            valid = false;
            return;
        }
        System.arraycopy(src, 0, buf, pos, src.length);
        pos += src.length;
    }

    private void writeByte(int b) {
        if (pos >= buf.length) {
            valid = false;
            return;
        }
        buf[pos++] = (byte) b;
    }
}
