/*
 * Converts between byte arrays, hex text and integers, and sums bytes as a checksum. The
 * formatters differ only in separator and case: MacBytesToHexString writes lowercase pairs with
 * colons, bytesToHexString writes uppercase pairs with spaces, and bytesToHexString2 and
 * Bytes2HexString write uppercase pairs with no separator. isToneSmartPen builds on
 * Bytes2HexString to find an FF byte through its hex text. The only shared state is bIsDownFirst,
 * which getOriginText overwrites on each call.
 */
package com.midera.tqlpencomm.util;

import java.util.Locale;

public class BLEByteUtil {


    /**
     * Overwritten by each getOriginText call with whether bytes 0 and 1 were FE 01.
     */
    private static boolean bIsDownFirst;

    /**
     * Formats at most length bytes, clamped to the array size, as two-digit lowercase hex. A colon
     * follows each of the first five bytes only, so six bytes give aa:bb:cc:dd:ee:ff. A null or
     * empty array gives null, not an empty string.
     */
    public static String MacBytesToHexString(byte[] src, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        if (length >= src.length) {
            length = src.length;
        }
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so toHexString gives "ff"
            // rather than "ffffffff"; values below 16 get a leading zero, so 0x0A becomes "0a".
            // The other formatters use the same step.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            if (i < 5) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Gives uppercase pairs joined by single spaces with no trailing space, so {0x0A, -1} becomes
     * "0A FF". Null or empty input gives null.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            if (i == src.length - 1) {
                stringBuilder.append(hv.toUpperCase(Locale.US));
            } else {
                stringBuilder.append(hv.toUpperCase(Locale.US));
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString();
    }
    /**
     * Works like bytesToHexString but puts nothing between pairs, so {0x0A, -1} becomes "0AFF".
     */
    public static String bytesToHexString2(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            if (i == src.length - 1) {
                stringBuilder.append(hv.toUpperCase(Locale.US));
            } else {
                stringBuilder.append(hv.toUpperCase(Locale.US));
                stringBuilder.append("");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 将前10个字节转成以空格分隔的两位十六进制字符串，并记录是否为下点
     */
    public static String getOriginText(byte[] intArr) {
        // Reads indices 0 to 9 directly, so the array needs at least 10 bytes or an
        // ArrayIndexOutOfBoundsException is thrown; later bytes are ignored.
        String text0 = Integer.toHexString(intArr[0] & 0xFF);
        String text1 = Integer.toHexString(intArr[1] & 0xFF);
        String text2 = Integer.toHexString(intArr[2] & 0xFF);
        String text3 = Integer.toHexString(intArr[3] & 0xFF);
        String text4 = Integer.toHexString(intArr[4] & 0xFF);
        String text5 = Integer.toHexString(intArr[5] & 0xFF);
        String text6 = Integer.toHexString(intArr[6] & 0xFF);
        String text7 = Integer.toHexString(intArr[7] & 0xFF);
        String text8 = Integer.toHexString(intArr[8] & 0xFF);
        String text9 = Integer.toHexString(intArr[9] & 0xFF);

        if (((intArr[1] & 0xFF) == 0x01) && ((intArr[0] & 0xFF) == 0xFE)) {//下点
            bIsDownFirst = true;
        } else bIsDownFirst = false;
        return addZero(text0) + " " + addZero(text1) + " " + addZero(text2) + " " + addZero(text3) + " " + addZero(text4) + " "
                + addZero(text5) + " " + addZero(text6) + " " + addZero(text7) + " " + addZero(text8) + " " + addZero(text9);
    }

    /**
     * Pads only a single character; an empty string or longer text comes back as is.
     */
    public static String addZero(String text) {
        String str = text;
        if (str.length() == 1)
            str = "0" + str;
        return str;
    }

    //截取byte数组   不改变原数组
    public static byte[] getSubbytes(byte[] b, int start, int len) {
        // Returns null when len is 0 or larger than the array. When len equals the array length,
        // the same array object is returned and start is not used, so writes to the result show up
        // in b. Otherwise it copies len bytes from start, and start + len past the end throws
        // ArrayIndexOutOfBoundsException.
        byte[] subBytes = null;
        if (b.length < len || len == 0) {
            return subBytes;
        }
        if (b.length == len) {
            subBytes = b;

        } else {

            subBytes = new byte[len];

            for (int i = 0; i < len; i++) {
                subBytes[i] = b[start];
                start += 1;
            }
        }


        return subBytes;
    }

    /**
     * Each byte becomes two uppercase digits from the hex table, high nibble first. The 0x0f mask
     * drops the sign bits that the shift of a negative byte brings in, so -1 gives "FF".
     */
    public static String Bytes2HexString(byte[] b) {
        byte[] buff = new byte[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }

    /**
     * Declared after Bytes2HexString but initialized when the class loads, before any static
     * method can run.
     */
    private static final byte[] hex = "0123456789ABCDEF".getBytes();

    /**
     * 判断FF之后的4个字节是否为31 32 33 34
     *
     * @param data
     */
    public static boolean isToneSmartPen(byte[] data) {
        String s = BLEByteUtil.Bytes2HexString(data);
        if (s.contains("FF") || s.contains("ff")) {
            // Dividing the character index by 2 maps it back to a byte index; an odd index, such
            // as from "0F F0", spans two bytes, so the search goes on to the next match.
            int index = s.indexOf("FF");
            // If no later FF exists, indexOf returns -1. Since -1 % 2 is -1 in Java, the loop ends
            // and the index < 0 test returns false.
            while (index % 2 == 1) {
                index = s.indexOf("FF", index + 1);
            }
            // Needs four bytes after the FF byte.
            if (index < 0 || index / 2 + 4 >= data.length) {
                return false;
            }
            index = index / 2;
            byte[] bytes = {data[index + 1], data[index + 2], data[index + 3], data[index + 4]};
            String s1 = BLEByteUtil.Bytes2HexString(bytes);
            // Matches only when the four bytes after the first byte-aligned FF are 0x31 0x32 0x33
            // 0x34; later FF bytes are never tried.
            if (s1.equals("31323334")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses two characters per byte, high digit first, so "0aFF" gives {0x0A, -1}. With odd
     * length the last character is skipped, and any non-hex character throws from toByte.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((toByte(s.charAt(i)) << 4) | toByte(s.charAt(i + 1)));
        }
        return data;
    }

    /**
     * Returns the digit value 0 to 15 and accepts either case; any other character throws a
     * RuntimeException.
     */
    public static int toByte(char charValue) {
        if (charValue >= '0' && charValue <= '9')
            return (charValue - '0');
        if (charValue >= 'A' && charValue <= 'F')
            return (charValue - 'A' + 10);
        if (charValue >= 'a' && charValue <= 'f')
            return (charValue - 'a' + 10);
        throw new RuntimeException("Invalid hex char '" + charValue + "'");
    }

    /**
     * Writes big-endian, most significant byte first, so 0x01020304 gives {1, 2, 3, 4}; the byte
     * cast keeps the low eight bits of each shift.
     */
    public static byte[] intToBytes2(int intValue) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (intValue >> (24 - i * 8));
        }
        return b;
    }

    //	累加各字节的无符号值作为校验和
    public static int calCheckSum2(byte[] bs) {
        // Each byte counts as 0 to 255, so {-1, 1} sums to 256. The sum is not cut down to a byte
        // here, and an empty array gives 0.
        int sum = 0;
        for (int i = 0; i < bs.length; i++) {
            int b = bs[i] & 0xFF;
            sum += b;
        }
        return sum;
    }

    /**
     * Reads the first four bytes little-endian, the reverse of intToBytes2's order, so {4, 3, 2,
     * 1} gives 0x01020304. Fewer than four bytes throws ArrayIndexOutOfBoundsException; extra
     * bytes are ignored.
     */
    public static int bytesToInt(byte[] bs) {
        int res;
        res = (bs[0] & 0xFF) | ((bs[1] & 0xFF) << 8) |
                ((bs[2] & 0xFF) << 16) | ((bs[3] & 0xFF) << 24);
        return res;
    }
}
