/*
 * Tests the translation of parsed SELECT statements into MDX. The queries run against a local XMLA
 * server that is loaded from a sample cube description before the class runs and stopped after it.
 * Helpers build unaliased columns, text literals, function calls, comparisons and SELECTs over the
 * Sales cube, and then call generate with that cube name. The tests check three things: the MDX
 * text, with its CRLF line ends and fixed indentation; the predicates left in
 * unsupportedPredicates for filtering after the query; and the messages of the OlapException
 * failures.
 */
package EvdeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import xmla.AnalysisServicesStub;

public class MdxQueryBuilderTest {
    private static AnalysisServicesStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server's port is not fixed here; connection() reads it back through getPort for each
        // URL.
        server = new AnalysisServicesStub(0, Path.of("stubs/xmla/sample-cube.txt"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Settings come as name/value pairs, applied after the URL and Catalog defaults, so a pair may
     * override a default. An odd count fails on the last name with an
     * ArrayIndexOutOfBoundsException.
     */
    private static Connection connection(String... settings) {
        Properties p = new Properties();
        p.setProperty("URL", "http://localhost:" + server.getPort() + "/");
        p.setProperty("Catalog", "Retail");
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        return new Connection(p);
    }

    private static ColumnRef col(String name) {
        return new ColumnRef(null, name, null);
    }

    private static Literal text(String value) {
        return new Literal(value, Types.VARCHAR);
    }

    private static FunctionCall fn(String name, String alias, Expression... args) {
        return new FunctionCall(name, Arrays.asList(args), alias);
    }

    private static Comparison cmp(Expression left, ComparisonType type, Expression right) {
        return new Comparison(left, type, right);
    }

    /**
     * Every query from this helper reads the Sales cube with no alias, so getDefaultCatalog gives
     * Sales.
     */
    private static SelectStatement select(List<SelectItem> items, Expression where, List<Expression> groupBy,
            Expression having, SortList<SortItem> orderBy, int limit) {
        return new SelectStatement(items, new MemberPath(null, null, "Sales", null), where, groupBy, having,
                orderBy, limit);
    }

    private static SelectStatement select(Expression where, SelectItem... items) {
        // An empty GROUP BY, no HAVING, no ORDER BY, and a limit of 0, which means no limit.
        return select(Arrays.asList(items), where, new ArrayList<>(), null, null, 0);
    }

    /**
     * The builder is returned so a test can read getMdx, isEmpty or unsupportedPredicates after
     * generation.
     */
    private static MdxQueryBuilder generate(Statement query, Connection c, ResultAxis... axes) throws OlapException {
        MdxQueryBuilder builder = new MdxQueryBuilder(query, c, Arrays.asList(axes));
        builder.generate("Sales", false);
        return builder;
    }

    private static void assertFails(String message, Statement query, Connection c) {
        try {
            generate(query, c);
            // The AssertionError from fail is not an OlapException, so a query that succeeds
            // escapes the catch and fails the test.
            fail("expected: " + message);
        } catch (OlapException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void generatesMeasuresRowsSlicerHavingOrderAndLimit() throws Exception {
        SortList<SortItem> order = new SortList<>();
        order.add(new SortItem(col("Country"), SortOrder.Desc));
        SelectStatement query = select(
                Arrays.asList(col("Country"), col("Year"), col("Revenue"), col("Units"),
                        fn("SUM", "Total", col("Revenue")), fn("COUNT", "Cities", col("City"))),
                cmp(col("Year"), ComparisonType.EQUAL, text("2024")),
                Arrays.asList(col("Country"), col("Year")),
                cmp(fn("SUM", "Total", col("Revenue")), ComparisonType.BIGGER, new Literal(1000, Types.INTEGER)),
                order, 10);
        // The YEAR axis holds the 2024 member. Together with Year = 2024 and GROUP BY Year, this
        // puts that one member on rows, crossjoined with every country.
        String mdx = generate(query, connection(),
                new ResultAxis("[Date].[Calendar].[Year]", Arrays.asList("[Date].[Calendar].[Year].&[2024]")))
                .getMdx();
        // Aliased aggregates become calculated measures in the WITH clause: SUM of Revenue becomes
        // Measures.[Total], and COUNT of City becomes Measures.[Cities].
        assertTrue(mdx, mdx.startsWith("WITH MEMBER Measures.[Total] AS ([Measures].[Revenue])"));
        assertTrue(mdx, mdx.contains("MEMBER Measures.[Cities] AS COUNT ("));
        // Plain measures come first in select order, then the calculated ones, all in one set on
        // axis 0.
        assertTrue(mdx, mdx.contains("[Measures].[Revenue],\r\n        [Measures].[Units],\r\n"
                + "        [Measures].[Total],\r\n        [Measures].[Cities]\r\n    } ON 0"));
        assertTrue(mdx, mdx.contains("CROSSJOIN(\r\n                    [Date].[Calendar].[Year].&[2024],\r\n"
                + "                    [Store].[Geography].[Country].ALLMEMBERS"));
        // ORDER BY Country DESC sorts on the caption of the Geography hierarchy's current member,
        // using BDESC.
        assertTrue(mdx, mdx.contains("[Store].[Geography].CurrentMember.MEMBER_CAPTION, BDESC"));
        // LIMIT 10 is expressed through the offset and limit placeholder names, which close the
        // row expression.
        assertTrue(mdx, mdx.contains(",@__CDATA_OFFSET,@__CDATA_LIMIT)"));
        // HAVING names the calculated member by its alias and keeps the operator and the literal.
        assertTrue(mdx, mdx.contains("HAVING [Measures].[Total] > 1000"));
        assertTrue(mdx, mdx.endsWith("FROM [Sales]\r\nCELL PROPERTIES VALUE"));
    }

    @Test
    public void queryWithoutMeasureOrRowIsEmpty() throws Exception {
        // Without select items there is neither a measure nor a row, so nothing is generated and
        // getMdx stays null.
        MdxQueryBuilder builder = generate(select(null), connection());
        assertTrue(builder.isEmpty());
        assertNull(builder.getMdx());
    }

    @Test
    public void detailCollectsPredicatesThatCannotBePushedDown() throws Exception {
        Expression not = new NotPredicate(cmp(col("Year"), ComparisonType.EQUAL, text("2024")));
        Expression like = cmp(col("Category"), ComparisonType.LIKE, text("B%"));
        Expression or = new LogicalPredicate(cmp(col("Country"), ComparisonType.EQUAL, text("France")),
                LogicalOperator.Or, cmp(col("Month"), ComparisonType.EQUAL, text("May")));
        Expression where = new LogicalPredicate(new LogicalPredicate(not, LogicalOperator.And, like),
                LogicalOperator.And, or);
        // buildDetail is called directly, without generate. The AND tree ((NOT AND LIKE) AND OR)
        // is split into its three conjuncts. Each conjunct cannot be pushed down, so each comes
        // back once, in written order.
        MdxQueryBuilder builder = new MdxQueryBuilder(select(where, col("Revenue")), connection(),
                new ArrayList<>());
        builder.buildDetail(new ArrayList<>());
        assertEquals(Arrays.asList(not, like, or), builder.unsupportedPredicates);
    }

    @Test
    public void onlyPlainSelectStatementsAreAccepted() throws Exception {
        SelectStatement inner = select(null, col("Revenue"));
        // The FROM of outer is the inner SELECT under alias t. The SliceStatement is a Statement
        // but not a SelectStatement.
        SelectStatement outer = new SelectStatement(Arrays.asList(col("Revenue")), new MemberPath(inner, "t"),
                null, new ArrayList<>(), null, null, 0);
        SliceStatement slice = new SliceStatement(Arrays.asList(col("Revenue")),
                new MemberPath(null, null, "Sales", null), null, new ArrayList<>());
        MdxQueryBuilder.validateStatement(inner);
        for (Statement s : Arrays.asList(outer, slice)) {
            try {
                MdxQueryBuilder.validateStatement(s);
                fail();
            } catch (OlapException e) {
                // The expected message is chosen by identity: the subquery message for outer, and
                // the SELECT-only message for slice.
                assertTrue(e.getMessage(), e.getMessage().endsWith(s == outer
                        ? "Subqueries are not supported." : "Only SELECT statements are currently supported."));
            }
        }
    }

    @Test
    public void crossjoinOverResponseRowLimitFails() {
        // City crossed with Month gives 576 rows, which exceeds the ResponseRowLimit of 100. The
        // message reports both numbers.
        assertFails("The total number of rows selected will be [576], which exceeds [100]",
                select(null, col("City"), col("Month"), col("Revenue")), connection("ResponseRowLimit", "100"));
    }

    @Test
    public void exposedMemberKeyBecomesCalculatedMemberOnRows() throws Exception {
        // With ExposeMemberKeys on, "Year Key" becomes a calculated measure over the Calendar
        // hierarchy's current member key, and the Year level itself goes on rows.
        String mdx = generate(select(null, col("Year Key"), col("Revenue")),
                connection("ExposeMemberKeys", "true")).getMdx();
        assertTrue(mdx, mdx.startsWith("WITH MEMBER Measures.[Year Key] AS [Date].[Calendar].CurrentMember.Member_Key"));
        assertTrue(mdx, mdx.contains("[Date].[Calendar].[Year].ALLMEMBERS"));
    }

    @Test
    public void unknownColumnOrCubeFails() {
        // An unmatched column fails with its name in the message, and so does an unmatched FROM
        // cube.
        assertFails("Unknown column: Colour", select(null, col("Colour")), connection());
        SelectStatement query = new SelectStatement(Arrays.asList(col("Revenue")),
                new MemberPath(null, null, "Stock", null), null, new ArrayList<>(), null, null, 0);
        assertFails("Unknown cube: Stock", query, connection());
    }

    /**
     * Result axes with one member each for year, month and country. where() passes all three of
     * them to generate.
     */
    private static final ResultAxis YEAR = new ResultAxis("[Date].[Calendar].[Year]",
            Arrays.asList("[Date].[Calendar].[Year].&[2024]"));
    private static final ResultAxis MONTH = new ResultAxis("[Date].[Calendar].[Month]",
            Arrays.asList("[Date].[Calendar].[Month].&[5]"));
    private static final ResultAxis COUNTRY = new ResultAxis("[Store].[Geography].[Country]",
            Arrays.asList("[Store].[Geography].[Country].&[FR]"));

    /**
     * SELECT Revenue over Sales, with "left op right" as its WHERE.
     */
    private static MdxQueryBuilder where(Expression left, LogicalOperator op, Expression right) throws Exception {
        return generate(select(new LogicalPredicate(left, op, right), col("Revenue")), connection(), YEAR, MONTH,
                COUNTRY);
    }

    @Test
    public void wherePredicatesMergePerHierarchy() throws Exception {
        Expression year = cmp(col("Year"), ComparisonType.EQUAL, text("2024"));
        Expression month = cmp(col("Month"), ComparisonType.EQUAL, text("May"));
        Expression country = cmp(col("Country"), ComparisonType.EQUAL, text("France"));
        // Year and Month share the Calendar hierarchy. Under AND, only the month member stays in
        // WHERE, and the year comparison is left in unsupportedPredicates for later filtering.
        MdxQueryBuilder and = where(year, LogicalOperator.And, month);
        assertTrue(and.getMdx(), and.getMdx().contains("WHERE\r\n    {\r\n        [Date].[Calendar].[Month].&[5]\r\n    }"));
        assertEquals(Collections.singletonList(year), and.unsupportedPredicates);
        // OR within one hierarchy lists both members in a single set, month first.
        String or = where(year, LogicalOperator.Or, month).getMdx();
        assertTrue(or, or.contains("[Date].[Calendar].[Month].&[5],\r\n        [Date].[Calendar].[Year].&[2024]"));
        // AND across two hierarchies crossjoins their sets in the slicer.
        String across = where(year, LogicalOperator.And, country).getMdx();
        assertTrue(across, across.contains("WHERE\r\n    CROSSJOIN("));
        assertTrue(across, across.contains("[Store].[Geography].[Country].&[FR]"));
        // a member filter that can never match empties the whole AND, whichever side it stands on
        Expression noAxis = cmp(col("Category"), ComparisonType.EQUAL, text("Bikes"));
        assertEquals("", where(noAxis, LogicalOperator.And, year).getMdx());
        // A Category filter empties the MDX even on its own, when no result axis is passed.
        String noMembers = generate(select(cmp(col("Category"), ComparisonType.EQUAL, text("Bikes")), col("Revenue")),
                connection()).getMdx();
        assertEquals("", noMembers);
    }

    @Test
    public void orThatCannotBePushedDownIsFilteredAfterwardsAsAWhole() throws Exception {
        Expression year = cmp(col("Year"), ComparisonType.EQUAL, text("2024"));
        Expression month = cmp(col("Month"), ComparisonType.EQUAL, text("May"));
        Expression country = cmp(col("Country"), ComparisonType.EQUAL, text("France"));
        Expression units = cmp(col("Units"), ComparisonType.BIGGER, new Literal(5, Types.INTEGER));
        // In each OR, at least one branch is a NOT, a nested AND, or a measure comparison. The
        // whole OR therefore lands in unsupportedPredicates as one entry, and neither WHERE nor
        // HAVING is written.
        List<Expression> ors = Arrays.asList(
                new LogicalPredicate(year, LogicalOperator.Or, new NotPredicate(month)),
                new LogicalPredicate(new LogicalPredicate(year, LogicalOperator.And, country), LogicalOperator.Or, month),
                new LogicalPredicate(new LogicalPredicate(year, LogicalOperator.And, month), LogicalOperator.Or, country),
                new LogicalPredicate(units, LogicalOperator.Or, new NotPredicate(country)));
        for (Expression or : ors) {
            MdxQueryBuilder builder = generate(select(or, col("Country"), col("Revenue")), connection(), YEAR, MONTH,
                    COUNTRY);
            assertEquals(Collections.singletonList(or), builder.unsupportedPredicates);
            assertTrue(builder.getMdx(), !builder.getMdx().contains("WHERE") && !builder.getMdx().contains("HAVING"));
        }
    }

    @Test
    public void orderByResolvesTableAliasesAndSkipsHierarchiesNotInTheQuery() throws Exception {
        SortList<SortItem> order = new SortList<>();
        // The first sort key is qualified by "s", which resolveTable matches against the alias of
        // the Sales FROM item.
        order.add(new SortItem(new ColumnRef(new MemberPath(null, null, "s", null), "Country", null), SortOrder.Asc));
        order.add(new SortItem(col("Year"), SortOrder.Desc));
        SelectStatement query = new SelectStatement(Arrays.asList(col("Country"), col("Revenue")),
                new MemberPath(null, null, "Sales", "s"), null, new ArrayList<>(), null, order, 0);
        String mdx = generate(query, connection()).getMdx();
        assertTrue(mdx, mdx.contains("[Store].[Geography].CurrentMember.MEMBER_CAPTION, BASC"));
        // Year is sorted on but neither selected nor grouped, so the MDX has no [Date] reference
        // at all.
        assertTrue(mdx, !mdx.contains("[Date]"));
    }

    @Test
    public void operatorsAreSwappedWhenTheColumnStandsRight() throws Exception {
        FunctionCall sum = fn("SUM", "Total", col("Revenue"));
        SelectStatement having = select(Arrays.asList(col("Country"), sum), null, new ArrayList<>(),
                cmp(new Literal(100, Types.INTEGER), ComparisonType.SMALLER_EQUAL, sum), null, 0);
        String mdx = generate(having, connection()).getMdx();
        assertTrue(mdx, mdx.contains("HAVING [Measures].[Total] >= 100"));
        // A WHERE comparison on the measure Units becomes HAVING, and 5 < Units becomes Units > 5.
        mdx = generate(select(cmp(new Literal(5, Types.INTEGER), ComparisonType.SMALLER, col("Units")),
                col("Country"), col("Revenue")), connection()).getMdx();
        assertTrue(mdx, mdx.contains("HAVING [Measures].[Units] > 5"));
    }

    @Test
    public void countFormsCountTheirColumnOrEveryLevel() throws Exception {
        String mdx = generate(select(null, col("Country"), fn("COUNT", "N", new WildcardColumn())), connection())
                .getMdx();
        // COUNT(*) counts over nested crossjoins of the AllMembers of the Month, Category and City
        // levels.
        assertTrue(mdx, mdx.contains("COUNT (\r\nCROSSJOIN([Date].[Calendar].[Month].AllMembers,"
                + "CROSSJOIN([Product].[Category].[Category].AllMembers,[Store].[Geography].[City].AllMembers))"));
        // COUNT(DISTINCT City) counts the City-level descendants of the current Geography member.
        mdx = generate(select(null, col("Country"), fn("COUNT", "N", fn("DISTINCT", null, col("City")))),
                connection()).getMdx();
        assertTrue(mdx, mdx.contains("DESCENDANTS( \r\n            {\r\n                "
                + "[Store].[Geography].CurrentMember\r\n            },\r\n            [Store].[Geography].[City],"));
        // COUNT over two columns is rejected, because it needs exactly one column name.
        assertFails("The count formula may only be executed for a specific column name.",
                select(null, fn("COUNT", "N", col("City"), col("Year"))), connection());
    }
}
