import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import EvdeRix.*;
import LandaNix.*;

/**
 * The library's example: java -cp target/classes examples/Example.java URL
 * URL is the XMLA server, e.g. the stand-in started with the sample cube file.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // SELECT Country, Revenue, SUM(Units) AS Sold FROM Sales GROUP BY Country LIMIT 10
        Properties settings = new Properties();
        settings.setProperty("URL", args[0]);
        settings.setProperty("Catalog", "Retail");
        ColumnRef country = new ColumnRef(null, "Country", null);
        FunctionCall sold = new FunctionCall("SUM", Arrays.asList(new ColumnRef(null, "Units", null)), "Sold");
        SelectStatement query = new SelectStatement(Arrays.asList(country, new ColumnRef(null, "Revenue", null), sold),
                new MemberPath(null, null, "Sales", null), null, Arrays.asList(country), null, null, 10);
        MdxQueryBuilder.validateStatement(query);
        MdxQueryBuilder builder = new MdxQueryBuilder(query, new Connection(settings), new ArrayList<>());
        builder.generate("Sales", false);
        System.out.println(builder.getMdx());

        // One base64 MIME part, stored decoded under its own file name.
        Path dir = Files.createTempDirectory("parts");
        MimePartWriter part = new MimePartWriter(dir.toString(), "Content-Type: application/edi-x12\r\n"
                + "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"order.x12\"",
                false, null, null, null, null, 0);
        part.write("SVNBKjAwKiAgICAgICAgICB+".getBytes());
        part.close();
        for (File f : dir.toFile().listFiles()) {
            System.out.println(f.getName() + ": " + Files.readString(f.toPath()));
        }

        // A call holding a first, visited as the template host would.
        ElementNode callNode = new ElementNode(null, "arc:call", null, "example:1");
        callNode.element = new CallElement(callNode);
        ElementNode firstNode = new ElementNode(callNode, "arc:first", null, "example:2");
        firstNode.element = new StructureElement(firstNode);
        callNode.element.accept(new NodeVisitor() {
            public void setLocation(String location) {}
            public void enter(Element e) { System.out.println("enter " + e.getClass().getSimpleName()); }
            public void exit(Element e) { System.out.println("exit " + e.getClass().getSimpleName()); }
            public void onError(Element e, VisitException x) { System.out.println("error " + x); }
        });
    }
}
