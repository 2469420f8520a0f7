/*
 * Receives one MIME part's body as a byte stream, decodes it according to its
 * Content-Transfer-Encoding, and stores the result in a caller stream, a uniquely named file, or
 * memory. The constructor parses the part headers and picks a filename from Content-Disposition,
 * with optional Content-Type or envelope fallbacks. It then sanitizes the name, opens the target
 * and notifies a FilePartListener handler. Writes collect in a 64 KB buffer; writeBuffer decodes
 * each chunk and passes it to the target and, if one is given, to a sink that gets encoded or
 * decoded bytes depending on setRaw. close flushes, captures in-memory content for getData, and
 * closes both streams.
 */
package EvdeRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MimePartWriter extends OutputStream
{
    /**
     * Optional copy stream; it receives every drained chunk, in the form chosen by raw, and is
     * closed together with this writer.
     */
    private OutputStream sink = null;
    /**
     * Destination of the decoded bytes: the caller's directFile, a newly created file, or an
     * in-memory stream.
     */
    private OutputStream target = null;
    private int bufferPos = 0;
    /**
     * Input is gathered here and is decoded only when the buffer fills, on flush, or on close.
     */
    private byte[] buffer = new byte[65536];
    private String contentType = "";
    private String fileName = "";
    private String partName = "";
    private Base64Codec base64Decoder = null;
    private QuotedPrintableCodec qpDecoder = null;
    /**
     * Filled at close only when the target was in memory; otherwise it stays an empty array.
     */
    private byte[] data = new byte[0];
    /**
     * When true the sink receives decoded bytes; when false it receives the bytes exactly as they
     * were written.
     */
    private boolean raw = false;

    /**
     * dir must be non-null; an empty dir with no directFile keeps the content in memory instead of
     * on disk.
     */
    public MimePartWriter(String dir, String headerLines, boolean implicitFilename, OutputStream sink, OutputStream directFile, PartHandler partHandler, String envelopeHeaderLines, int filenameSource)
    {
        this.sink = sink;
        Vector headers = new Vector();
        HeaderParser.parse(headers, headerLines);

        // check for encoding
        String encValue = HeaderValues.get(headers, "Content-Transfer-Encoding").toLowerCase();
        // Any other value, including a missing header, leaves both decoders null, so the bytes
        // pass through unchanged.
        if (encValue.equals("base64"))
            this.base64Decoder = new Base64Codec();
        else
        {
            if (encValue.equals("quoted-printable"))
                this.qpDecoder = new QuotedPrintableCodec();
        }

        // Content-Type also selects the default extension below and is reported to the listener.
        this.contentType = HeaderValues.get(headers, "Content-Type");

        boolean isDerivedFilename = false;
        boolean isDuplicateFilename = false;
        // determine filename
        String mimeFilename = getFilename(HeaderValues.get(headers, "Content-Disposition"));  // attachment's filename
        boolean isEmptyFilename = Util.isEmpty(mimeFilename);
        // filenameSource 2 or -1: fall back to the part's Content-Type
        if (isEmptyFilename && (
                        filenameSource == 2 || filenameSource == -1))
        {
            // check the Content-Type filename for each part
            try
            {
                // For source -1 this Content-Type lookup runs before the envelope lookup, so a
                // name found here stops the envelope search; exceptions are swallowed.
                mimeFilename = getFilename(HeaderValues.get(headers, "Content-Type"));
                if (Util.isEmpty(mimeFilename))
                    mimeFilename = getHeaderParam(HeaderValues.get(headers, "Content-Type"), "name");
                isEmptyFilename = Util.isEmpty(mimeFilename);
            }
            catch (Throwable t) {}
        }

        // filenameSource 1 or -1: fall back to the envelope headers
        if (isEmptyFilename && !Util.isEmpty(envelopeHeaderLines) &&
                        (filenameSource == 1 || filenameSource == -1))
        {
            // load filename from the envelope
            try
            {
                // Envelope headers are parsed separately and are consulted only when the part
                // itself gave no name.
                Vector envelopeHeaders = new Vector();
                HeaderParser.parse(envelopeHeaders, envelopeHeaderLines);
                mimeFilename = getFilename(HeaderValues.get(envelopeHeaders, "Content-Disposition"));
                if (Util.isEmpty(mimeFilename))
                    mimeFilename = getHeaderParam(HeaderValues.get(envelopeHeaders, "Content-Type"), "name");
                isEmptyFilename = Util.isEmpty(mimeFilename);
            }
            catch (Throwable t) {}
        }

        String filenameRaw = mimeFilename;
        // isDerivedFilename flags that sanitizing altered the name, for example by dropping a
        // directory path or forbidden characters.
        String filenameClean = sanitizeFilename(mimeFilename);
        if (!isEmptyFilename)
            isDerivedFilename = !filenameRaw.equals(filenameClean);

        // Creates the directory tree up front so that the file can be created below.
        if (dir.length() > 0)
            new File(dir).mkdirs();

        String rawExtension;
        // The checks run in order on the lowercased type, so a type containing both xml and x12
        // gets .x12; this default survives only when there is no usable filename.
        if (this.contentType.toLowerCase().indexOf("x12") > -1)
            rawExtension = ".x12";
        else if (this.contentType.toLowerCase().indexOf("edifact") > -1)
            rawExtension = ".edifact";
        else if (this.contentType.toLowerCase().indexOf("xml") > -1)
            rawExtension = ".xml";
        else
            rawExtension = ".edi";

        String outputFileName;
        // Without a name, the file is named after the current time down to milliseconds and uses
        // the default extension.
        if (filenameClean == null || filenameClean.equals(""))
            outputFileName = FilePaths.combine(dir, TimeFormat.now("yyyy-MM-dd-HH-mm-ss-SSS"));
        else
        {
            // The name is split at its first dot, so invoice.2.txt becomes root invoice with
            // extension .2.txt, and a name without a dot gets no extension.
            int cut = 0;
            // split off the extension
            if ((cut = filenameClean.indexOf(".")) != -1)
            {
                outputFileName = FilePaths.combine(dir, filenameClean.substring(0, cut));
                rawExtension = filenameClean.substring(cut);
            }
            else
            {
                outputFileName = FilePaths.combine(dir, filenameClean);
                rawExtension = "";
            }
        }

        // partName is the sanitized name, empty when none was found, and it is what the listener
        // receives.
        this.partName = filenameClean;


        // certificate exchange parts are neither stored nor reported
        if (this.contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1)
        {
            // Clearing dir, handler and directFile sends the content to memory, where getData can
            // read it after close, and skips the listener call.
            this.partName = "";
            dir = "";
            partHandler = null;
            directFile = null;
        }

        // open filestream
        if (directFile != null)
            this.target = directFile;
        else if (!dir.equals(""))
        {
            try
            {
                // uniqueFile has already created the empty file and returns its name, which may
                // carry a -duplicate-N suffix.
                this.fileName = uniqueFile(outputFileName, rawExtension);

                this.target = new FileOutputStream(this.fileName);
                // A suffixed name differs from root plus extension and is reported to the listener
                // as a duplicate.
                isDuplicateFilename = !(this.fileName.equals(outputFileName + rawExtension));
            }
            catch (Exception e)
            {
                // Any failure while creating or opening the file surfaces as CodedException code
                // 304, carrying the cause's description.
                throw new CodedException(304, CodedException.describe(e));
            }
        }
        else
            this.target = new ByteArrayOutputStream();

        try
        {
            // Only FilePartListener handlers are told about the new part; other PartHandler types
            // get no call here.
            if (partHandler != null)
            {
                if (partHandler instanceof FilePartListener)
                    ((FilePartListener)partHandler).onPartOpened(this.partName, this.contentType, isEmptyFilename, isDerivedFilename, isDuplicateFilename);
            }
        }
        catch (CodedException ex)
        {
            // A listener rejection undoes the open: the target is closed and any file created
            // above is deleted, each step ignoring its own errors, before the exception
            // propagates.
            try
            {
                this.target.close();
            }
            catch (IOException ioe) {}
            try
            {
                if (!Util.isEmpty(this.fileName))
                {
                    File dataFile = new File(this.fileName);
                    if (dataFile.exists())
                        dataFile.delete();
                }
            }
            catch (Exception ce) {}



            throw ex;
        }

    }

    /**
     * Affects only what the sink receives, so it must be set before the first chunk is drained.
     */
    public void setRaw(boolean on)
    {
        this.raw = on;
    }

    public byte[] getData()
    {
        return this.data;
    }

    @Override
    public void write(int b) throws IOException
    {
        // A full buffer is drained before the byte is stored, so the buffer can sit full until the
        // next write or flush.
        if (this.bufferPos >= this.buffer.length)
            writeBuffer();
        this.buffer[this.bufferPos++] = (byte) b;
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException
    {
        // Copies in chunks no larger than the free buffer space and drains whenever the buffer
        // fills; a length of 0 copies nothing. Example: 70000 bytes into an empty buffer give a
        // 65536-byte chunk, a drain, then 4464 bytes.
        for (int i = 0; i < length;)
        {
            if (this.bufferPos >= this.buffer.length)
                writeBuffer();
            int bytesToWrite = Math.min(this.buffer.length - this.bufferPos, length - i);
            System.arraycopy(b, offset, this.buffer, this.bufferPos, bytesToWrite);
            this.bufferPos += bytesToWrite;
            offset += bytesToWrite;
            i += bytesToWrite;
        }
    }

    private void writeBuffer() throws IOException
    {
        byte[] wb = null;
        int wbLen = 0;

        // The whole buffered chunk goes to the decoder in one call, and the decoder returns a new
        // array; without an encoding the buffer itself is written.
        if (this.base64Decoder != null)
        {
            wb = this.base64Decoder.convert(this.buffer, 0, this.bufferPos);
            wbLen = wb.length;
        }
        else if (this.qpDecoder != null)
        {
            wb = this.qpDecoder.convert(this.buffer, 0, this.bufferPos);
            wbLen = wb.length;
        }
        else
        {
            wb = this.buffer;
            wbLen = this.bufferPos;
        }

        // The sink sees decoded bytes in raw mode and the undecoded buffer contents otherwise; the
        // target always gets the decoded form.
        if (this.sink != null)
        {
            if (this.raw) this.sink.write(wb, 0, wbLen);
            else this.sink.write(this.buffer, 0, this.bufferPos);
        }
        this.target.write(wb, 0, wbLen);

        // The reset comes after both writes, so a write that throws leaves the chunk still
        // buffered.
        this.bufferPos = 0;
    }

    @Override
    public void flush() throws IOException
    {
        // Drains the buffer even when it is empty, then flushes the sink and the target in that
        // order.
        writeBuffer();
        if (this.sink != null)
            this.sink.flush();
        this.target.flush();
    }

    @Override
    public void close() throws IOException
    {
        // A flush error is rethrown after sink and target are closed; in-memory content stays
        // readable in data.
        Exception flushError = null;
        try { flush(); } catch (Exception ex) { flushError = ex; }
        // Captured before the streams close; when the target is a file or a caller stream, data
        // stays empty.
        if (this.target instanceof ByteArrayOutputStream)
            this.data = ((ByteArrayOutputStream)this.target).toByteArray();

        if (this.sink != null)
            this.sink.close();

        this.target.close();
        if (flushError instanceof IOException)
            throw (IOException) flushError;
        if (flushError != null)
            throw (RuntimeException) flushError;
    }

    private String getFilename(String rawDisposition)
    {
        return this.getHeaderParam(rawDisposition, "filename");
    }

    private String getHeaderParam(String rawString, String rawParam)
    {
        // Everything up to the first semicolon is dropped before the parameters are parsed, such
        // as the disposition type in attachment; filename=a.txt. A string that starts with a
        // semicolon, or has none, is parsed whole.
        int cut = rawString.indexOf(";");
        if (cut > 0)
            rawString = rawString.substring(cut + 1);
        return HeaderParams.get(HeaderParams.parse(rawString), rawParam);
    }

    private String uniqueFile(String filenameRoot, String filenameExt) throws IOException
    {
        // Tries the plain name first, then root-duplicate-1 plus extension, then -2 and so on; a
        // name is taken only if it does not exist and createNewFile succeeds. Example: out/inv
        // with .edi, when out/inv.edi is present, gives out/inv-duplicate-1.edi.
        String filename = filenameRoot + filenameExt;
        File fs = new File(filename);
        if (!fs.exists() && fs.createNewFile())
            return filename;
        else
        {
            for (int i = 1; i <= Integer.MAX_VALUE; i++)
            {
                filename = filenameRoot + "-duplicate-" + i + filenameExt;
                fs = new File(filename);
                if (!fs.exists() && fs.createNewFile())
                    break;
            }
        }
        return filename;
    }

    private String sanitizeFilename(String filename)
    {
        TextBuffer text = new TextBuffer();
        text.set(filename);
        // Keeps only the text after the later of the last backslash and last slash, before the
        // character removal below. Example: C:\tmp\a?b.txt becomes ab.txt.
        int pos = text.lastIndexOf('\\');
        int posA = text.lastIndexOf('/');
        pos = pos > posA ? pos : posA;
        if (pos >= 0)
            text.removeLeading(pos + 1);
        // remove invalid MS Windows characters from filename
        text.replace("?", "");
        text.replace("<", "");
        text.replace(">", "");
        text.replace(":", "");
        text.replace("*", "");
        text.replace("|", "");
        text.replace("\"", "");
        return text.toText();
    }
}
