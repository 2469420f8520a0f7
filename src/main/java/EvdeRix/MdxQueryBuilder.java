/*
 * Translates one parsed SQL SELECT over cube tables into an MDX query string, with column metadata
 * loaded per cube through MetadataHelper. buildMdx runs the steps in a fixed order: it classifies
 * select items and GROUP BY columns into measures and row hierarchies, checks an estimated row
 * count against ResponseRowLimit, and resolves the WHERE tree into per-hierarchy member
 * restrictions plus HAVING text. It then builds the crossjoin and calculated-measure definitions
 * and writes WITH MEMBER, the column axis, the row axis, FROM and a WHERE slicer. The cubes and
 * dimensions caches, exposedKeys, unsupportedPredicates and the detail flag are shared by these
 * steps and reset per build. buildDetail reuses the early steps only to fill
 * unsupportedPredicates, and getMdx returns text only after generate has run.
 */
package EvdeRix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class MdxQueryBuilder {

    // Marker returned by resolveAxis when the filter can never match.
    private final AxisInfo invalidSet = new AxisInfo("INVALID");

    // Marker returned by resolveAxis when the filter was turned into a HAVING clause on a measure.
    private final AxisInfo measureSet = new AxisInfo("MEASURE");
    /**
     * The parsed statement. Most methods cast it to SelectStatement or SliceStatement, so another
     * Statement type fails at the first cast.
     */
    protected Statement query;

    /**
     * Supplies the ExposeMemberKeys and ResponseRowLimit properties and is handed to
     * MetadataHelper whenever a cube's metadata is loaded.
     */
    protected Connection connection;
    /**
     * Member lists by level name. buildMdx indexes them through axisIndices, and appendSet,
     * appendAxisSet and appendMeasure emit these members in place of a whole level.
     */
    protected List<ResultAxis> axes;

    /**
     * WHERE parts that resolveAxis could not turn into axis restrictions. Both buildMdx and
     * buildDetail clear the list before resolving, and deferPredicate rolls back entries added by
     * a subtree.
     */
    public List<Expression> unsupportedPredicates = new ArrayList<Expression>();

    /**
     * Cube metadata cache keyed by the lower-cased cube name. It is recreated at the start of
     * every build and filled lazily by the load helpers below.
     */
    protected Hashtable<String, CubeInfo> cubes;

    /**
     * Column metadata for each cached cube, under the same lower-cased key as cubes. findColumn on
     * these sets gives the PropertyBag that every translation step reads.
     */
    protected Hashtable<String, DimensionSet> dimensions;

    /**
     * Key-property measures collected by collectAxisLevel when ExposeMemberKeys is on.
     * collectMeasures resets the list, and buildMdx appends its entries to the calculated
     * measures.
     */
    private Vector<MeasureSpec> exposedKeys;

    /**
     * Generated text. It holds "" until a build assigns it, and it is set to null when there is
     * neither a measure nor a row hierarchy.
     */
    protected String mdxQuery = "";
    /**
     * Set true only on the path that finds nothing to select; buildMdx does not assign it
     * otherwise.
     */
    protected boolean empty;
    /**
     * False during buildMdx and true during buildDetail. In detail mode resolveAxis keeps a level
     * restriction even when no result axis lists members for that level.
     */
    protected boolean detail;

    /**
     * When true and HAVING text exists, the row set is wrapped in FILTER(set, condition) and no
     * trailing HAVING is written. This class only initializes it to false.
     */
    protected boolean filtered = false;

    /**
     * Only stores its arguments. No metadata is loaded and no text is built until generate or
     * buildDetail runs.
     */
    public MdxQueryBuilder(Statement query, Connection connection, List<ResultAxis> axes) {
        this.query = query;
        this.connection = connection;
        this.axes = axes;
    }

    /**
     * The detail flag reaches appendLimit as getTotalCount, where it forces the LIMIT token into
     * the SUBSET call.
     */
    public void generate(String catalog, boolean detail) throws OlapException {
        buildMdx(catalog, detail);
    }

    /**
     * Returns "" before a build, null after an empty build, and the full query text otherwise.
     */
    public String getMdx() {
        return this.mdxQuery;
    }

    public boolean isEmpty() {
        return this.empty;
    }

    /**
     * Static pre-check run before building. Anything other than a SELECT, or a SELECT whose FROM
     * is a subquery, is rejected with a SqlException error.
     */
    public static void validateStatement(Statement s) throws OlapException {
        if (!(s instanceof SelectStatement)) {
            throw OlapErrors.create("SqlException", "Only SELECT statements are currently supported.",
                    new Object[0]);
        }
        // getTable() returns the FROM clause. A non-null subquery on it is the only shape refused
        // here.
        if (((SelectStatement) s).getTable().getSubquery() != null) {
            throw OlapErrors.create("SqlException", "Subqueries are not supported.", new Object[0]);
        }
    }

    /**
     * Extension point that chooses how empty rows are removed. True wraps the rows in
     * NONEMPTY(set, {measures}), and false writes the NON EMPTY keyword instead; the argument is
     * ignored here.
     */
    protected boolean supportsNonEmpty(String noNEMode) {
        return true;
    }

    /**
     * Replaces the result axes before another build. It has no effect on the indices buildMdx
     * computes from axes at its own start.
     */
    protected void setAxes(List<ResultAxis> axes) {
        this.axes = axes;
    }

    /**
     * Each call rebuilds all state from scratch. Order matters: metadata caches must be filled
     * before resolveAxis, appendPredicate and collectOrderBy look columns up, and bset must exist
     * before appendMeasure uses it.
     */
    protected void buildMdx(String catalog, boolean detail) throws OlapException {
        // onRows collects hierarchy unique names for axis 1. selects collects measure member names
        // for axis 0, and calcMeasures holds aggregate definitions that become WITH MEMBER
        // entries.
        Vector<String> onRows = new Vector<>();
        Vector<String> selects = new Vector<>();
        Vector<MeasureSpec> calcMeasures = new Vector<>();
        this.cubes = new Hashtable<>();
        this.dimensions = new Hashtable<>();
        // axisLevels maps a hierarchy unique name to the levels registered for it. axisIndices
        // maps a level name to its position in axes.
        Hashtable<String, AxisInfo> axisLevels = new Hashtable<>();
        Hashtable<String, Integer> axisIndices = new Hashtable<>();
        // Maps the alias-style text of an aggregate, as formatFunction writes it with
        // withAlias=true, to "[Measures].[alias]". This lets HAVING and ORDER BY refer to the
        // calculated member instead of repeating the expression.
        Hashtable<String, String> calcMembers = new Hashtable<>();
        Vector<OrderSpec> orderBy = new Vector<>();
        // The SELECT's LIMIT. checkRowLimit uses it to choose an error, and appendLimit uses it to
        // decide whether a limit token is written.
        int responseRecordLimit = getMaxRows(this.query);
        for (int i = 0; i < this.axes.size(); i++) {
            // If two axes share a level name, the later index overwrites the earlier one.
            axisIndices.put(this.axes.get(i).levelName, Integer.valueOf(i));
        }
        // Must run first because it resets exposedKeys and fills the metadata caches. The GROUP BY
        // pass then adds its hierarchies to onRows and registers their levels.
        collectMeasures(axisLevels, onRows, selects, calcMeasures, calcMembers);
        collectSlicers(axisLevels, onRows);
        // ExposeMemberKeys defaults to false. When it is on, every key measure that
        // collectAxisLevel gathered is defined as a calculated measure.
        if (Util.parseBoolean(this.connection.getProperty("ExposeMemberKeys"), false)) {
            for (int i = 0; i < this.exposedKeys.size(); i++) {
                calcMeasures.add(this.exposedKeys.get(i));
            }
        }
        // Keyed by level name, so checkRowLimit and resolveAxis can find the members a result axis
        // already holds for a level.
        Hashtable<String, ResultAxis> memberToAxis = new Hashtable<>();
        this.unsupportedPredicates.clear();
        for (ResultAxis axis : this.axes) {
            memberToAxis.put(axis.levelName, axis);
        }
        // Runs before any WHERE restriction is registered. The estimate therefore covers only the
        // levels that select items and GROUP BY put on rows.
        checkRowLimit(axisLevels, memberToAxis, responseRecordLimit);
        // Sorting makes axis 0 and the crossjoin on axis 1 list their entries alphabetically,
        // whatever their order in the SELECT.
        Collections.sort(selects);
        Collections.sort(onRows);
        // Loads every plain table of the FROM clause, including joined ones not referenced by a
        // select item, so later lookups by cube name find their DimensionSet.
        ensureCubesLoaded();
        StringBuilder where = new StringBuilder();
        // In this mode an EQUAL or IN filter on a level without result-axis members yields
        // invalidSet instead of a restriction.
        this.detail = false;
        // where receives HAVING text for WHERE comparisons on measures. The return value lists the
        // hierarchy restrictions.
        List<AxisInfo> axisInfo = resolveAxis(this.query.getWhere(), axisLevels, memberToAxis, where);
        // Only the first entry is checked, because resolveAxis returns invalidSet as the sole
        // entry. The early return leaves mdxQuery and empty as they were.
        if (axisInfo.size() > 0 && axisInfo.get(0) == this.invalidSet) {
            return;
        }
        StringBuilder bset = new StringBuilder();
        List<AxisInfo> onRowAxis = new ArrayList<>();
        List<AxisInfo> filteredAxis = new ArrayList<>();
        List<AxisInfo> fullAxis = new ArrayList<>();
        // measureSet markers are dropped, since their effect is already in where. Row hierarchies
        // go to onRowAxis, the rest to filteredAxis (later the WHERE slicer), and fullAxis keeps
        // both.
        for (AxisInfo axis : axisInfo) {
            if (axis != this.measureSet) {

                if (axis.onRows) {
                    onRowAxis.add(axis);
                } else {
                    filteredAxis.add(axis);
                }
                fullAxis.add(axis);
            }
        }
        // bset is the set that aggregate calculated measures iterate. Without GROUP BY it crosses
        // every restricted hierarchy; with GROUP BY only the row ones, because filtered
        // hierarchies then go to the slicer.
        if (((SliceStatement) this.query).getGroupBy().size() <= 0) {

            appendCrossJoinList(bset, fullAxis, 0, axisIndices);
        } else {
            appendCrossJoinList(bset, onRowAxis, 0, axisIndices);
        }
        // SQL HAVING comparisons are appended to the same buffer after those from WHERE.
        // appendHaving joins each one after the first with AND.
        appendPredicate(((SelectStatement) this.query).getHaving(), where, calcMembers, axisLevels, onRows,
                selects, calcMeasures);
        // Each sort key is inserted at index 0, so the last SQL key is wrapped innermost and the
        // first SQL key ends up in the outermost ORDER, which dominates the result.
        collectOrderBy(orderBy, ((SelectStatement) this.query).getOrderBy(), calcMembers, axisLevels, onRows,
                selects, calcMeasures);
        StringBuilder query = new StringBuilder();
        List<String> calculatedMembers = new ArrayList<>();
        // A query with row hierarchies but no measure still needs a cell value. A constant
        // calculated measure equal to 1 is defined and selected; with no rows either, nothing is
        // generated.
        if (selects.size() == 0 && calcMeasures.size() == 0) {

            if (onRows.size() > 0) {
                calculatedMembers.add("[Measures].[Microsoft.Mashup.Engine.One] AS 1");
                selects.add("[Measures].[Microsoft.Mashup.Engine.One]");
            } else {
                this.mdxQuery = null;
                this.empty = true;
                return;
            }
        }
        // One builder is reused for every calculated measure. Each becomes a MEMBER definition,
        // and its [Measures] name is added to selects so it appears on axis 0.
        StringBuilder currentMemberProjection = new StringBuilder();
        for (MeasureSpec m : calcMeasures) {
            currentMemberProjection.setLength(0);

            // appendMeasure clears the builder itself, so the setLength(0) above it is repeated
            // there.
            appendMeasure(currentMemberProjection, m, axisInfo, axisIndices, bset);
            calculatedMembers.add(currentMemberProjection.toString());
            selects.add("[Measures].[" + m.name + "]");
        }
        // WITH is written once, before the first definition, and every definition is followed by a
        // blank line.
        for (int i = 0; i < calculatedMembers.size(); i++) {
            if (i == 0) {
                query.append("WITH ");
            }
            query.append("MEMBER ").append(calculatedMembers.get(i)).append("\r\n\r\n");
        }
        // With rows, or with no HAVING text, axis 0 is written plainly. Otherwise the HAVING text
        // is placed between the column set and ON 0 so it filters the columns.
        if (selects.size() > 0) {
            appendSelect(selects, query);
            if (onRows.size() > 0 || where.length() == 0) {
                query.append(" ON 0");
            } else if (where.length() > 0) {
                query.append("\r\n");
                query.append(where);
                query.append("\r\n");
                indent(query, 1);
                query.append("ON 0");
            }
        }
        // Declared but not used in the steps that follow.
        String rowPredicate = null;
        // Builds axis 1 from the outside in: optional NON EMPTY, optional FILTER(, SUBSET(, one
        // ORDER( per sort key, optional NONEMPTY(, then the crossjoin. The closing parts below
        // follow the same nesting in reverse.
        if (onRows.size() > 0) {
            int indentation = 0;

            query.append(",\r\n");
            // NON EMPTY is written only when the NONEMPTY function is not available.
            if (!supportsNonEmpty("NONEMPTY")) {
                indent(query, 1 + indentation);
                query.append("NON EMPTY\r\n");
            }
            // indentation only shapes the whitespace of the text. Each opened wrapper raises it,
            // and each closing step lowers it again.
            if (this.filtered && where.length() > 0) {
                indent(query, 1 + indentation);
                query.append("FILTER(\r\n");
                indentation++;
            }
            indent(query, 1 + indentation);
            // The SUBSET opened here is closed by appendLimit, which writes the offset and
            // optional limit tokens.
            query.append("SUBSET(\r\n");
            indentation++;
            for (int i = 0; i < orderBy.size(); i++) {
                indent(query, 1 + indentation);
                query.append("ORDER(\r\n");
                indentation++;
            }
            // The indentation is raised even when supportsNonEmpty is false and no NONEMPTY( is
            // written.
            if (selects.size() > 0) {
                indent(query, 1 + indentation);
                if (supportsNonEmpty("NONEMPTY")) {
                    query.append("NONEMPTY(\r\n");
                }
                indentation++;
            }
            // onRows can hold the same hierarchy twice, because collectAxisLevel may add a name
            // already present. Duplicates are removed before building the crossjoin, and the
            // earlier sort keeps the order alphabetical.
            String[] dims = Util.toStringArray(Util.distinct(onRows));
            appendCrossJoinArray(query, dims, indentation, axisLevels, axisIndices);
            // The second NONEMPTY argument lists every selected measure, so only rows where at
            // least one of them has a value survive.
            if (selects.size() > 0 && supportsNonEmpty("NONEMPTY")) {
                query.append(",\r\n");

                indent(query, 1 + indentation);
                query.append("{\r\n");
                for (int i = 0; i < selects.size(); i++) {
                    indent(query, 2 + indentation);
                    query.append(selects.get(i))
                            .append(((i + 1 < selects.size()) ? ",\r\n" : "\r\n"));
                }
                indent(query, 1 + indentation);
                query.append("}\r\n");
                indent(query, indentation);
                query.append(")");
            }
            // Closes the ORDER wrappers from the innermost outward. Each one gets either a ready
            // expression (a measure or calculated member) or the caption of the row member at the
            // sort column's level.
            for (int i = 0; i < orderBy.size(); i++) {
                OrderSpec spec = orderBy.get(i);
                query.append(",\r\n");
                indent(query, indentation);
                if (spec.expression != null) {

                    query.append(spec.expression);
                } else {
                    // .Parent climbs from the row level to the sort column's level. For example,
                    // with rows at level 3 and a sort column at level 1, two .Parent steps give
                    // the level-1 ancestor's caption.
                    query.append(spec.axis.hierarchy).append(".CurrentMember");
                    int curIndex = spec.axis.level.number;
                    if (spec.axis.altLevel != null) {
                        curIndex = spec.axis.altLevel.number;
                    }
                    // altLevel, when present, is the deeper of the two registered levels and is
                    // the one the rows show. With levelNumber equal to or above the row level, no
                    // .Parent is added.
                    for (int level = spec.levelNumber; level < curIndex; level++) {
                        query.append(".Parent");
                    }
                    query.append(".MEMBER_CAPTION");
                }
                // BASC and BDESC sort across the whole set and ignore the hierarchy nesting.
                query.append(", ").append(spec.direction).append("\r\n");
                indentation--;
                indent(query, indentation);
                query.append(")");
            }
            query.append("\r\n");

            // The SUBSET call ends here. When the statement has no limit and the build is not in
            // detail mode, appendLimit also adds a line break.
            indent(query, 1);
            appendLimit(query, this.query, responseRecordLimit, detail);
            // Closes FILTER with the collected condition text as its second argument.
            if (this.filtered && where.length() > 0) {
                query.append(",\r\n");
                indent(query, indentation - 1);
                query.append(where);
                query.append(")");
                indentation--;
            }
            query.append("\r\n");
            // Without FILTER, the HAVING text follows the row set and applies to axis 1.
            if (where.length() > 0 && !this.filtered) {
                query.append("\r\n");
                query.append(where);
            }
            indent(query, indentation);
            query.append("PROPERTIES MEMBER_CAPTION ON 1\r\n");
        } else {
            query.append("\r\n");
        }
        // The cube name comes from the catalog argument, not from the statement's FROM clause.
        query.append("FROM [").append(catalog).append("]");
        // Non-row restrictions become a slicer only when some exist and no calculated measure
        // already covers them. Without GROUP BY they are part of bset, which aggregate measures
        // iterate.
        if (this.query.getWhere() != null && filteredAxis.size() > 0
                && (calcMeasures.size() == 0 || ((SliceStatement) this.query).getGroupBy().size() > 0)) {

            StringBuilder dbSlicers = new StringBuilder();
            appendCrossJoinList(dbSlicers, filteredAxis, 0, axisIndices);
            if (dbSlicers.length() > 0) {
                query.append("\r\n");
                query.append("WHERE\r\n");
                query.append(dbSlicers);
            }
        }
        // query is never empty at this point, so the clause is always added. It limits the
        // returned cell properties to VALUE.
        query.append((query.length() > 0) ? "\r\nCELL PROPERTIES VALUE" : "");
        // Gives an extending class the finished text before it is stored. The base implementation
        // does nothing.
        finish(query);
        this.mdxQuery = query.toString();
    }

    /**
     * Hook that is empty here. Anything it appends ends up in mdxQuery.
     */
    protected void finish(StringBuilder query) throws OlapException {}

    /**
     * Returns the SELECT's LIMIT. Callers treat 0 or a negative value as no limit.
     */
    protected int getMaxRows(Statement query) {
        return ((SelectStatement) query).getLimit();
    }

    /**
     * Writes @-prefixed tokens rather than numbers: maxRows only decides whether a limit token
     * follows the offset token. In every branch the call's closing parenthesis is written.
     */
    protected void appendLimit(StringBuilder query, Statement statement, int maxRows,
            boolean getTotalCount) {
        // Detail mode always writes the limit token, whatever maxRows is.
        if (getTotalCount || maxRows > 0) {
            query.append(",@").append("__CDATA_OFFSET").append(",@").append("__CDATA_LIMIT")
                    .append(")");
        } else {
            query.append(",@").append("__CDATA_OFFSET").append(")").append("\r\n");
        }
    }

    // Estimates the crossjoin size from the level cardinalities on rows and rejects queries above ResponseRowLimit.
    private void checkRowLimit(Hashtable<String, AxisInfo> axisLevels,
            Hashtable<String, ResultAxis> memberToAxis, int responseRecordLimit)
            throws OlapException {
        // Defaults to 1000000. A value of 0 or less turns the check off.
        long responseRowLimit =
                Util.parseInt(this.connection.getProperty("ResponseRowLimit"), 1000000);
        if (responseRowLimit > 0L) {
            // Keeps, for each owning dimension, the largest cardinality among its row levels. Two
            // levels of one dimension do not multiply the row count.
            Hashtable<String, Integer> rowsPerDimension = new Hashtable<>();
            double estimatedRowCount = 1.0D;
            // Only levels placed on rows count. Filtered hierarchies registered later by
            // resolveAxis are not yet in axisLevels.
            for (Enumeration<String> e = axisLevels.keys(); e.hasMoreElements();) {
                String aName = e.nextElement();
                AxisInfo info = axisLevels.get(aName);
                if (!info.onRows) {
                    continue;
                }
                int levelCardinality = 1;
                String levelName = "";
                // altLevel is preferred because registerLevel keeps the deeper level there, and a
                // deeper level has more members.
                if (info.altLevel != null) {
                    levelName = info.altLevel.name;
                    levelCardinality = info.altLevel.cardinality;
                } else if (info.level != null) {
                    levelName = info.level.name;
                    levelCardinality = info.level.cardinality;
                }
                // A result axis listing members for the level overrides the metadata. For example,
                // a level with cardinality 5000 but three listed members counts as 3.
                if (memberToAxis.containsKey(levelName)) {
                    levelCardinality = memberToAxis.get(levelName).members.size();
                }
                // A cardinality of 0 or less leaves the dimension out of the product instead of
                // zeroing it.
                if (levelCardinality > 0) {
                    int currentCardinality = 0;
                    if (rowsPerDimension.containsKey(info.owner)) {
                        currentCardinality = rowsPerDimension.get(info.owner).intValue();
                    }
                    if (levelCardinality > currentCardinality) {
                        rowsPerDimension.put(info.owner, Integer.valueOf(levelCardinality));
                    }
                }
            }
            // The estimate is the product over dimensions. With 10, 20 and 5001, it is 1,000,200,
            // which exceeds the default limit of 1,000,000.
            for (Enumeration<String> e = rowsPerDimension.keys(); e.hasMoreElements();) {
                String dim = e.nextElement();
                estimatedRowCount =
                        estimatedRowCount * rowsPerDimension.get(dim).intValue();
            }
            // The first error covers queries with no LIMIT or a LIMIT at least as large as the
            // estimate. The second applies only when 0 < LIMIT < estimate and the estimate is at
            // least 1,000,000.
            if (estimatedRowCount > responseRowLimit) {
                if (responseRecordLimit <= 0 || estimatedRowCount <= responseRecordLimit
                        || responseRecordLimit >= 0 && responseRecordLimit >= estimatedRowCount) {
                    String errorMessage =
                            "The total number of rows selected will be [" + Util.formatNumber(estimatedRowCount)
                                    + "], which exceeds [" + Util.formatNumber(responseRowLimit)
                                    + "], the value specified in the " + "ResponseRowLimit"
                                    + " connection property. Either set " + "ResponseRowLimit"
                                    + " to a higher value, or modify your query to select less data.";
                    throw ErrorFactory.toException(new ErrorInfo(ErrorSource.DATA_SOURCE, 393220, errorMessage));
                }
                // Reached only with 0 < LIMIT < estimate. For example, ResponseRowLimit 1000,
                // estimate 50,000 and LIMIT 100 passes, while estimate 2,000,000 and LIMIT 100
                // throws.
                if (responseRecordLimit < 0 || !(estimatedRowCount < 1000000.0D)
                        || !(responseRecordLimit < estimatedRowCount)) {
                    String errorMessage = "The total number of rows SSAS must calculate for the crossjoin is ["
                            + Util.formatNumber(estimatedRowCount) + "], which exceeds ["
                            + Util.formatNumber(responseRowLimit)
                            + "], the value specified in the " + "ResponseRowLimit"
                            + " connection property. Although LIMIT is set to ["
                            + Util.formatInteger(responseRecordLimit)
                            + "], it will be applied in SSAS after the crossjoin has taken place"
                            + " and  will still likely result in a very slow response time. Please set "
                            + "ResponseRowLimit" + " to a higher value, or modify  your query"
                            + " to select less data.";
                    throw ErrorFactory.toException(new ErrorInfo(ErrorSource.DATA_SOURCE, 393220,
                            errorMessage));
                }
            }
        }
    }

    /**
     * Writes "Measures.[name] AS ...". An aggregate becomes FUNCTION( set, value ) when there is a
     * bset and no GROUP BY, and COUNT always does; anything else is written as its plain
     * expression.
     */
    private void appendMeasure(StringBuilder output, MeasureSpec m, List<AxisInfo> axisInfo,
            Hashtable<String, Integer> axisIndices, StringBuilder bset) throws OlapException {
        output.setLength(0);
        output.append("Measures.[").append(m.name).append("] AS ");
        boolean isAggregate = isAggregateFunction(m.function);
        boolean isCount = Util.equalsIgnoreCase(m.function, "count");
        // Grouping reads as (bset not empty and no GROUP BY) or COUNT, all under isAggregate.
        if (isAggregate && (bset.length() != 0
                && ((SliceStatement) this.query).getGroupBy().size() <= 0 || isCount)) {
            output.append(m.function).append(" (\r\n");
            // COUNT without a column, for example COUNT(1), counts over a crossjoin of
            // hierarchies. GROUP BY hierarchies contribute their current member, and every other
            // non-measure hierarchy of the counted tables contributes its deepest level.
            if (isCount && m.axis == null) {
                SelectStatement select = (SelectStatement) this.query;
                ArrayList<MemberPath> cols = new ArrayList<>();
                HashMap<String, String> others = new HashMap<>();
                HashMap<String, String> hmaxLevelPerHierarchy = new HashMap<>();
                HashMap<String, Integer> hlevelNumber = new HashMap<>();
                HashMap<String, String> husedHierarchies = new HashMap<>();
                // The GROUP BY columns are recorded first, with no exclusion map. Their hierarchy
                // names go into others so the table pass below skips them.
                for (Expression e : select.getGroupBy()) {
                    ColumnRef col = (ColumnRef) e;
                    MemberPath p = col.getTable();
                    MemberPath cube;
                    if (col.getTable() == null) {
                        cube = select.getTable();
                    } else {
                        cube = select.resolveTable(p.getName());
                    }
                    PropertyBag prop = this.dimensions.get(cube.getName().toLowerCase())
                            .findColumn(col.getName());
                    String hierarchyName = prop.getProperty("other:hierarchyuniquename");
                    others.put(hierarchyName, hierarchyName);
                    collectLevel(prop, hmaxLevelPerHierarchy, hlevelNumber, husedHierarchies, null);
                }
                // A counted item that names a table restricts the count to that table. Otherwise
                // every plain table of FROM is counted.
                if (m.table == null) {
                    cols = listMembers();
                } else {
                    cols.add(m.table);
                }
                MemberPath cube;
                // Loads metadata lazily for tables that the earlier passes did not cache.
                for (MemberPath p : cols) {
                    cube = select.resolveTable(p.getName());
                    String catName = cube.getName().toLowerCase();
                    // The cache key is the lower-cased cube name, the same key the other loaders
                    // use.
                    if (!this.cubes.containsKey(catName)) {
                        CubeInfo ci = MetadataHelper.loadCube(this.connection, cube.getCatalog(),
                                cube.getSchema(), cube.getName(), true, false);
                        this.cubes.put(catName, ci);
                        this.dimensions.put(catName,
                                MetadataHelper.loadColumns(this.connection, ci.getCatalog(), ci.getSchema(),
                                        ci.getName()));
                    }
                    DimensionSet ds = this.dimensions.get(catName);
                    for (int i = 0; i < ds.getColumnCount(); i++) {
                        collectLevel(ds.getColumn(i), hmaxLevelPerHierarchy, hlevelNumber,
                                husedHierarchies, others);
                    }
                }
                // Maps each hierarchy to the members of the result axis whose level it owns. An
                // axis whose level was not collected lands under a null key.
                HashMap<String, List<String>> ax = new HashMap<>();
                for (ResultAxis aa : this.axes) {
                    ax.put(husedHierarchies.get(aa.levelName), aa.members);
                }
                // With no hierarchy left to count over, the argument is an empty set.
                if (hmaxLevelPerHierarchy.size() == 0) {
                    output.append("{}");
                } else {
                    // Builds a right-nested crossjoin. For hierarchies a, b and c the text is
                    // CROSSJOIN(a,CROSSJOIN(b,c)), one bracket opened per hierarchy except the
                    // last and all closed at the end.
                    String[] hierarchies = Util.keyArray(hmaxLevelPerHierarchy, true);
                    int brackets = 0;
                    for (int y = 0; y < hierarchies.length; y++) {
                        String h = hierarchies[y];
                        boolean opensCrossJoin = (y < hierarchies.length - 1);
                        boolean isSelect = others.containsKey(h);
                        if (y > 0) {
                            output.append(",");
                        }
                        if (opensCrossJoin) {
                            brackets++;
                            output.append("CROSSJOIN(");
                        }
                        String hd = hmaxLevelPerHierarchy.get(h);
                        // Listed members expand to their descendants at the deepest collected
                        // level, keeping only that level (SELF).
                        if (ax.containsKey(h)) {
                            output.append("DESCENDANTS(").append("{");
                            List<String> values = ax.get(h);
                            for (int k = 0; k < values.size(); k++) {
                                if (k > 0) {
                                    output.append(",");
                                }
                                output.append(values.get(k));
                            }
                            output.append("},").append(hd).append(", SELF)");
                        } else if (isSelect) {

                            output.append(h).append(".CurrentMember");
                        } else {
                            output.append(hd).append(".AllMembers");
                        }
                    }
                    for (; brackets > 0; brackets--) {
                        output.append(")");
                    }
                }
            } else if (isCount && m.axis.hierarchy == null) {
                output.append("{}");
            } else if (isCount) {
                LevelSpec l1 = m.axis.levels.get(0);
                LevelSpec l2 = null;
                for (AxisInfo aa : axisInfo) {
                    if (aa.hierarchy.equals(m.axis.hierarchy) && aa.levels.size() > 0) {
                        l2 = l1;
                        l1 = aa.levels.get(0);
                        if (l1.number > l2.number) {
                            LevelSpec tmp = l1;
                            l1 = l2;
                            l2 = tmp;
                        }
                        break;
                    }
                }
                // Without a matching restriction l2 stays null, so the set is
                // DESCENDANTS({hierarchy.CurrentMember}, l1, SELF).
                appendAddCalculatedMembers(output, 1, m.axis, l1, l2, axisIndices, true);
            } else {
                // For example, SUM becomes SUM (bset, (value)), since the stored expression was
                // formatted without the function name.
                output.append(bset).append(",\r\n").append("    ").append(m.expression);
            }
            output.append("\r\n)");
        } else {
            // Non-aggregate functions, and aggregates under GROUP BY other than COUNT, are
            // evaluated per cell as written.
            output.append(m.expression).append("\r\n");
        }
    }

    /**
     * Records a column's level under its hierarchy and keeps the deepest level per hierarchy. For
     * example, Year at number 1 followed by Month at number 2 leaves Month.
     */
    private void collectLevel(PropertyBag prop, HashMap<String, String> hmaxLevelPerHierarchy,
            HashMap<String, Integer> hlevelNumber, HashMap<String, String> husedHierarchies,
            HashMap<String, String> others) throws OlapException {
        // Measures and CDATA_REFERENCE levels are not hierarchy levels and are skipped. With an
        // exclusion map given, hierarchies already listed there are skipped too.
        if (Util.equalsIgnoreCase(prop.getProperty("OLAPType"), "Measure")) {
            return;
        }
        String maxLevelName = prop.getProperty("other:leveluniquename");
        if (maxLevelName.equals("CDATA_REFERENCE")) {
            return;
        }
        String h = prop.getProperty("other:hierarchyuniquename");
        if (others != null && others.containsKey(h)) {
            return;
        }
        int number = Util.parseInt(prop.getProperty("other:levelnumber"), 0);
        hlevelNumber.put(maxLevelName, Integer.valueOf(number));
        husedHierarchies.put(maxLevelName, h);
        // A strictly higher level number replaces the stored level. On a tie the first one seen
        // stays.
        if (!hmaxLevelPerHierarchy.containsKey(h)
                || hlevelNumber.get(hmaxLevelPerHierarchy.get(h)).intValue() < number) {
            hmaxLevelPerHierarchy.put(h, maxLevelName);
        }
    }

    /**
     * Registers GROUP BY columns as row levels. The caller passes its onRows here under the name
     * selects, and measure names land in a throwaway vector that never reaches axis 0.
     */
    private void collectSlicers(Hashtable<String, AxisInfo> axisLevels,
            Vector<String> selects)
            throws OlapException {
        for (int i = 0; i < ((SliceStatement) this.query).getGroupBy().size(); i++) {
            Expression e = ((SliceStatement) this.query).getGroupBy().get(i);
            // Only plain column references are handled. Other GROUP BY expressions are ignored
            // here.
            if (e instanceof ColumnRef) {
                collectAxisLevel((ColumnRef) e, false, null, axisLevels, selects,
                        new Vector<>());
            }
        }
    }

    /**
     * Handles each SELECT item in order. Plain columns become row hierarchies or selected
     * measures, and function calls become calculated measures after their columns are examined.
     */
    private void collectMeasures(Hashtable<String, AxisInfo> axisLevels,
            Vector<String> onRows,
            Vector<String> selects,
            Vector<MeasureSpec> calcMeasures,
            Hashtable<String, String> calcMembers)
            throws OlapException {
        // Reset here because collectAxisLevel appends to it during this pass.
        this.exposedKeys = new Vector<>();
        for (int i = 0; i < this.query.getSelectItems().size(); i++) {
            SelectItem item = this.query.getSelectItems().get(i);
            // Items from this named table are not translated.
            if (Util.equalsIgnoreCase(item.getTableName(), "SAPVARIABLES")) {

                continue;
            }
            boolean isCalculated = false;
            boolean isAggregate = false;
            boolean isCount = false;
            FunctionCall func = null;
            // Every function call is calculated. COUNT is unwrapped to its single column, so the
            // checks below see that column and not the call.
            if (item instanceof FunctionCall) {
                func = (FunctionCall) item;
                isCalculated = true;
                isAggregate = isAggregate(func);
                // getSingleColumn returns null for COUNT with several arguments or an unsupported
                // argument. Such a call is rejected.
                if (isAggregate && Util.equalsIgnoreCase("COUNT", func.getName())) {
                    isCount = true;
                    item = getSingleColumn(func);
                    if (item == null) {
                        throw ErrorFactory.toException(new ErrorInfo(ErrorSource.DATA_SOURCE, 393220,
                                "The count formula may only be executed for a specific column name."));
                    }
                }
            }
            // A wildcard is only allowed as a COUNT argument, where it counts rows. In that case
            // only its table's metadata is loaded.
            if (item instanceof WildcardColumn) {
                if (!isCount) {
                    throw ErrorFactory.toException(new ErrorInfo(ErrorSource.DATA_SOURCE, 393220,
                            "Aggregating on the wildcard column is not supported. Please specify an individual column name."));
                }
                loadCubeMetadata(item);
            } else if (item instanceof ColumnRef) {
                collectAxisLevel((ColumnRef) item, isAggregate, func, axisLevels, onRows,
                        selects);
            } else {
                loadCubeMetadata(item);
            }
            // Runs after the column pass so the column's metadata is already cached for the lookup
            // inside addCalculatedMeasure.
            if (isCalculated) {
                addCalculatedMeasure(func, item, axisLevels, onRows, selects, calcMeasures,
                        calcMembers);
            }
        }
    }

    /**
     * Creates the MeasureSpec for one function call and maps its alias-style text to the
     * calculated member name. It returns false, and adds nothing, when the counted column sits on
     * a CDATA_REFERENCE level.
     */
    private boolean addCalculatedMeasure(FunctionCall fn, SelectItem item,
            Hashtable<String, AxisInfo> axisLevels,
            Vector<String> onRows, Vector<String> selects,
            Vector<MeasureSpec> calcMeasures,
            Hashtable<String, String> calcMembers)
            throws OlapException {
        MemberPath path = item.getTable();
        PropertyBag prop = null;
        // Metadata is looked up only for a named column. A wildcard has no column to look up.
        if (item instanceof ColumnRef) {
            if (path == null) {
                path = this.query.getTable();
            }
            MemberPath cube = this.query.resolveTable(path.getName());
            if (!(item instanceof WildcardColumn)) {
                prop = this.dimensions.get(cube.getName().toLowerCase())
                        .findColumn(item.getName().toLowerCase());
            }
        }
        // Formatted without the name prefix, for example "(x)". appendMeasure adds the function
        // name in front when the measure is aggregated.
        String measureFunction =
                formatFunction(fn, false, axisLevels, onRows, selects, calcMeasures, calcMembers);
        // The function name is upper-cased. appendMeasure compares it case-insensitively when
        // deciding how to wrap it.
        MeasureSpec spec = new MeasureSpec(fn.getName().toUpperCase(), measureFunction, fn.getAlias());
        if (item instanceof WildcardColumn) {
            spec.table = item.getTable();
        }
        // The column's level becomes the measure's axis. appendMeasure's COUNT branch uses it to
        // count distinct members of that level.
        if (prop != null) {
            spec.axis = new AxisInfo();
            spec.axis.hierarchy = prop.getProperty("other:hierarchyuniquename");
            spec.axis.owner = prop.getDimensionName();
            LevelSpec ls = new LevelSpec();
            ls.number = Util.parseInt(prop.getProperty("other:levelnumber"), 0);
            ls.cardinality = Util.parseInt(prop.getProperty("other:levelcardinality"), 0);
            ls.name = prop.getProperty("other:leveluniquename");
            // This return happens after formatFunction ran, so any nested COUNT it handled has
            // already added its own measure.
            if ("CDATA_REFERENCE".equals(ls.name)) {
                return false;
            }
            spec.axis.levels.add(ls);
        }
        calcMeasures.add(spec);
        // For a column whose level unique name is [Measures].[Sales], the key is
        // "SUM([Measures].[Sales])", which maps to "[Measures].[alias]".
        calcMembers.put(formatFunction(fn, true, axisLevels, onRows, selects, calcMeasures,
                calcMembers), "[Measures].[" +
                fn.getAlias() + "]");
        return true;
    }

    /**
     * Makes sure the cube of every column in an expression is cached. It recurses through function
     * arguments, and literals and other nodes need nothing.
     */
    private void loadCubeMetadata(Expression e)
            throws OlapException {
        if (e instanceof FunctionCall) {
            for (Expression a : ((FunctionCall) e).getArguments()) {

                loadCubeMetadata(a);
            }
        } else if (e instanceof ColumnRef) {
            // An unqualified column belongs to the FROM table. The qualifier is resolved by alias,
            // so aliases in FROM map to their cube.
            MemberPath cube, path = ((ColumnRef) e).getTable();
            if (path == null) {
                path = this.query.getTable();
            }
            cube = this.query.resolveTable(path.getAlias());
            if (!this.cubes.containsKey(cube.getName().toLowerCase())) {
                CubeInfo ci = MetadataHelper.loadCube(this.connection, cube.getCatalog(),
                        cube.getSchema(), cube.getName(), true, false);
                DimensionSet ds = MetadataHelper.loadColumns(this.connection, cube.getCatalog(),
                        cube.getSchema(), cube.getName());
                this.cubes.put(cube.getName().toLowerCase(), ci);
                this.dimensions.put(cube.getName().toLowerCase(), ds);
            }
        }
    }

    /**
     * Resolves a column's cube and metadata, then decides its role. A measure is selected or
     * exposed by key, and a dimension column puts its hierarchy on rows and registers its level.
     */
    private void collectAxisLevel(ColumnRef col, boolean isAggregate,
            FunctionCall aggregateFunc,
            Hashtable<String, AxisInfo> axisLevels,
            Vector<String> onRows, Vector<String> selects)
            throws OlapException {
        DimensionSet ds = null;
        CubeInfo ci = null;
        MemberPath path = col.getTable();
        MemberPath cube = null;
        PropertyBag prop = null;
        if (path == null) {
            path = this.query.getTable();
        }
        cube = this.query.resolveTable(path.getAlias());
        // Uses the cache when present. Otherwise both the cube and its columns are loaded and
        // stored under the lower-cased name.
        if (this.cubes.containsKey(cube.getName().toLowerCase())) {
            ci = this.cubes.get(cube.getName().toLowerCase());
            ds = this.dimensions.get(cube.getName().toLowerCase());
        } else {
            MemberPath table = this.query.resolveTable(cube.getName());
            ci = MetadataHelper.loadCube(this.connection, table.getCatalog(), table.getSchema(),
                    table.getName(), true, false);
            ds = MetadataHelper.loadColumns(this.connection, ci.getCatalog(), ci.getSchema(), ci.getName());
            this.cubes.put(table.getName().toLowerCase(), ci);
            this.dimensions.put(table.getName().toLowerCase(), ds);
        }
        // No null check follows, so the column must exist in the cube's metadata.
        prop = ds.findColumn(col.getName());
        // Columns on the CDATA_REFERENCE level are left out of every axis.
        if ("CDATA_REFERENCE".equals(prop.getProperty("other:leveluniquename"))) {
            return;
        }
        // A measure is placed only when it is not inside an aggregate and a selects vector was
        // given. appendExpression passes null here, so measures referenced inside expressions are
        // never selected.
        if (Util.equalsIgnoreCase(prop.getProperty("OLAPType"), "Measure")) {
            // With ExposeMemberKeys on and a key property present, the measure is defined through
            // that key and its hierarchy goes on rows. Otherwise it is selected by name on axis 0.
            if (aggregateFunc == null && selects != null) {
                if (Util.parseBoolean(this.connection.getProperty("ExposeMemberKeys"), false) &&
                        prop.getProperty("other:keyproperty") != null) {
                    this.exposedKeys.add(new MeasureSpec(prop.getName(),
                            prop.getProperty("other:keyproperty"), col.getAlias()));
                    registerLevel(prop, axisLevels, true,
                            prop.getProperty("other:hierarchyuniquename"), false);
                    if (!onRows.contains(prop.getProperty("other:hierarchyuniquename"))) {
                        onRows.add(prop.getProperty("other:hierarchyuniquename"));
                    }
                } else {
                    selects.add("[Measures].[" + prop.getName() + "]");
                }
            }
        } else {
            // A hierarchy not yet in axisLevels is added even if onRows already holds it. buildMdx
            // removes such duplicates before building the crossjoin.
            String hname = prop.getProperty("other:hierarchyuniquename");
            if (!axisLevels.containsKey(hname) && !isAggregate) {
                onRows.add(hname);
            } else if (!isAggregate && !onRows.contains(hname)) {
                onRows.add(hname);
            }
            // Aggregated columns register no level, so they neither widen the rows nor enter the
            // row-limit estimate.
            if (!isAggregate) {
                registerLevel(prop, axisLevels, true,
                        prop.getProperty("other:hierarchyuniquename"), false);
            }
        }
    }

    // Walks the FROM clause and returns every table that is not itself a join.
    protected ArrayList<MemberPath> listMembers() {
        // Depth-first walk over the join tree with an explicit stack. Join nodes themselves are
        // not listed, and because of the LIFO order, joined tables come out before earlier ones.
        ArrayList<MemberPath> list = new ArrayList<>();
        Stack<MemberPath> stack = new Stack<>();
        stack.push(this.query.getTable());
        // An empty FROM clause is not expected, because the first pushed node is dereferenced
        // right away.
        while (stack.size() > 0) {
            MemberPath mp = stack.pop();
            if (!mp.isJoin()) {
                list.add(mp);
            }
            // A node can have a join attached and also be a join. Both of its branches are pushed
            // so every leaf table is reached.
            if (mp.hasJoin()) {
                stack.push(mp.getJoin().getTable());
            }
            if (mp.isJoin()) {
                stack.push(mp.getJoinedTable());
            }
        }
        return list;
    }

    /**
     * Loads metadata for every FROM table not yet cached. This covers joined tables that no select
     * item mentioned, before resolveAxis and the COUNT translation look them up.
     */
    private void ensureCubesLoaded()
            throws OlapException {
        for (MemberPath p : listMembers()) {
            if (!this.cubes.containsKey(p.getName().toLowerCase())) {
                MemberPath path = this.query.resolveTable(p.getName());
                CubeInfo ci = MetadataHelper.loadCube(this.connection, path.getCatalog(), path.getSchema(),
                        path.getName(), true, false);
                DimensionSet ds = MetadataHelper.loadColumns(this.connection, path.getCatalog(),
                        path.getSchema(), path.getName());
                this.cubes.put(path.getName().toLowerCase(), ci);
                this.dimensions.put(path.getName().toLowerCase(), ds);
            }
        }
    }

    /**
     * Writes the members a result axis holds for a level, or the whole level as refName.ALLMEMBERS
     * when no axis covers it.
     */
    private void appendSet(String refName, Hashtable<String, Integer> axisIndices,
            int indentation,
            StringBuilder bset, boolean all) {
        // Only level names present in axisIndices can be expanded into members.
        if (axisIndices.containsKey(refName)) {
            List<String> values = this.axes.get((axisIndices.get(refName)).intValue()).members;
            // With all set and more than one member, the list is wrapped in braces. For example,
            // [A] and [B] become "{ [A], [B] }". Otherwise the caller supplies any braces, and a
            // single member is written bare.
            if (all && values.size() > 1) {
                indent(bset, indentation++);
                bset.append("{\r\n");
            }
            for (int i = 0; i < values.size(); i++) {
                indent(bset, indentation);
                bset.append(values.get(i))
                        .append((((i + 1) < values.size()) ? ",\r\n" : ""));
            }
            if (all && values.size() > 1) {
                bset.append("\r\n");
                indent(bset, --indentation);
                bset.append("}");
            }
        } else {
            indent(bset, indentation);
            bset.append(refName).append(".ALLMEMBERS");
        }
    }

    /**
     * Creates or updates the AxisInfo for a hierarchy. The first registration fixes onRows and
     * owner, and later calls only adjust the levels.
     */
    protected void registerLevel(PropertyBag prop, Hashtable<String, AxisInfo> axisLevels,
            boolean onRows,
            String dimension, boolean isMeasure)
            throws OlapException {
        AxisInfo info = null;
        // Later registrations with a different onRows value do not change the stored one. A
        // hierarchy first seen on rows stays on rows.
        if (axisLevels.containsKey(dimension)) {
            info = axisLevels.get(dimension);
        } else {
            info = new AxisInfo();
            info.hierarchy = dimension;
            info.onRows = onRows;
            info.owner = prop.getDimensionName();
            axisLevels.put(dimension, info);
        }
        // level is the depth number, where a lower number means a shallower level. cardinality
        // feeds the row-limit estimate.
        int level = Util.toInt(prop.getProperty("other:levelnumber"));
        int cardinality = Util.toInt(prop.getProperty("other:levelcardinality"));
        // level keeps the shallowest level registered and altLevel the deepest. For example,
        // registering 2, then 1, then 3 leaves level at 1 and altLevel at 3, and registering 2
        // again changes nothing.
        if (!isMeasure) {
            if (info.level == null) {

                info.level = new LevelSpec();
                info.level.number = level;
                info.level.cardinality = cardinality;
                info.level.name = prop.getProperty("other:leveluniquename");
            } else if (level < info.level.number) {

                // When a shallower level arrives, the old level moves to altLevel only if altLevel
                // is empty, because an existing altLevel is already deeper.
                if (info.altLevel == null) {
                    info.altLevel = new LevelSpec();
                    info.altLevel.number = info.level.number;
                    info.altLevel.cardinality = info.level.cardinality;
                    info.altLevel.name = info.level.name;
                }
                info.level.number = level;
                info.level.cardinality = cardinality;
                info.level.name = prop.getProperty("other:leveluniquename");
            } else if (level > info.level.number && (info.altLevel == null ||
                    info.altLevel.number < level)) {

                // A deeper level replaces altLevel only when it is deeper than the current one.
                if (info.altLevel == null) {
                    info.altLevel = new LevelSpec();
                }
                info.altLevel.number = level;
                info.altLevel.cardinality = cardinality;
                info.altLevel.name = prop.getProperty("other:leveluniquename");
            }
        } else {
            // The isMeasure path appends to the levels list without ordering or de-duplicating.
            LevelSpec ls = new LevelSpec();
            ls.number = level;
            ls.cardinality = cardinality;
            ls.name = prop.getProperty("other:leveluniquename");
            info.levels.add(ls);
        }
    }

    /**
     * Builds a left-nested crossjoin of the named hierarchies. For a, b and c the text is
     * CROSSJOIN(CROSSJOIN(a, b), c); a single name gives its set alone, and an empty array writes
     * nothing.
     */
    private void appendCrossJoinArray(StringBuilder bset, String[] names, int indentation,
            Hashtable<String, AxisInfo> axisLevels,
            Hashtable<String, Integer> axisIndices) {
        // Opens one CROSSJOIN( per name except the last.
        for (int i = 0; i < names.length - 1; i++) {
            indent(bset, 1 + i + indentation);
            bset.append("CROSSJOIN(\r\n");
        }
        // Every name must have an entry in axisLevels. The code that adds names to onRows
        // registers their levels at the same time.
        for (int y = 0; y < names.length; y++) {
            int bracketDepth;
            if (y > 0) {
                bracketDepth = names.length - y + indentation + 1;
            } else {
                bracketDepth = names.length - y + indentation;
            }
            appendAxisSet(axisLevels.get(names[y]), bset, bracketDepth, axisIndices);
            // The first set is followed only by a comma. Each later set closes one CROSSJOIN,
            // followed by a comma unless it is the last.
            if (y == 0 && names.length > 1) {
                bset.append(",\r\n");
            } else if (names.length > 1) {
                bset.append("\r\n");
                indent(bset, --bracketDepth);
                bset.append(")")
                        .append((((y + 1) < names.length) ? ",\r\n" : ""));
            }
        }
    }

    /**
     * Same left-nested layout as appendCrossJoinArray, but it takes the AxisInfo objects directly.
     */
    private void appendCrossJoinList(StringBuilder bset, List<AxisInfo> names, int indentation,
            Hashtable<String, Integer> axisIndices) {
        for (int i = 0; i < names.size() - 1; i++) {
            indent(bset, 1 + i + indentation);
            bset.append("CROSSJOIN(\r\n");
        }
        for (int y = 0; y < names.size(); y++) {
            int bracketDepth;
            if (y > 0) {
                bracketDepth = names.size() - y + indentation + 1;
            } else {
                bracketDepth = names.size() - y + indentation;
            }
            appendAxisSet(names.get(y), bset, bracketDepth, axisIndices);
            if (y == 0 && names.size() > 1) {
                bset.append(",\r\n");
            } else if (names.size() > 1) {
                bset.append("\r\n");
                indent(bset, --bracketDepth);
                bset.append(")")
                        .append((((y + 1) < names.size()) ? ",\r\n" : ""));
            }
        }
    }

    /**
     * Writes "SELECT {", the members one per line with eight-space indent, and "}". The caller
     * adds ON 0.
     */
    private void appendSelect(Vector<String> selects, StringBuilder query) {
        StringBuilder names = new StringBuilder();
        for (String name : selects) {
            names
                    .append((names.length() > 0) ? ",\r\n" : "")
                    .append("        ")
                    .append(name);
        }
        query.append("SELECT\r\n")
                .append("    {\r\n")
                .append(names)
                .append("\r\n    }");
    }

    /**
     * Chooses the set text for one hierarchy. Restricted levels come first, then a single
     * registered level, then a span from level down to altLevel, and finally the members listed
     * for altLevel.
     */
    private void appendAxisSet(AxisInfo ci, StringBuilder bset, int indentation,
            Hashtable<String, Integer> axisIndices) {
        // WHERE-derived restrictions: each level's members, or the whole level when no axis covers
        // it, joined with commas inside one pair of braces.
        if (ci.levels.size() > 0) {
            indent(bset, indentation++);
            bset.append("{\r\n");
            for (int y = 0; y < ci.levels.size(); y++) {
                if (y > 0) {
                    bset.append(",\r\n");
                }
                appendSet(ci.levels.get(y).name, axisIndices, indentation, bset, false);
            }
            bset.append("\r\n");
            indent(bset, --indentation);
            bset.append("}");
        } else if (ci.altLevel == null) {
            // One level only: its members, or ALLMEMBERS.
            appendSet(ci.level.name, axisIndices, indentation, bset, true);
        } else if (!axisIndices.containsKey(ci.altLevel.name)) {

            // Two levels and no members listed for the deeper one: all leaves below the shallower
            // level's set down to altLevel, with calculated members added.
            appendAddCalculatedMembers(bset, indentation, ci, ci.level, ci.altLevel,
                    axisIndices, false);
        } else {
            // Members listed for the deeper level are used directly, braced when there is more
            // than one.
            ResultAxis ra = this.axes.get((axisIndices.get(ci.altLevel.name)).intValue());
            if (ra.members.size() > 1) {
                indent(bset, indentation++);
                bset.append("{\r\n");
            }
            for (int i = 0; i < ra.members.size(); i++) {
                indent(bset, indentation);
                bset.append(ra.members.get(i))
                        .append(((i + 1 < ra.members.size()) ? ",\r\n" : ""));
            }
            if (ra.members.size() > 1) {
                bset.append("\r\n");
                indent(bset, --indentation);
                bset.append("}");
            }
        }
    }

    /**
     * Writes ADDCALCULATEDMEMBERS(DESCENDANTS({start}, level, LEAVES or SELF)). With a bottom
     * level, the start set is the top level's set and the target is the bottom level.
     */
    protected void appendAddCalculatedMembers(StringBuilder bset, int indentation,
            AxisInfo ci,
            LevelSpec topLevel, LevelSpec bottomLevel,
            Hashtable<String, Integer> axisIndices, boolean self) {
        indent(bset, indentation++);
        bset.append("ADDCALCULATEDMEMBERS(\r\n");
        indent(bset, indentation++);
        bset.append("DESCENDANTS( \r\n");
        indent(bset, indentation++);
        bset.append("{\r\n");
        // Without a bottom level, the descent starts from the hierarchy's current member and
        // targets the top level.
        if (bottomLevel != null) {
            appendSet(topLevel.name, axisIndices, indentation, bset, false);
        } else {
            indent(bset, indentation);
            bset.append(ci.hierarchy).append(".CurrentMember");
        }
        bset.append("\r\n");
        indent(bset, --indentation);
        bset.append("},\r\n");
        indent(bset, indentation);
        // self chooses SELF, which keeps only the target level. Otherwise LEAVES is written.
        bset.append(((bottomLevel != null) ? bottomLevel.name : topLevel.name)).append(",\r\n");
        indent(bset, indentation--);
        if (!self) {
            bset.append("LEAVES\r\n");
        } else {
            bset.append("SELF\r\n");
        }
        indent(bset, indentation--);
        bset.append(")\r\n");
        indent(bset, indentation--);
        bset.append(")");
    }

    /**
     * One step is four spaces. A zero or negative offset writes nothing.
     */
    protected void indent(StringBuilder output, int offset) {
        for (int i = 0; i < offset; i++) {
            output.append("    ");
        }
    }

    /**
     * Runs the early steps of buildMdx with detail=true and writes no MDX. Its visible result is
     * unsupportedPredicates and the filled metadata caches.
     */
    public void buildDetail(List<ResultAxis> axes) throws OlapException {
        this.unsupportedPredicates.clear();
        Vector<String> onRows = new Vector<>();
        Vector<String> filters = new Vector<>();
        this.cubes = new Hashtable<>();
        this.dimensions = new Hashtable<>();
        Hashtable<String, AxisInfo> axisLevels = new Hashtable<>();
        Hashtable<String, Integer> axisIndices = new Hashtable<>();
        for (int i = 0; i < this.axes.size(); i++) {
            axisIndices.put(this.axes.get(i).levelName, Integer.valueOf(i));
        }
        // Measure names collected here go into filters and are not used further. Calculated
        // measures and member mappings land in throwaway containers.
        collectMeasures(axisLevels, onRows, filters, new Vector<>(),
                new Hashtable<>());
        Hashtable<String, ResultAxis> memberToAxis = new Hashtable<>();
        this.unsupportedPredicates.clear();
        // Level lookups use the axes argument, while axisIndices is built from the stored axes.
        for (ResultAxis a : axes) {
            memberToAxis.put(a.levelName, a);
        }
        // Loads any remaining FROM tables before resolving, as buildMdx does.
        ensureCubesLoaded();
        this.detail = true;
        // The restrictions and HAVING text are discarded. Only the side effects on
        // unsupportedPredicates and the caches remain.
        resolveAxis(this.query.getWhere(), axisLevels, memberToAxis, new StringBuilder());
    }

    /**
     * Walks a HAVING tree and writes one condition through appendHaving for each comparison
     * between a function call and a literal. Other nodes are skipped.
     */
    protected void appendPredicate(Expression e,
            StringBuilder where, Hashtable<String, String> calcMembers,
            Hashtable<String, AxisInfo> axisLevels,
            Vector<String> onRows, Vector<String> selects,
            Vector<MeasureSpec> calcMeasures)
            throws OlapException {
        // Both sides of every logical node are visited. appendHaving joins all conditions after
        // the first with AND.
        if (e instanceof LogicalPredicate) {
            LogicalPredicate lp = (LogicalPredicate) e;
            appendPredicate(lp.getLeft(), where, calcMembers, axisLevels, onRows,
                    selects, calcMeasures);
            appendPredicate(lp.getRight(), where, calcMembers, axisLevels, onRows,
                    selects, calcMeasures);
        } else if (e instanceof Comparison) {
            Comparison comp = (Comparison) e;

            // swap records that the literal was on the left, so the operator must be mirrored.
            boolean swap = false;
            FunctionCall fn = null;
            Literal l = null;
            // Comparisons of two columns, two functions or two literals produce no text.
            if (comp.getLeft() instanceof FunctionCall && comp.getRight() instanceof Literal) {
                fn = (FunctionCall) comp.getLeft();
                l = (Literal) comp.getRight();
            } else if (comp.getRight() instanceof FunctionCall &&
                    comp.getLeft() instanceof Literal) {
                fn = (FunctionCall) comp.getRight();
                l = (Literal) comp.getLeft();
                swap = true;
            }
            // Formatting with withAlias=true gives the same key addCalculatedMeasure stored, so a
            // HAVING on an already selected aggregate refers to its calculated member.
            if (fn != null) {
                String measure =
                        formatFunction(fn, true, axisLevels, onRows, selects, calcMeasures,
                                calcMembers);
                // The looked-up value is "[Measures].[alias]" when the SELECT defined the same
                // aggregate.
                String mdxExpression = calcMembers.get(measure);
                // For example, 10 < SUM(x) is written as the measure > 10.
                String op = comparisonOperator(comp, swap);
                String value = l.getValue().asString("");
                appendHaving(where, mdxExpression, op, value, measure);
            }
        }
    }

    /**
     * Returns a function's MDX text. withAlias=true prefixes the upper-cased function name, giving
     * the key form used in calcMembers.
     */
    protected String formatFunction(FunctionCall fn, boolean withAlias,
            Hashtable<String, AxisInfo> axisLevels,
            Vector<String> onRows, Vector<String> selects,
            Vector<MeasureSpec> calcMeasures,
            Hashtable<String, String> calcMembers)
            throws OlapException {
        StringBuilder expr = new StringBuilder();
        appendFunction(fn, expr, withAlias, this.dimensions, axisLevels, onRows,
                this.cubes, false, selects, calcMeasures, calcMembers);
        return expr.toString();
    }

    /**
     * Recursive writer for function calls, shared by measure definitions and calcMembers keys.
     */
    private void appendFunction(FunctionCall fn, StringBuilder expr,
            boolean withAlias, Hashtable<String, DimensionSet> dimensions,
            Hashtable<String, AxisInfo> axisLevels, Vector<String> onRows,
            Hashtable<String, CubeInfo> cubes, boolean skipParameters,
            Vector<String> selects, Vector<MeasureSpec> calcMeasures,
            Hashtable<String, String> calcMembers) throws OlapException {
        // A COUNT nested inside another function, while formatting without the alias, becomes a
        // reference to its own calculated measure. That measure is defined as a side effect.
        if (!withAlias && skipParameters &&
                Util.equalsIgnoreCase("COUNT", fn.getName())) {
            ColumnRef col = getSingleColumn(fn);
            if (col == null) {
                throw ErrorFactory.toException(new ErrorInfo(ErrorSource.DATA_SOURCE, 393220,
                        "The count formula may only be executed for a specific column name."));
            }
            if (!(col instanceof WildcardColumn)) {
                collectAxisLevel(col, true, fn, axisLevels, onRows, selects);
            }
            expr.append("Measures.[").append(fn.getAlias()).append("]");
            addCalculatedMeasure(fn, col, axisLevels, onRows, selects, calcMeasures,
                    calcMembers);
        } else if (Util.equalsKeyword("CASE", fn.getName())) {
            // CASE is written by appendExpression as a CASE … WHEN … THEN … END expression.
            appendExpression(dimensions, fn, expr, this.query, axisLevels, onRows, cubes,
                    selects, calcMeasures, calcMembers);
        } else {
            // EXPR treats its first argument, a literal, as the separator between the remaining
            // arguments and writes no function name. For example, ["+", a, b] gives "(a+b)".
            int argCount = 0;
            String separator = ", ";
            // The cast assumes the first EXPR argument is a literal.
            if (Util.equalsIgnoreCase("EXPR", fn.getName())) {
                separator = ((Literal) fn.getArguments().get(0)).getValue().asString("");
                argCount = 1;
            } else if (withAlias) {
                expr.append(fn.getName().toUpperCase());
            }
            expr.append("(");
            boolean firstArg = true;
            for (; argCount < fn.getArguments().size(); argCount++) {
                Expression e = fn.getArguments().get(argCount);
                if (!firstArg) {
                    expr.append(separator);
                }
                // Nested calls pass skipParameters=true, which is what lets the COUNT branch above
                // apply to them.
                if (e instanceof FunctionCall) {
                    appendFunction((FunctionCall) e, expr, withAlias, dimensions,
                            axisLevels, onRows, cubes, true, selects, calcMeasures,
                            calcMembers);
                } else if (!(e instanceof WildcardColumn)) {
                    // Wildcards write nothing, but firstArg is still cleared, so the next argument
                    // is preceded by a separator.
                    if (e instanceof ColumnRef) {
                        String catalog = this.query.getDefaultCatalog();
                        ColumnRef col = (ColumnRef) e;

                        loadCubeMetadata(col);
                        MemberPath mp = col.getTable();
                        if (mp != null) {
                            // A qualified column resolves its catalog through the qualifier. An
                            // unqualified one uses the statement's default catalog.
                            catalog = this.query.resolveCatalog(mp.getName());
                        }
                        // The DimensionSet is looked up by the lower-cased catalog name.
                        DimensionSet ds = dimensions.get(catalog.toLowerCase());
                        PropertyBag prop = ds.findColumn(col.getName().toLowerCase());
                        // With exposed keys, the key property text replaces the level name, and
                        // its hierarchy goes on rows.
                        if (Util.parseBoolean(this.connection.getProperty("ExposeMemberKeys"), false) &&
                                prop.getProperty("other:keyproperty") != null) {
                            expr.append(prop.getProperty("other:keyproperty"));
                            registerLevel(prop, axisLevels, true, prop.getProperty("other:hierarchyuniquename"), false);
                            if (!onRows.contains(prop.getProperty("other:hierarchyuniquename"))) {
                                onRows.add(prop.getProperty("other:hierarchyuniquename"));
                            }
                        } else {
                            expr.append(prop.getProperty("other:leveluniquename"));
                        }
                    } else if (e instanceof Literal) {
                        // The literal is written as its raw string form, without quoting, unlike
                        // in appendExpression.
                        expr.append(((Literal) fn.getArguments().get(argCount)).getValue().asString(""));
                    }
                }
                // Set after every argument, including skipped wildcards.
                firstArg = false;
            }
            expr.append(")");
        }
    }

    /**
     * Writes a scalar MDX expression for CASE and EXPR bodies: columns as member captions,
     * literals quoted by type, and logical and comparison nodes in MDX syntax. Each column it
     * meets is placed on rows.
     */
    protected void appendExpression(Hashtable<String, DimensionSet> dimensions,
            Expression e, StringBuilder where, Statement query,
            Hashtable<String, AxisInfo> axisLevels, Vector<String> onRows,
            Hashtable<String, CubeInfo> cubes, Vector<String> selects,
            Vector<MeasureSpec> calcMeasures,
            Hashtable<String, String> calcMembers)
            throws OlapException {
        // A null node, such as an absent CASE operand, writes nothing.
        if (e == null) {
            return;
        }

        if (e instanceof FunctionCall) {
            FunctionCall fn = (FunctionCall) e;
            // Argument 0 is the CASE operand. The pairs that follow are WHEN conditions and THEN
            // values.
            if (Util.equalsIgnoreCase("CASE", fn.getName())) {
                where.append("\r\n  CASE");
                appendExpression(dimensions, fn.getArguments().get(0), where, query, axisLevels,
                        onRows, cubes, selects, calcMeasures, calcMembers);
                // k advances twice per pass, once inside the call, so each pass consumes a
                // WHEN/THEN pair. With six arguments the pairs are 1–2 and 3–4, and argument 5 is
                // left for ELSE.
                for (int k = 1; k < fn.getArguments().size() - 1; k++) {
                    where.append("\r\n  WHEN ");
                    appendExpression(dimensions, fn.getArguments().get(k++), where, query, axisLevels,
                            onRows, cubes, selects, calcMeasures, calcMembers);
                    where.append("THEN");
                    appendExpression(dimensions, fn.getArguments().get(k), where, query, axisLevels,
                            onRows, cubes, selects, calcMeasures, calcMembers);
                }
                // An even argument count means the last argument is the ELSE value.
                if (fn.getArguments().size() % 2 == 0) {
                    where.append("\r\n  ELSE ");
                    appendExpression(dimensions, fn.getArguments().get(fn.getArguments().size() - 1),
                            where, query, axisLevels, onRows, cubes, selects, calcMeasures,
                            calcMembers);
                }
                where.append("\r\nEND ");
            } else if (Util.equalsIgnoreCase("EXPR", fn.getName())) {
                appendFunction(fn, where, false, dimensions, axisLevels, onRows, cubes, false,
                        selects, calcMeasures,
                        calcMembers);
            }
        } else if (e instanceof ColumnRef) {
            // The column is put on rows so that CurrentMember has a member to refer to in each
            // row.
            ColumnRef col = (ColumnRef) e;
            loadCubeMetadata(col);
            // selects is null here, so a measure column is neither selected nor exposed by this
            // call.
            collectAxisLevel(col, false, null, axisLevels, onRows, null);
            MemberPath cube = query.getTable();
            if (col.getTable() != null) {
                cube = query.resolveTable(col.getTable().getName());
            }
            PropertyBag prop = (dimensions.get(cube.getName().toLowerCase())).findColumn(col.getName());
            String hierarchy = prop.getProperty("other:hierarchyuniquename");

            // Normally the caption of the row's current member is compared. Without a hierarchy
            // name the level unique name is written instead.
            if (!Util.isEmpty(hierarchy)) {
                where.append(" ").append(hierarchy).append(".CurrentMember.MEMBER_CAPTION ");
            } else {
                where.append(" ").append(prop.getProperty("other:leveluniquename"))
                        .append(" ");
            }
            if (Util.parseBoolean(this.connection.getProperty("ExposeMemberKeys"), false) &&
                    prop.getProperty("other:keyproperty") != null) {
                registerLevel(prop, axisLevels, true, prop.getProperty("other:hierarchyuniquename"), false);
                if (!onRows.contains(prop.getProperty("other:hierarchyuniquename"))) {
                    onRows.add(prop.getProperty("other:hierarchyuniquename"));
                }
            }
        } else if (e instanceof Literal) {
            // Only VARCHAR literals are quoted, with embedded single quotes doubled. For example,
            // it's is written as 'it''s', and numbers are written bare.
            Literal l = (Literal) e;
            boolean isString = false;
            if (l.getSqlType() == Types.VARCHAR) {
                isString = true;
            }
            String text = l.getValue().asString("");
            if (isString) {
                // Doubling the quote keeps the value inside one string literal.
                text = text.replace("'", "''");
            }
            where.append(" ").append(isString ? "'" : "").append(text)
                    .append((isString ? "'" : ""))
                    .append(" ");
        } else if (e instanceof NotPredicate) {
            // NOT is written before the operand without parentheses around it.
            NotPredicate n = (NotPredicate) e;
            where.append(" NOT ");
            appendExpression(dimensions, n.getOperand(), where, query, axisLevels, onRows,
                    cubes, selects, calcMeasures,
                    calcMembers);
        } else if (e instanceof LogicalPredicate) {
            LogicalPredicate lp = (LogicalPredicate) e;
            appendExpression(dimensions, lp.getLeft(), where, query, axisLevels, onRows,
                    cubes, selects, calcMeasures,
                    calcMembers);
            where.append(" " + Util.formatKeyword(lp.getOperator().toString()) + " ");
            appendExpression(dimensions, lp.getRight(), where, query, axisLevels, onRows,
                    cubes, selects, calcMeasures,
                    calcMembers);
        } else if (e instanceof Comparison) {
            // Pattern and custom comparisons cannot be written in this expression form and are
            // rejected.
            Comparison comp = (Comparison) e;
            if (comp.getType() == ComparisonType.LIKE ||
                    comp.getType() == ComparisonType.CUSTOM ||
                    comp.getType() == ComparisonType.CONTAINS ||
                    comp.getType() == ComparisonType.FALSE) {
                throw ErrorFactory.toException(new ErrorInfo(ErrorSource.DATA_SOURCE, 393220,
                        "Comparison type used with a calculated column is not available in Analysis Services."));
            }
            String op = comparisonOperator(comp, false);
            // IN becomes a parenthesised OR chain, and NOT IN prefixes it with NOT. For example, x
            // IN (1, 2) gives (x=1 OR x=2).
            if (comp.getRight() instanceof InList) {
                if (comp.getType() == ComparisonType.NOT_IN) {
                    where.append("NOT ");
                }
                where.append("(");
                // Each element is compared with =, whatever op was computed above.
                String compOp = "=";
                boolean first = true;
                InList v = (InList) comp.getRight();
                for (Expression e2 : v.getValues()) {
                    if (!first) {
                        where.append("\r\n    OR");
                    }
                    first = false;
                    appendExpression(dimensions, comp.getLeft(), where, query, axisLevels, onRows,
                            cubes, selects, calcMeasures,
                            calcMembers);
                    where.append(compOp);
                    appendExpression(dimensions, e2, where, query, axisLevels, onRows, cubes,
                            selects, calcMeasures,
                            calcMembers);
                }
                where.append(")");
            } else {
                // A literal whose raw value is null marks an IS or IS NOT test. It becomes
                // isempty(column), with NOT for IS NOT.
                boolean isIs = false;
                if (comp.getRight() != null &&
                        comp.getRight() instanceof Literal) {
                    if (((Literal) comp.getRight()).getRawValue() == null) {
                        isIs = true;
                        if (comp.getType() == ComparisonType.IS_NOT) {
                            op = "NOT ";
                        } else if (comp.getType() == ComparisonType.IS) {
                            op = "";
                        }
                    }
                }
                // For other comparison types against a null literal, op keeps the value computed
                // above and is written before isempty.
                if (isIs) {
                    where.append(op);
                    where.append("isempty(");
                    appendExpression(dimensions, comp.getLeft(), where, query, axisLevels, onRows,
                            cubes, selects, calcMeasures,
                            calcMembers);
                    where.append(") ");
                } else {
                    appendExpression(dimensions, comp.getLeft(), where, query, axisLevels, onRows,
                            cubes, selects, calcMeasures,
                            calcMembers);
                    where.append(op);
                    appendExpression(dimensions, comp.getRight(), where, query, axisLevels, onRows,
                            cubes, selects, calcMeasures,
                            calcMembers);
                }
            }
        }
    }

    protected String comparisonOperator(Comparison comp, boolean swap) {
        // Types not matched below keep "=", which includes EQUAL, IN and IS. swap mirrors only the
        // ordering operators, so <> needs no mirroring.
        String op = "=";
        if ((comp.getType() == ComparisonType.BIGGER && !swap) ||
                comp.getType() == ComparisonType.SMALLER && swap) {
            op = ">";
        } else if ((comp.getType() == ComparisonType.BIGGER_EQUAL && !swap) ||
                comp.getType() == ComparisonType.SMALLER_EQUAL && swap) {
            op = ">=";
        } else if ((comp.getType() == ComparisonType.SMALLER && !swap) ||
                comp.getType() == ComparisonType.BIGGER && swap) {
            op = "<";
        } else if ((comp.getType() == ComparisonType.SMALLER_EQUAL && !swap) ||
                comp.getType() == ComparisonType.BIGGER_EQUAL && swap) {
            op = "<=";
        } else if (comp.getType() == ComparisonType.NOT_EQUAL) {
            op = "<>";
        }
        return op;
    }

    /**
     * The first condition starts with "HAVING " and each later one starts on a new line with "AND
     * ". For example, two conditions give "    HAVING a > 1" followed by "    AND b < 2".
     */
    protected void appendHaving(StringBuilder output, String mdxExpression, String op,
            String value,
            String measure) {
        // An empty buffer is what marks the first condition, so callers must not put other text in
        // it first.
        if (output.length() == 0) {
            indent(output, 1);
            output.append("HAVING ");
        } else {
            output.append("\r\n");
            indent(output, 1);
            output.append("AND ");
        }
        // Without a calculated-member name, the measure text is compared directly.
        if (Util.isEmpty(mdxExpression)) {
            output.append(measure).append(" ").append(op).append(" ").append(value);
        } else {
            output.append(mdxExpression).append(" ").append(op).append(" ")
                    .append(value);
        }
    }

    /**
     * Turns ORDER BY items into OrderSpecs, each inserted at the front of orderBy. A null list
     * gives no sort.
     */
    private void collectOrderBy(Vector<OrderSpec> orderBy, SortList<SortItem> list,
            Hashtable<String, String> calcMembers,
            Hashtable<String, AxisInfo> axisLevels, Vector<String> onRows,
            Vector<String> selects, Vector<MeasureSpec> calcMeasures)
            throws OlapException {
        // No ORDER BY clause leaves orderBy empty, so no ORDER wrapper is written.
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            SortItem item = list.get(i);
            OrderSpec spec = new OrderSpec();
            // A function sort key must equal a selected aggregate; its calculated member name is
            // then used.
            if (item.getExpression() instanceof FunctionCall) {

                spec.expression = calcMembers.get(formatFunction((FunctionCall) item.getExpression(), true,
                        axisLevels, onRows, selects, calcMeasures, calcMembers));
            } else if (item.getExpression() instanceof ColumnRef) {
                // The catalog resolves from the column's qualifier, or falls back to the default
                // catalog.
                String catalog = this.query.getDefaultCatalog();
                ColumnRef col = (ColumnRef) item.getExpression();
                if (col.getTable() != null) {
                    catalog = this.query.resolveCatalog(col.getTableName());
                }
                PropertyBag pi = this.dimensions.get(catalog.toLowerCase()).findColumn(col.getName());
                // Measures sort by their own value. With exposed keys their hierarchy is also put
                // on rows.
                if (Util.equalsIgnoreCase(pi.getProperty("OLAPType"), "Measure")) {
                    spec.expression = pi.getProperty("other:leveluniquename");
                    if (Util.parseBoolean(this.connection.getProperty("ExposeMemberKeys"), false) &&
                            pi.getProperty("other:keyproperty") != null) {
                        registerLevel(pi, axisLevels, true, pi.getProperty("other:hierarchyuniquename"), false);
                        if (!onRows.contains(pi.getProperty("other:hierarchyuniquename"))) {
                            onRows.add(pi.getProperty("other:hierarchyuniquename"));
                        }
                    }
                } else {
                    // Dimension columns sort by the caption of the row member's ancestor at this
                    // level number, as buildMdx writes it.
                    spec.levelNumber = Util.parseInt(pi.getProperty("other:levelnumber"), 0);
                    spec.axis = axisLevels.get(pi.getProperty("other:hierarchyuniquename"));
                    if (spec.axis == null) {
                        // neither selected nor filtered: every row holds its All member, so it gives no order
                        continue;
                    }
                }
            }
            // BASC and BDESC ignore the hierarchy nesting.
            spec.direction = (item.getDirection() == SortOrder.Asc ? "BASC" : "BDESC");
            // Front insertion reverses the list, so the first SQL key ends up in the outermost
            // ORDER.
            orderBy.add(0, spec);
        }
    }

    // Turns the WHERE clause into axis restrictions; predicates that cannot be expressed are collected in unsupportedPredicates.
    protected List<AxisInfo> resolveAxis(Expression e, Hashtable<String, AxisInfo> axisLevels,
            Hashtable<String, ResultAxis> memberToAxis, StringBuilder where)
            throws OlapException {
        // An empty result means the node added nothing to the axes. Its parts are then in
        // unsupportedPredicates, or in the HAVING text for measures.
        List<AxisInfo> info = new ArrayList<>();
        if (e instanceof LogicalPredicate) {
            LogicalPredicate lp = (LogicalPredicate) e;
            // Sizes before visiting the children let deferPredicate undo what the children added.
            int unsupported = this.unsupportedPredicates.size();
            int having = where.length();
            List<AxisInfo> list1 = resolveAxis(lp.getLeft(), axisLevels, memberToAxis, where);
            List<AxisInfo> list2 = resolveAxis(lp.getRight(), axisLevels, memberToAxis, where);
            // AND of two unresolved sides: each side already recorded what it could not use.
            if (list1.size() == 0 && list2.size() == 0 && lp.getOperator() == LogicalOperator.And) {

                return info;
            }
            // An OR whose one side cannot be an axis set cannot be a member restriction. The whole
            // OR is filtered afterwards instead.
            if ((list1.size() == 0 || list2.size() == 0) &&
                    lp.getOperator() == LogicalOperator.Or) {
                deferPredicate(e, unsupported, where, having);
                return info;
            }
            // AND with only the right side resolved returns that side. If it holds invalidSet,
            // only the marker is returned.
            if (list1.size() == 0 && lp.getOperator() == LogicalOperator.And) {

                boolean notRow = false;
                for (AxisInfo axisInfo : list2) {
                    if (axisInfo == this.invalidSet) {

                        info.add(axisInfo);
                        notRow = true;
                        break;
                    }
                }
                if (!notRow) {
                    info = list2;
                }
                return info;
            }
            // Right side unresolved under AND: the left side's list is returned.
            if (list2.size() == 0 && lp.getOperator() == LogicalOperator.And) {

                boolean notRow = false;
                for (AxisInfo axisInfo : list2) {
                    if (axisInfo == this.invalidSet) {

                        info.add(axisInfo);
                        notRow = true;
                        break;
                    }
                }
                if (!notRow) {
                    info = list1;
                }
                return info;
            }
            // OR of one restriction on each side. A measure side drops out, since its HAVING text
            // is already written, and restrictions on the same hierarchy are united.
            if (list1.size() == 1 && list2.size() == 1 && lp.getOperator() == LogicalOperator.Or) {
                AxisInfo ai1 = list1.get(0);
                AxisInfo ai2 = list2.get(0);
                if (ai1 == this.measureSet) {
                    info = list2;
                } else if (ai2 == this.measureSet) {
                    info = list1;
                } else {
                    // The union copies into ai2 the level names from ai1 that it lacks, with
                    // number 0. The member sets come from the level names later.
                    if (ai1.hierarchy.equals(ai2.hierarchy)) {
                        for (int j = 0; j < ai1.levels.size(); j++) {
                            LevelSpec l = ai1.levels.get(j);
                            if (!ai2.levelNames.containsKey(l.name)) {
                                LevelSpec ls = new LevelSpec();
                                ls.name = l.name;
                                ai2.levels.add(ls);
                                ai2.levelNames.put(ls.name, ls.name);
                            }
                        }
                        info = list2;
                    } else {

                        // OR across different hierarchies cannot be one member set, so it is
                        // deferred as a whole.
                        list1.clear();
                        info = new ArrayList<>();
                        deferPredicate(e, unsupported, where, having);
                    }
                }
            } else if (list1.size() > 0 && list2.size() > 0 &&
                    lp.getOperator() == LogicalOperator.And) {
                // AND of two lists: each left restriction is matched with a right one on the same
                // hierarchy, and unmatched left ones are appended to the right list. An invalidSet
                // on either side wins.
                boolean invalidLevel = false;
                boolean unsupportedLevel = false;
                info = list2;
                // info is list2, so merging left entries into list2 builds the result in place.
                for (int i = 0; i < list1.size(); i++) {
                    AxisInfo ai1 = list1.get(i);
                    if (invalidLevel) {
                        break;
                    }
                    if (ai1 == this.invalidSet) {
                        invalidLevel = true;
                        break;
                    }
                    if (ai1 == this.measureSet) {
                        continue;
                    }
                    boolean include = false;
                    // Only the first right entry on the same hierarchy is considered, because
                    // every path after a hierarchy match breaks.
                    for (int z = 0; z < list2.size(); z++) {
                        AxisInfo ai2 = list2.get(z);
                        if (ai2 == this.invalidSet) {
                            invalidLevel = true;
                            break;
                        }
                        if (ai2 == this.measureSet) {
                            continue;
                        }
                        if (!ai1.hierarchy.equals(ai2.hierarchy)) {
                            continue;
                        }
                        include = true;
                        // Sets are written from level names, so when all level numbers agree the
                        // right entry already produces the set and the left one is dropped.
                        if (canMerge(ai1, ai2)) {
                            break;
                        }
                        // Keep the deeper restriction; the other side is evaluated afterwards.
                        int topLevel = maxLevel(ai1);
                        int bottomLevel = maxLevel(ai2);
                        // For example, a left restriction at Month (2) and a right one at Year (1)
                        // give topLevel 2 > 1. ai2 takes Month's levels, and the right predicate
                        // is filtered afterwards.
                        if (topLevel > bottomLevel || (topLevel == bottomLevel &&
                                ai1.levels.size() > ai2.levels.size())) {

                            replaceLevels(ai2, ai1);
                            this.unsupportedPredicates.add(lp.getRight());
                            break;
                        }
                        this.unsupportedPredicates.add(lp.getLeft());
                        break;
                    }
                    // A hierarchy restricted only on the left is carried over unchanged.
                    if (!include) {
                        list2.add(ai1);
                    }
                }
                // Any invalidSet makes the whole AND impossible, and it is returned as the only
                // entry.
                if (invalidLevel) {
                    info.clear();
                    info.add(this.invalidSet);
                    return info;
                }
                if (unsupportedLevel) {

                    this.unsupportedPredicates.add(e);
                }
            } else if (lp.getOperator() == LogicalOperator.Or) {
                // Remaining OR shapes, such as several restrictions on one side, are filtered
                // afterwards as a whole.
                deferPredicate(e, unsupported, where, having);
            }
        } else if (e instanceof NotPredicate) {
            // NOT and function-call predicates never become member restrictions.
            this.unsupportedPredicates.add(e);
        } else if (e instanceof FunctionCall) {
            this.unsupportedPredicates.add(e);
        } else if (e instanceof Comparison) {
            Comparison comp = (Comparison) e;
            FilterSpec f1 = new FilterSpec();
            FilterSpec f2 = new FilterSpec();
            // The cube is taken from the qualifier of a column on the left, else on the right,
            // else from the default catalog, then resolved through the statement.
            String catalog = this.query.getDefaultCatalog().toLowerCase();
            if (comp.getLeft() instanceof ColumnRef &&
                    !Util.isEmpty(((ColumnRef) comp.getLeft()).getTableName())) {
                catalog = ((ColumnRef) comp.getLeft()).getTableName().toLowerCase();
            } else if (comp.getRight() instanceof ColumnRef &&
                    !Util.isEmpty(((ColumnRef) comp.getRight()).getTableName())) {
                catalog = ((ColumnRef) comp.getRight()).getTableName().toLowerCase();
            }
            catalog = this.query.resolveCatalog(catalog).toLowerCase();
            // The checks below treat f1 as the column operand and f2 as the value. When the column
            // is on the right, the operator is mirrored.
            boolean valid = MetadataHelper.analyzeComparison(comp, f1, f2, this.dimensions.get(catalog),
                    comp.getType(), "other:leveluniquename");
            // LIKE, CUSTOM, CONTAINS and FALSE comparisons always end with valid false.
            if (valid &&
                    comp.getType() == ComparisonType.LIKE || comp.getType() == ComparisonType.CUSTOM
                    || comp.getType() == ComparisonType.CONTAINS || comp.getType() == ComparisonType.FALSE) {
                valid = false;
            }
            // Extension point. When it returns true, the comparison vanishes without a restriction
            // and without an unsupported entry.
            if (f1.property != null && shouldSkip(f1, valid)) {

                return info;
            }
            // Only a column compared with a non-column value can become a restriction.
            if (valid && !Util.isEmpty(f1.value) && f1.kind == MetadataHelper.OperandKind.COLUMN &&
                    f2.kind != MetadataHelper.OperandKind.COLUMN) {
                // A comparison on a measure becomes HAVING text. The measureSet marker tells the
                // callers that it was handled.
                if (Util.equalsIgnoreCase(f1.property.getProperty("OLAPType"), "Measure")) {

                    String mdxExpression =
                            "[Measures].[" + f1.property.getName() + "]";
                    String op =
                            comparisonOperator(comp, comp.getRight() instanceof ColumnRef);
                    String value = f2.value;
                    appendHaving(where, mdxExpression, op, value, null);
                    info.add(this.measureSet);
                } else {
                    // A hierarchy seen only in WHERE is registered off rows, so buildMdx later
                    // puts it in the WHERE slicer.
                    String dimension = f1.property.getProperty("other:hierarchyuniquename");
                    registerLevel(f1.property, axisLevels, false, dimension, false);
                    AxisInfo baseAxis = axisLevels.get(dimension);
                    // A fresh AxisInfo per comparison lets the AND and OR merging above change
                    // levels without touching the shared axisLevels entry.
                    AxisInfo axis = new AxisInfo();
                    axis.hierarchy = baseAxis.hierarchy;
                    axis.onRows = baseAxis.onRows;
                    axis.owner = baseAxis.owner;
                    String levelName = f1.property.getProperty("other:leveluniquename");
                    // A CDATA_REFERENCE level cannot be restricted, so the marker ends this
                    // branch.
                    if ("CDATA_REFERENCE".equals(levelName)) {
                        info.add(this.invalidSet);
                    } else {
                        ResultAxis ra = null;
                        if (memberToAxis.containsKey(levelName)) {
                            ra = memberToAxis.get(levelName);
                        }
                        // In detail mode the restriction is kept with a level number default of -1
                        // and a cardinality default of 1, even without members.
                        if (this.detail) {
                            LevelSpec ls = new LevelSpec();
                            ls.number = Util.parseInt(f1.property.getProperty("other:levelnumber"), -1);
                            ls.cardinality = Util.parseInt(f1.property.getProperty("other:levelcardinality"), 1);

                            ls.name = levelName;
                            axis.levels.add(ls);
                            axis.levelNames.put(levelName, levelName);
                            info.add(axis);
                        } else if (ra != null && ra.members.size() > 0) {
                            // Otherwise the restriction is kept only when a result axis already
                            // lists members for that level.
                            LevelSpec ls = new LevelSpec();
                            ls.number = Util.parseInt(f1.property.getProperty("other:levelnumber"), -1);
                            ls.cardinality = Util.parseInt(f1.property.getProperty("other:levelcardinality"), 1);

                            ls.name = levelName;
                            axis.levels.add(ls);
                            axis.levelNames.put(levelName, levelName);
                            info.add(axis);
                        } else if (ra == null && (comp.getType() == ComparisonType.EQUAL
                                || comp.getType() == ComparisonType.IN)) {
                            // EQUAL or IN on a level that no result axis covers is treated as
                            // matching nothing. Other comparisons without members fall through to
                            // the unsupported list.
                            info.add(this.invalidSet);
                        }
                    }
                }
            }
            // Any comparison that produced neither a restriction nor a marker is left for later
            // filtering.
            if (info.size() == 0) {
                this.unsupportedPredicates.add(e);
            }
        }
        return info;
    }

    // An OR that cannot be pushed down is filtered afterwards as a whole, in place of what its sides left.
    private void deferPredicate(Expression e, int unsupported, StringBuilder where, int having) {
        where.setLength(having);
        // For example, if the left side of an OR added one unsupported entry and some HAVING text,
        // both are removed. The OR itself is added once in their place.
        this.unsupportedPredicates.subList(unsupported, this.unsupportedPredicates.size()).clear();
        this.unsupportedPredicates.add(e);
    }

    /**
     * Hook used by resolveAxis. The base class never skips a comparison.
     */
    protected boolean shouldSkip(FilterSpec f1, boolean valid) {
        return false;
    }

    /**
     * True only when every level of one side has the same number as every level of the other. For
     * example, [2] and [2, 2] merge and [2] and [1] do not, and an empty list on either side gives
     * true.
     */
    protected boolean canMerge(AxisInfo ai1, AxisInfo ai2) {
        boolean merge = true;
        // The break ends only the inner loop, and later outer iterations cannot set merge back to
        // true.
        for (LevelSpec l1 : ai1.levels) {
            for (LevelSpec l2 : ai2.levels) {
                if (l1.number != l2.number) {
                    merge = false;
                    break;
                }
            }
        }
        return merge;
    }

    /**
     * Tests the call's name with isAggregateFunction.
     */
    public static boolean isAggregate(FunctionCall fn) {
        return isAggregateFunction(fn.getName());
    }

    /**
     * Case-insensitive match against the six names AVG, COUNT, EXEC, MAX, MIN and SUM.
     */
    public static boolean isAggregateFunction(String name) {
        return (Util.equalsIgnoreCase(name, "AVG") || Util.equalsIgnoreCase(name, "COUNT") ||
                Util.equalsIgnoreCase(name, "EXEC") || Util.equalsIgnoreCase(name, "MAX") ||
                Util.equalsIgnoreCase(name, "MIN") ||

                Util.equalsIgnoreCase(name, "SUM"));
    }

    /**
     * Finds the one column an aggregate applies to. It returns null for any other argument count
     * or shape, which callers report as an error.
     */
    public static ColumnRef getSingleColumn(FunctionCall fn) {
        ColumnRef col = null;
        // A single column is returned as is, and DISTINCT(column) gives the inner column.
        if (fn.getArguments().size() == 1) {
            Expression arg = fn.getArguments().get(0);
            if (arg instanceof ColumnRef) {
                col = (ColumnRef) arg;
            } else if (arg instanceof Literal) {
                // A literal argument, as in COUNT(1), becomes a wildcard with no table, meaning
                // every row is counted.
                col = new WildcardColumn();
            } else if (arg instanceof FunctionCall &&
                    Util.equalsKeyword("DISTINCT", ((FunctionCall) arg).getName()) &&

                    ((FunctionCall) arg).getArguments().size() == 1 &&

                    ((FunctionCall) arg).getArguments().get(0) instanceof ColumnRef) {
                // Only DISTINCT with exactly one plain column argument is unwrapped.
                col = (ColumnRef) ((FunctionCall) arg).getArguments().get(0);
            }
        }
        return col;
    }

    /**
     * Highest level number in the list. An empty list, or one holding only numbers of 0 or less,
     * gives 0.
     */
    protected int maxLevel(AxisInfo max) {
        int maxLevel = 0;
        for (int i = 0; i < max.levels.size(); i++) {
            LevelSpec s = max.levels.get(i);
            if (s.number > maxLevel) {
                maxLevel = s.number;
            }
        }
        return maxLevel;
    }

    /**
     * ai1 afterwards holds exactly ai2's levels. The same LevelSpec objects are shared by both
     * AxisInfos, not copied.
     */
    protected void replaceLevels(AxisInfo ai1, AxisInfo ai2) {
        ai1.levels.clear();
        ai1.levelNames.clear();
        for (LevelSpec l2 : ai2.levels) {
            ai1.levels.add(l2);
            ai1.levelNames.put(l2.name, l2.name);
        }
    }
}
