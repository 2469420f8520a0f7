package EvdeRix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Decodes quoted-printable in pieces, carrying a split =XX escape or soft line break over to the next call.
 */
public class QuotedPrintableCodec
{
    private byte[] pending = new byte[0];

    public byte[] convert(byte[] data, int offset, int length)
    {
        byte[] in = new byte[this.pending.length + length];
        System.arraycopy(this.pending, 0, in, 0, this.pending.length);
        System.arraycopy(data, offset, in, this.pending.length, length);
        this.pending = new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length)
        {
            if (in[i] != '=')
            {
                out.write(in[i++]);
                continue;
            }
            if (i + 1 < in.length && in[i + 1] == '\n')
                i += 2;
            else if (i + 2 >= in.length)
            {
                // a split escape or soft line break waits for the next call
                this.pending = Arrays.copyOfRange(in, i, in.length);
                break;
            }
            else if (in[i + 1] == '\r' && in[i + 2] == '\n')
                i += 3;
            else
            {
                int hi = Character.digit(in[i + 1], 16);
                int lo = Character.digit(in[i + 2], 16);
                if (hi < 0 || lo < 0)
                    out.write(in[i++]);
                else
                {
                    out.write(hi * 16 + lo);
                    i += 3;
                }
            }
        }
        return out.toByteArray();
    }
}
