/*
 * Hashing helpers built on Apache Commons Codec: an MD5 hex of text, a 64-bit MurmurHash2 of
 * bytes, and a 128-bit MurmurHash3 of a list of values, written as hex.
 */
package kd.isc.iscb.util.misc;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MurmurHash2;
import org.apache.commons.codec.digest.MurmurHash3;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;

public class Hash {

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        return DigestUtils.md5Hex(text.getBytes(D.UTF_8));
    }

    public static long mur64(byte[] data) {
        return MurmurHash2.hash64(data, data.length);
    }

    /**
     * 128-bit MurmurHash3 of the values joined by NUL, as 32 hex digits.
     */
    public static String mur2digital32(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            // Every value is followed by NUL, so ["a","b"] and ["ab"] hash differently; a null
            // value appends "null".
            sb.append(v).append('\0');
        }
        long[] h = MurmurHash3.hash128x64(sb.toString().getBytes(D.UTF_8));
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Big-endian: bytes 0 to 7 come from h[0] and bytes 8 to 15 from h[1], so i=9 takes
            // h[1] shifted right by 48.
            bytes[i] = (byte) (h[i / 8] >>> (56 - 8 * (i % 8)));
        }
        return Hex.encode(bytes);
    }
}
