/*
 * Stand-in for Microsoft Analysis Services, which can't be had here. A small XMLA server on the
 * JDK's HTTP server: it answers Discover requests for MDSCHEMA_CUBES, MDSCHEMA_LEVELS and
 * MDSCHEMA_MEASURES with the rows of a rowset file that match the request's restrictions. It
 * executes no MDX.
 *
 * Rowset file: one row a line, the request type first, then COLUMN=value fields, tab-separated;
 * blank lines and lines starting with # are skipped.
 *
 * Run: java stubs/xmla/AnalysisServicesStub.java PORT FILE
 */
package xmla;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnalysisServicesStub {
    private final HttpServer server;
    private final List<Map<String, String>> rows = new ArrayList<>();

    public AnalysisServicesStub(int port, Path rowsetFile) throws IOException {
        for (String line : Files.readAllLines(rowsetFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("", fields[0]);
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                row.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
            this.rows.add(row);
        }
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        int status = 200;
        try {
            // Request properties such as Catalog are never read, whereas Analysis Services uses
            // them to pick the database it answers from.
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody());
            String requestType = request.getElementsByTagName("RequestType").item(0).getTextContent().trim();
            // Any type outside MDSCHEMA_ gets a fault here, while Analysis Services also answers
            // DISCOVER_ and DBSCHEMA_ rowsets.
            if (!requestType.startsWith("MDSCHEMA_")) {
                throw new IllegalArgumentException("Unsupported request type " + requestType);
            }
            Map<String, String> restrictions = new LinkedHashMap<>();
            Node list = request.getElementsByTagName("RestrictionList").item(0);
            for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    restrictions.put(n.getNodeName(), n.getTextContent());
                }
            }
            // The rowset root holds only row elements. Analysis Services puts an inline XSD schema
            // describing the columns before the rows.
            body.append("<DiscoverResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return>")
                    .append("<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">");
            for (Map<String, String> row : this.rows) {
                if (row.get("").equals(requestType) && matches(row, restrictions)) {
                    body.append("<row>");
                    row.forEach((column, value) -> {
                        if (!column.isEmpty()) {
                            body.append('<').append(column).append('>').append(escape(value))
                                    .append("</").append(column).append('>');
                        }
                    });
                    body.append("</row>");
                }
            }
            body.append("</root></return></DiscoverResponse>");
        } catch (Exception e) {
            status = 500;
            body.setLength(0);
            body.append("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>")
                    .append(escape(String.valueOf(e.getMessage()))).append("</faultstring></soap:Fault>");
        }
        byte[] response = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static boolean matches(Map<String, String> row, Map<String, String> restrictions) {
        for (Map.Entry<String, String> r : restrictions.entrySet()) {
            if (!r.getValue().equalsIgnoreCase(row.get(r.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        AnalysisServicesStub stub = new AnalysisServicesStub(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("XMLA stand-in listening on http://localhost:" + stub.getPort() + "/");
    }
}
