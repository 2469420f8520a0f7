/*
 * Keeps the caller's connection settings and runs XMLA Discover calls against the URL setting.
 * discover builds a SOAP envelope from the request type, the restrictions and an optional Catalog,
 * then posts it. It parses the reply as XML and flattens each row element into a map from child
 * element name to text. A SOAP fault, a non-200 status or any other failure surfaces as
 * OlapException.
 */
package EvdeRix;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The connection properties (URL, Catalog, ExposeMemberKeys, ResponseRowLimit) and the XMLA
 * Discover requests sent to the server at URL.
 */
public class Connection {
    private final Properties properties;

    public Connection(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return this.properties.getProperty(name);
    }

    // Sends an XMLA Discover request and returns the rows of its rowset, column name to value.
    public List<Hashtable<String, String>> discover(String requestType, Map<String, String> restrictions)
            throws OlapException {
        StringBuilder body = new StringBuilder();
        body.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append("<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">")
                .append("<RequestType>").append(requestType).append("</RequestType>")
                .append("<Restrictions><RestrictionList>");
        // Each entry becomes an element named by its key, in the map's iteration order; for
        // example CUBE_NAME=Sales gives <CUBE_NAME>Sales</CUBE_NAME>.
        for (Map.Entry<String, String> r : restrictions.entrySet()) {
            body.append('<').append(r.getKey()).append('>').append(escape(r.getValue()))
                    .append("</").append(r.getKey()).append('>');
        }
        body.append("</RestrictionList></Restrictions><Properties><PropertyList>");
        // Catalog is added to the properties only when it is set and non-empty.
        if (!Util.isEmpty(getProperty("Catalog"))) {
            body.append("<Catalog>").append(escape(getProperty("Catalog"))).append("</Catalog>");
        }
        body.append("</PropertyList></Properties></Discover></soap:Body></soap:Envelope>");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(getProperty("URL")))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .header("SOAPAction", "\"urn:schemas-microsoft-com:xml-analysis:Discover\"")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request,
                    HttpResponse.BodyHandlers.ofByteArray());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response.body()));
            NodeList fault = doc.getElementsByTagName("faultstring");
            // The fault is checked first, so a 500 reply that carries a faultstring reports that
            // text rather than the HTTP status.
            if (fault.getLength() > 0 || response.statusCode() != 200) {
                throw new OlapException("XMLA " + requestType + " failed: "
                        + (fault.getLength() > 0 ? fault.item(0).getTextContent() : "HTTP " + response.statusCode()));
            }
            List<Hashtable<String, String>> rows = new ArrayList<>();
            // A reply with no row elements gives an empty list, not an error.
            NodeList rowNodes = doc.getElementsByTagName("row");
            for (int i = 0; i < rowNodes.getLength(); i++) {
                Hashtable<String, String> row = new Hashtable<>();
                // Only element children are kept, and a repeated child name keeps the last value
                // because put overwrites.
                for (Node n = rowNodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        row.put(n.getNodeName(), n.getTextContent());
                    }
                }
                rows.add(row);
            }
            return rows;
        } catch (OlapException e) {
            throw e;
        } catch (Exception e) {
            throw new OlapException("XMLA " + requestType + " failed: " + e);
        }
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped twice; for example a<b
     * gives a&lt;b.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
