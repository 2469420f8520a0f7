/*
 * Callback interface for parsed message events: part bytes and type, headers, stored files, flags,
 * and a final status.
 */
package EvdeRix;

public interface PartHandler
{
    public void onPart(byte[] rawContent, String contentType, long contentLength, int index);

    public void onHeaders(String[] parts, boolean isRequest[]);

    public void onFile(String fileName, int index, int size, String digestSig, boolean isRequest[]);

    public void onFlag(int flagType, boolean isRequest[]);

    public void onEnd(int extendStatus);
}
