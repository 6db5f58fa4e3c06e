/*
 * Decodes a stream stored as blocks of up to 1024 data bytes plus two check bytes, writing decoded
 * bytes to a file. copyStream fills each block and hands it to xorDecode. xorDecode XORs the data
 * with the repeating key, folds the decoded bytes into a one-byte tail and compares the two
 * trailing bytes with key[0] and key[1] XOR tail. A failed check aborts the copy, and both streams
 * are closed in every case.
 */
package com.selvatix.gamepad.sdk.shell.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamCipher
{
    // 异或密钥（占位值，需替换为实际的8个密钥值）
    public final static int[] key = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * 把字节流解码后copy到文件
     */
    public static void copyStream(InputStream in, FileOutputStream out)
    {
        try
        {
            int len = 0;
            byte[] buf = new byte[1024 + 2];

            // 循环读取流，每次读满一个块（流末尾除外）
            while ((len = in.read(buf)) != -1)
            {
                int n;
                // read may return fewer bytes than asked, so this loop tops up the block; only the
                // final block can be shorter, e.g. 500 bytes giving 498 decoded.
                while (len < buf.length && (n = in.read(buf, len, buf.length - len)) != -1)
                    len += n;
                byte[] decoded = StreamCipher.xorDecode(buf, 0, len);
                if (decoded == null)
                    throw new IOException("校验失败");
                out.write(decoded, 0, decoded.length);
            }

        } catch (Throwable e)
        {
            // Any failure, including a failed check, surfaces as an unchecked RuntimeException
            // after both streams are closed.
            throw new RuntimeException(e);
        } finally
        {
            // 安全关闭资源
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param startPos 数据起始位置
     * @param endPos   数据结束位置
     */
    public static byte[] xorDecode(final byte[] data, int startPos, int endPos)
    {
        byte[] decode = null;

        do
        {
            // Fewer than two bytes leave no room for the check pair, so null is returned.
            if (startPos < 0 || data == null || (endPos - startPos < 2))
                break;

            int tail = 0;
            try
            {
                decode = new byte[endPos - 2 - startPos];
            } catch (Exception e)
            {
                decode = null;
                break;
            }
            for (int i = 0; i < decode.length; ++i)
            {
                // i % key.length cycles the key, so decoded byte 9 uses key[1].
                byte xored = (byte) (data[i + startPos] ^ key[i % key.length]);
                decode[i] = xored;
                tail ^= xored;
            }

            // 校验 tail值
            if (data[decode.length + startPos] != (byte) ((key[0] ^ tail) & 0xFF))
            {
                decode = null;
                break;
            }
            if (data[decode.length + 1 + startPos] != (byte) ((key[1] ^ tail) & 0xFF))
            {
                decode = null;
                break;
            }

        } while (false);

        return decode;
    }
}
