package EvdeRix;

import java.util.Arrays;
import java.util.Base64;

/**
 * Decodes base64 in pieces, skipping line breaks and carrying an incomplete quad over to the next call.
 */
public class Base64Codec
{
    private byte[] pending = new byte[4];
    private int pendingLen = 0;

    public byte[] convert(byte[] data, int offset, int length)
    {
        byte[] chars = new byte[this.pendingLen + length];
        System.arraycopy(this.pending, 0, chars, 0, this.pendingLen);
        int count = this.pendingLen;
        for (int i = offset; i < offset + length; i++)
        {
            if (data[i] != '\r' && data[i] != '\n')
                chars[count++] = data[i];
        }
        int whole = count - count % 4;
        this.pendingLen = count - whole;
        System.arraycopy(chars, whole, this.pending, 0, this.pendingLen);
        return Base64.getDecoder().decode(Arrays.copyOf(chars, whole));
    }
}
