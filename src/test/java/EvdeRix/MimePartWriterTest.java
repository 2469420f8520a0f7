/*
 * Tests MimePartWriter. The writer takes a MIME part's header text, then its body through write
 * calls, and decodes base64 or quoted-printable when Content-Transfer-Encoding asks for it. On
 * close, the part goes to a uniquely named file in a folder, to an OutputStream it was given, or
 * to memory for getData. Recorder captures what a FilePartListener hears when a part opens,
 * including the filename flags. store and opened drive a single part the way a parser would, and a
 * codec test feeds the decoders one byte at a time.
 */
package EvdeRix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimePartWriterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records each onPartOpened as "name empty derived duplicate"; throws reject when it is set. */
    static class Recorder implements FilePartListener
    {
        /**
         * One entry per opened part, in the order the parts opened.
         */
        List<String> opened = new ArrayList<>();
        CodedException reject;

        public void onPartOpened(String partName, String contentType, boolean isEmptyFilename, boolean isDerivedFilename, boolean isDuplicateFilename)
        {
            this.opened.add(partName + " " + isEmptyFilename + " " + isDerivedFilename + " " + isDuplicateFilename);
            if (this.reject != null)
                throw this.reject;
        }

        /**
         * The remaining callbacks do nothing; only the open event is checked here.
         */
        public void onPart(byte[] rawContent, String contentType, long contentLength, int index) {}
        public void onHeaders(String[] parts, boolean[] isRequest) {}
        public void onFile(String fileName, int index, int size, String digestSig, boolean[] isRequest) {}
        public void onFlag(int flagType, boolean[] isRequest) {}
        public void onEnd(int extendStatus) {}
    }

    private static byte[] bytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[]... parts)
    {
        // Joins the pieces in order and decodes the result as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String b64(String s)
    {
        // The MIME encoder breaks lines at 76 characters with CRLF but ends the last line without
        // one, so CRLF is added to match.
        return Base64.getMimeEncoder().encodeToString(bytes(s)) + "\r\n";
    }

    private static String read(File dir, String name) throws IOException
    {
        return text(Files.readAllBytes(new File(dir, name).toPath()));
    }

    private static String names(File dir)
    {
        // Sorted so that assertions do not depend on the file system's listing order.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    /** Drives one part as a parser would: headers, body, close. */
    private static MimePartWriter store(File dir, String headers, String body, PartHandler handler) throws IOException
    {
        // A null dir becomes the empty folder path, which keeps the part in memory. true is
        // implicitFilename, the nulls are the sink and the output stream, "" is the envelope, and
        // 0 is the filename source.
        MimePartWriter w = new MimePartWriter(dir == null ? "" : dir.getPath(), headers, true, null, null, handler, "", 0);
        w.write(bytes(body));
        w.close();
        return w;
    }

    /** What a listener hears for a part written to a stream. */
    private static String opened(String headers, String envelope, int filenameSource)
    {
        Recorder r = new Recorder();
        // Only the constructor is called, because opening the part, and so the listener call,
        // happens there before any body is written.
        new MimePartWriter("", headers, true, null, new ByteArrayOutputStream(), r, envelope, filenameSource);
        return r.opened.get(0);
    }

    @Test
    public void base64AttachmentIsStoredDecodedUnderSanitizedUniqueName() throws IOException
    {
        File dir = tmp.getRoot();
        // The filename contains a path separator and a reserved "?", so the stored name is
        // voice.edi.
        String headers = "Content-Type: application/edi-x12\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"in/voice?.edi\"";
        store(dir, headers, b64("ISA*00~"), null);
        // The second part with the same name gets "-duplicate-1" inserted before the extension,
        // and each file holds its own decoded body.
        store(dir, headers, b64("ISA*01~"), null);
        assertEquals("[voice-duplicate-1.edi, voice.edi]", names(dir));
        assertEquals("ISA*00~", read(dir, "voice.edi"));
        assertEquals("ISA*01~", read(dir, "voice-duplicate-1.edi"));
    }

    @Test
    public void filenameSourceSelectsTheFallbacks()
    {
        String ct = "Content-Type: application/edifact; name=\"ct.edi\"";
        // The envelope's filename sits on a folded continuation line, and it is still found.
        String env = "Content-Type: multipart/mixed\r\nContent-Disposition: attachment;\r\n filename=env.edi";
        // Source 2 takes the part's own Content-Type name. Source 1 takes the envelope's headers.
        assertEquals("ct.edi false false false", opened(ct, env, 2));
        assertEquals("env.edi false false false", opened(ct, env, 1));
        // Source -1 prefers the part's headers and falls back to the envelope only when the part
        // has no name.
        assertEquals("ct.edi false false false", opened(ct, env, -1));
        assertEquals("env.edi false false false", opened("Content-Type: application/edifact", env, -1));
        // With source 1, a name parameter in the envelope's Content-Type serves as well as a
        // disposition filename.
        assertEquals("envct.edi false false false", opened("", "Content-Type: text/xml; name=envct.edi", 1));
        // Source 0 yields no name, so the reported name is empty and the empty flag is set.
        assertEquals(" true false false", opened(ct, env, 0));
        // Within the part's headers, the Content-Disposition filename wins over the Content-Type
        // name, even with a bare LF between the headers.
        assertEquals("cd.edi false false false", opened(ct + "\nContent-Disposition: inline; filename=cd.edi", env, -1));
    }

    @Test
    public void withoutNameThePartGetsATimestampAndTheGuessedExtension() throws IOException
    {
        // The extension is guessed from the Content-Type regardless of case, so EDI-X12 still
        // gives .x12, and octet-stream falls back to .edi.
        String[][] cases = { { "application/EDI-X12", ".x12" }, { "application/edifact", ".edifact" },
                { "text/xml", ".xml" }, { "application/octet-stream", ".edi" } };
        for (String[] c : cases)
        {
            File dir = tmp.newFolder();
            store(dir, "Content-Type: " + c[0], "x", null);
            String[] names = dir.list();
            assertEquals(1, names.length);
            // Four digits, five dash-led two-digit groups, and three more digits, followed by the
            // guessed extension.
            assertTrue(names[0], names[0].matches("\\d{4}(-\\d\\d){5}-\\d{3}" + Pattern.quote(c[1])));
        }
    }

    @Test
    public void quotedPrintablePartIsStoredDecoded() throws IOException
    {
        File dir = tmp.getRoot();
        String headers = "Content-Transfer-Encoding: Quoted-Printable\nContent-Disposition: attachment; filename=q.edi";
        // =3D decodes to "=", the trailing "=" plus CRLF is a soft break that joins the lines, and
        // =C3=A9 is UTF-8 for é. The header names match regardless of case.
        store(dir, headers, "UNB+A=3DB=\r\n'caf=C3=A9'", null);
        assertEquals("UNB+A=B'caf\u00e9'", read(dir, "q.edi"));
        // implicitFilename has no say in the decoding
        MimePartWriter decoded = new MimePartWriter("", headers, false, null, null, null, "", 0);
        decoded.write(bytes("A=3DB"));
        decoded.close();
        // With no folder, sink or stream, getData returns the decoded body.
        assertEquals("A=B", text(decoded.getData()));
    }

    @Test
    public void withoutFolderThePartIsKeptInMemoryAndAStreamHandedInWins() throws IOException
    {
        String headers = "Content-Transfer-Encoding: base64\nContent-Disposition: attachment; filename=m.edi";
        // Without a folder, the decoded part is kept in memory.
        assertEquals("UNA:+.? '", text(store(null, headers, b64("UNA:+.? '"), null).getData()));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Given both a folder and a stream, the writer writes the decoded bytes to the stream and
        // creates no file.
        MimePartWriter w = new MimePartWriter(tmp.getRoot().getPath(), headers, true, null, stream, null, "", 0);
        w.write(bytes(b64("UNB")));
        w.close();
        assertEquals("UNB", text(stream.toByteArray()));
        assertEquals("[]", names(tmp.getRoot()));
    }

    @Test
    public void sinkGetsTheWrittenBytesOrTheDecodedOnesWhenRaw() throws IOException
    {
        String encoded = b64("ISA*00~");
        for (boolean raw : new boolean[] { false, true })
        {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            // The sink receives the bytes exactly as written. Only after setRaw(true) does it
            // receive the decoded bytes instead.
            MimePartWriter w = new MimePartWriter("", "Content-Transfer-Encoding: base64", true, sink, null, null, "", 0);
            w.setRaw(raw);
            w.write(bytes(encoded));
            w.close();
            assertEquals(raw ? "ISA*00~" : encoded, text(sink.toByteArray()));
        }
    }

    @Test
    public void listenerHearsTheFlagsAndCanRejectThePart() throws IOException
    {
        File dir = tmp.getRoot();
        Recorder r = new Recorder();
        // The plain a.edi is neither empty, derived nor a duplicate.
        store(dir, "Content-Disposition: attachment; filename=a.edi", "1", r);
        // The backslash path is cut to a.edi, which is flagged as derived and, because a.edi
        // already exists, as a duplicate.
        store(dir, "Content-Disposition: attachment; filename=\"x\\a.edi\"", "2", r);
        // A part with no filename is reported with an empty name.
        store(dir, "Content-Type: application/edi-x12", "3", r);
        assertEquals(Arrays.asList("a.edi false false false", "a.edi false true true", " true false false"), r.opened);

        r.reject = new CodedException(1, "rejected");
        // The listener's exception reaches the caller as the same instance, and no file is left
        // behind for the rejected part.
        CodedException e = assertThrows(CodedException.class,
                () -> store(dir, "Content-Disposition: attachment; filename=b.edi", "4", r));
        assertSame(r.reject, e);
        assertFalse(new File(dir, "b.edi").exists());
    }

    @Test
    public void closeClosesTheTargetThenReportsAFailedFlush() throws IOException
    {
        boolean[] closed = { false };
        OutputStream full = new OutputStream()
        {
            public void write(int b) throws IOException { throw new IOException("disk full"); }
            public void close() { closed[0] = true; }
        };
        MimePartWriter w = new MimePartWriter("", "Content-Type: text/plain", true, null, full, null, "", 0);
        // write does not fail here, so the bytes are still held. close flushes them, still closes
        // the target, and passes on the stream's IOException.
        w.write(bytes("UNB"));
        assertEquals("disk full", assertThrows(IOException.class, w::close).getMessage());
        assertTrue(closed[0]);
    }

    @Test
    public void certificateExchangePartIsNeitherStoredNorReported() throws IOException
    {
        Recorder r = new Recorder();
        // A certificate-exchange part creates no file and triggers no open callback, even though
        // it has a filename.
        store(tmp.getRoot(), "Content-Type: application/ediint-cert-exchange+xml\n"
                + "Content-Disposition: attachment; filename=cert.xml", "<cert/>", r);
        assertEquals("[]", names(tmp.getRoot()));
        assertEquals(0, r.opened.size());
    }

    @Test
    public void longBase64PartWrittenInOddPiecesDecodesWhole() throws IOException
    {
        byte[] payload = new byte[100000];
        new Random(7).nextBytes(payload);
        // 62-byte lines put the first 64 KiB chunk boundary inside a base64 quad
        byte[] encoded = Base64.getMimeEncoder(60, new byte[] { '\r', '\n' }).encode(payload);
        MimePartWriter w = new MimePartWriter("", "Content-Transfer-Encoding: base64", true, null, null, null, "", 0);
        // Pieces alternate between 1 byte and 4097 bytes, which moves the boundaries across lines
        // and quads and uses both write overloads.
        for (int i = 0, n = 1; i < encoded.length; i += n, n = n == 1 ? 4097 : 1)
        {
            if (n == 1)
                w.write(encoded[i]);
            else
                w.write(encoded, i, Math.min(n, encoded.length - i));
        }
        w.close();
        // The decoded bytes must match the random payload exactly, with the CRLF line breaks
        // skipped.
        assertArrayEquals(payload, w.getData());
    }

    @Test
    public void sanitizingKeepsTheLastPathSegmentWithoutReservedCharacters()
    {
        // Everything up to the last "\" or "/" is dropped and the characters ?<>":*| are removed,
        // so a?<b>"c:*|.edi becomes abc.edi, flagged as derived.
        assertEquals("abc.edi false true false",
                opened("Content-Disposition: attachment; filename=C:\\in/x\\a?<b>\"c:*|.edi", "", 0));
    }

    @Test
    public void duplicatesCountUpBeforeTheExtensionFromTheFirstDot() throws IOException
    {
        File dir = tmp.getRoot();
        for (int i = 0; i < 3; i++)
            store(dir, "Content-Disposition: attachment; filename=r.tar.gz", "" + i, null);
        // The counter rises with each repeat and is inserted before the first dot, so the third
        // write, with body "2", lands in r-duplicate-2.tar.gz.
        assertEquals("[r-duplicate-1.tar.gz, r-duplicate-2.tar.gz, r.tar.gz]", names(dir));
        assertEquals("2", read(dir, "r-duplicate-2.tar.gz"));
    }

    @Test
    public void codecsCarryASplitQuadEscapeOrSoftBreakOverToTheNextCall()
    {
        // fed one byte a call, so every boundary splits the input
        byte[] b64 = bytes("SGVs\r\nbG8h");
        byte[] qp = bytes("a=3Db=\r\nc=\nd=C3=A9");
        Base64Codec base64 = new Base64Codec();
        QuotedPrintableCodec quoted = new QuotedPrintableCodec();
        ByteArrayOutputStream b64Out = new ByteArrayOutputStream();
        ByteArrayOutputStream qpOut = new ByteArrayOutputStream();
        // Each convert call returns what it can decode so far and keeps a partial quad, escape or
        // soft break for the next call.
        for (int i = 0; i < b64.length; i++)
            b64Out.writeBytes(base64.convert(b64, i, 1));
        for (int i = 0; i < qp.length; i++)
            qpOut.writeBytes(quoted.convert(qp, i, 1));
        assertEquals("Hello!", text(b64Out.toByteArray()));
        // "c=" followed by a bare LF is also a soft break, so c and d join, and the UTF-8 escape
        // that was split across calls still yields é.
        assertEquals("a=bcd\u00e9", text(qpOut.toByteArray()));
    }
}
