/*
 * Encodes and decodes Base64 using the alphabet A–Z, a–z, 0–9, '+', '/' with '=' padding. encode
 * packs each three input bytes into four characters and then pads a tail of one or two bytes.
 * decode first strips whitespace in place and requires a length that is a multiple of four. It
 * converts every quad but the last in a loop, then handles the last quad for zero, one or two
 * padding characters. It returns null on any malformed input. Both directions share lookup tables
 * that are built once in the static block.
 */
package com.elnenia.charge.alipay;

/**
 * 将二进制转化为64位的ASCII的类
 *
 */
public final class Base64 {

    private static final int BITS_PER_BYTE = 8;
    private static final int BITS_PER_BLOCK = 24;
    private static final int CHARS_PER_QUAD = 4;
    private static final int ASCII_LIMIT = 128;
    private static final int ALPHABET_SIZE = 64;
    private static final int SIXTEEN_BITS = 16;
    /**
     * As a byte this is 0x80, so masking with it tests the sign bit.
     */
    private static final int SIGN_MASK_BYTE = -128;
    private static char PAD_CHAR = '=';
    //初始化对应表及其长度
    private static byte[] DECODE_TABLE = new byte[ASCII_LIMIT];
    private static char[] ENCODE_TABLE = new char[ALPHABET_SIZE];
    static {
        for (int i = 0; i < ASCII_LIMIT; i++) {
            DECODE_TABLE[i] = -1;
        }
        //Upper Case -> 0 through 25
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        //Lower Case -> 26 through 51
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        //Numerals -> 52 through 61
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        //Import upper case chars
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        //Import lower case chars
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }
        //Import numerals
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    //判断是否为'='
    private static boolean isPadChar(char c) {
        return c == PAD_CHAR;
    }

    //通过ASCII表判断否为语言字母
    private static boolean isAlphabetChar(char c) {
        // The range check comes first, so a character at or above 128 is rejected before it could
        // index past the table.
        return (c < ASCII_LIMIT) && (DECODE_TABLE[c] != -1);
    }
    //编码
    public static String encode(byte[] in) {
        if (in == null) {
            return null;
        }
        //拿到二进制的总位数
        int totalInputBits = in.length * BITS_PER_BYTE;
        //空输入返回空串
        if (totalInputBits == 0) {
            return "";
        }
        //得到多余的位数
        int remainderBits = totalInputBits % BITS_PER_BLOCK;
        //得到组个数
        int numGroups = totalInputBits / BITS_PER_BLOCK;
        //如果是多余24位数则加1, 得到总长度
        int outputLength = CHARS_PER_QUAD * (remainderBits != 0 ? numGroups + 1 : numGroups);
        char[] out = new char[outputLength];
        int iInput = 0;
        int iOutput = 0;
        //开始循环
        for (int i = 0; i < numGroups; i++) {
            //取出二进制的值
            byte b1, b2, b3, b2Low, b1Low, b1High, b2High, b3High;
            b1 = in[iInput++];
            b2 = in[iInput++];
            b3 = in[iInput++];
            //把值转化为不大于15的值
            b2Low = (byte) (b2 & 0x0F);
            b1Low = (byte) (b1 & 0x03);
            //右移并清除符号扩展的高位
            b1High = (byte) ((b1 & SIGN_MASK_BYTE) == 0 ? b1 >> 2 : (b1 >> 2) ^ 0xC0);
            b2High = (byte) ((b2 & SIGN_MASK_BYTE) == 0 ? b2 >> 4 : (b2 >> 4) ^ 0xF0);
            b3High = (byte) ((b3 & SIGN_MASK_BYTE) == 0 ? b3 >> 6 : (b3 >> 6) ^ 0xFC);
            out[iOutput++] = ENCODE_TABLE[b1High];
            out[iOutput++] = ENCODE_TABLE[(b1Low << 4) | b2High];
            out[iOutput++] = ENCODE_TABLE[(b2Low << 2) | b3High];
            // The low six bits of the third byte form the fourth character.
            out[iOutput++] = ENCODE_TABLE[b3 & 0x3F];
        }
        //补空栏
        if (remainderBits == BITS_PER_BYTE) {
            byte b1High, b1, b1Low;
            b1 = in[iInput];
            b1Low = (byte) (b1 & 0x03);
            b1High = (byte) ((b1 & SIGN_MASK_BYTE) == 0 ? b1 >> 2 : (b1 >> 2) ^ 0xC0);
            out[iOutput++] = ENCODE_TABLE[b1High];
            out[iOutput++] = ENCODE_TABLE[b1Low << 4];
            // The chained assignment writes '=' into both remaining slots, advancing the index
            // twice.
            out[iOutput++] = out[iOutput++] = PAD_CHAR;
        } else if (remainderBits == SIXTEEN_BITS) {
            byte b1High, b1, b2, b2Low, b1Low, b2High;
            b1 = in[iInput];
            b2 = in[iInput + 1];
            b2Low = (byte) (b2 & 0x0F);
            b1Low = (byte) (b1 & 0x03);
            b1High = (byte) ((b1 & SIGN_MASK_BYTE) == 0 ? b1 >> 2 : (b1 >> 2) ^ 0xC0);
            b2High = (byte) ((b2 & SIGN_MASK_BYTE) == 0 ? b2 >> 4 : (b2 >> 4) ^ 0xF0);
            out[iOutput++] = ENCODE_TABLE[b1High];
            out[iOutput++] = ENCODE_TABLE[(b1Low << 4) | b2High];
            out[iOutput++] = ENCODE_TABLE[(b2Low << 2)];
            out[iOutput++] = PAD_CHAR;
        }
        return new String(out);
    }
    //解码
    public static byte[] decode(String s) {
        if (s == null) {
            return null;
        }
        //转为字符数组
        char[] in = s.toCharArray();
        //长度
        int iLen = stripWhitespace(in);

        // The check runs after whitespace removal, so input made only of whitespace reaches the
        // empty case and yields an empty array.
        if (iLen % CHARS_PER_QUAD != 0) {
            return null;
        }

        if (iLen == 0) {
            return new byte[0];
        }

        int iCharPos = 0;
        int iByPos = 0;
        char c0, c1, c2, c3;
        int ptrLen = iLen / CHARS_PER_QUAD;
        byte[] out;


        // Sized for full quads; when the last quad has padding, the result is copied into a
        // shorter array below.
        out = new byte[ptrLen * 3];
        // Every quad except the last must hold four alphabet characters, so a '=' here makes the
        // result null.
        for (int i = 0; i < ptrLen - 1; i++) {
            //判断是否是语言字母
            if (!isAlphabetChar(c0 = in[iCharPos++]) ||
                    !isAlphabetChar(c1 = in[iCharPos++]) ||
                    !isAlphabetChar(c2 = in[iCharPos++]) ||
                    !isAlphabetChar(c3 = in[iCharPos++])) {
                return null;
            }
            byte b, b1, b2, b3;
            //查表得到值
            b = DECODE_TABLE[c0];
            b1 = DECODE_TABLE[c1];
            b2 = DECODE_TABLE[c2];
            b3 = DECODE_TABLE[c3];
            // Table values are 0 to 63 and never negative, so shifting them recombines 24 bits
            // into three bytes without sign effects.
            out[iByPos++] = (byte) ((b << 2) | (b1 >> 4));
            out[iByPos++] = (byte) ((b1 << 4) | ((b2 >> 2) & 0x0F));
            out[iByPos++] = (byte) ((b2 << 6) | b3);
        }

        if (!isAlphabetChar(c0 = in[iCharPos++]) ||
                !isAlphabetChar(c1 = in[iCharPos++])) {
            return null;
        }
        byte b, b1;
        b = DECODE_TABLE[c0];
        b1 = DECODE_TABLE[c1];

        c2 = in[iCharPos++];
        c3 = in[iCharPos++];
        // When the last quad has no padding, it yields three bytes and the full-size array is
        // returned.
        if (isAlphabetChar(c2) && isAlphabetChar(c3)) {
            //都存在
            byte b2, b3;
            b2 = DECODE_TABLE[c2];
            b3 = DECODE_TABLE[c3];
            out[iByPos++] = (byte) ((b << 2) | (b1 >> 4));
            out[iByPos++] = (byte) ((b1 << 4) | ((b2 >> 2) & 0X0F));
            out[iByPos++] = (byte) ((b2 << 6) | (b3));
            return out;
        } else if (isPadChar(c2) && isPadChar(c3)) {
            //都为空
            if ((b1 & 0x0F) != 0) {
                return null;
            }
            byte[] out2 = new byte[iByPos + 1];
            System.arraycopy(out, 0, out2, 0, iByPos);
            out2[iByPos] = (byte) ((b << 2) | (b1 >> 4));
            return out2;
        } else if (!isPadChar(c2) && isPadChar(c3)) {
            //有一个为空
            byte b2;
            b2 = DECODE_TABLE[c2];
            // With one '=', the low two bits of the third character must be zero, and the quad
            // yields two bytes.
            if ((b2 & 0x03) != 0) {
                return null;
            }

            byte[] out2 = new byte[iByPos + 2];
            System.arraycopy(out, 0, out2, 0, iByPos);
            out2[iByPos] = (byte) ((b << 2) | (b1 >> 4));
            out2[iByPos + 1] = (byte) (((b2 >> 2) & 0x0F) | ((b1 & 0X0F) << 4));
            return out2;
        }
        // Any other mix, such as '=' in the third position followed by a letter, gives null.
        return null;
    }
    //去除空格
    private static int stripWhitespace(char in[]) {
        if (in == null) {
            return 0;
        }
        int iLen = in.length;
        int iOut = 0;

        for (int iIn = 0; iIn < iLen; iIn++) {
            if (!isWhitespace(in[iIn])) {
                in[iOut++] = in[iIn];
            }
        }
        return iOut;
    }
    //判断空格
    private static boolean isWhitespace(char c) {
        // Only space, CR, LF and tab are stripped; any other whitespace character remains and then
        // fails the alphabet check.
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }


}
