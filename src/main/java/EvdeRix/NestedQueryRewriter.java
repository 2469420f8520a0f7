/*
 * Simplifies a SELECT whose FROM clause is a join chain by removing joined subqueries. It first
 * rebuilds the chain with simplified join conditions, then walks it link by link. An inner join
 * against a subquery of constant literals is turned into WHERE comparisons. A column-only subquery
 * joined by equalities on columns ending in id is inlined: its joins are spliced into the outer
 * chain and its WHERE is ANDed in. After each such rewrite, the select list, WHERE and GROUP BY
 * are pointed at the source columns, the walk restarts from the head, and apply reports whether
 * anything changed.
 */
package EvdeRix;

import java.util.ArrayList;
import java.util.Hashtable;

public class NestedQueryRewriter extends RewriteRule
{
    @Override
    public boolean apply(RewriteContext context) throws Exception
    {
        // Only SELECT queries with at least one join are handled; anything else reports no change.
        Statement root = context.getStatement();
        if (!(root instanceof SelectQuery)) {
            return false;
        }

        SelectQuery query = (SelectQuery) root;
        TableRef from = query.getFrom();
        if (from == null || !from.hasJoin()) {
            return false;
        }

        boolean changed = false;

        // simplify the join conditions along the FROM chain first
        TableRef rewrittenFrom = rewriteFrom(from);
        if (rewrittenFrom != from) {
            query.setFrom(rewrittenFrom);
            from = rewrittenFrom;
            changed = true;
        }

        TableRef current = from;
        // current is the link whose join is inspected, and the joined table is the next link, so a
        // subquery at the head of FROM is never examined.
        while (current.hasJoin()) {
            Join join = current.getJoin();
            TableRef joinFrom = join.getTable();
            if (joinFrom.isSubquery()) {
                SliceStatement statement = joinFrom.getSubquery();
                if (statement instanceof SelectQuery) {
                    SelectQuery nestedQuery = (SelectQuery) statement;
                    String alias = joinFrom.getAlias();

                    // inner join against a row of constants: move the join condition into WHERE as literal comparisons
                    if (this.isDummyFromValues(nestedQuery)) {
                        // Only inner joins qualify; for other join types, or when rewriteCondition
                        // returns null, control falls through to the inline check below.
                        if (join.getType() == JoinType.INNER) {
                            // values maps the constant row's lowercase column names to their
                            // literals, and rewriteCondition fills replaceMap with each matched
                            // column's outer counterpart.
                            Hashtable values = this.collectValueMappings(nestedQuery);
                            Hashtable replaceMap = new Hashtable();
                            Condition newCond = this.rewriteCondition(join.getCondition(), alias, values, replaceMap);
                            if (newCond != null) {
                                // An empty join list makes rebuildFrom drop the subquery link and
                                // attach whatever followed it directly to current.
                                query.setFrom(this.replaceLink(from, current, this.rebuildFrom(current, join, new ArrayList())));
                                this.addWhere(query, newCond);
                                // Select items and WHERE/GROUP BY columns that referenced the
                                // constant row are pointed at the outer column each one was
                                // equated with.
                                this.replaceColumns(query, alias, replaceMap);
                                this.replaceWhereColumns(query, alias, replaceMap);
                                changed = true;
                                from = query.getFrom();
                                // The chain was rebuilt, so current is stale and the walk restarts
                                // at the new head.
                                current = from;
                                continue;
                            }
                        }
                    }

                    // inline a simple nested select joined on id columns
                    if (this.hasMatchingCondition(join) && this.isSimpleSelect(nestedQuery)) {
                        // idToSource maps each nested select column's lowercase output name to the
                        // table and column it comes from.
                        Hashtable idToSource = this.collectIdMappings(nestedQuery);
                        // The nested query's own joins, except those to a table named like the
                        // outer head, are spliced in where the subquery link stood.
                        TableRef rebuilt = this.rebuildFrom(current, join, this.collectJoinsExcept(nestedQuery, from));
                        query.setFrom(this.replaceLink(from, current, rebuilt));
                        this.replaceColumns(query, alias, idToSource);
                        // The nested WHERE is merged before the column replacement, so it passes
                        // through the same rewriting as the outer WHERE.
                        this.addWhere(query, nestedQuery.getWhere());
                        this.replaceWhereColumns(query, alias, idToSource);
                        changed = true;
                        from = query.getFrom();
                        // As above, the rebuilt chain makes current stale, so the walk restarts
                        // from the head.
                        current = from;
                        continue;
                    }
                }
            }
            // When the joined table has no further join the chain is finished; otherwise the walk
            // steps to it.
            if (!joinFrom.hasJoin()) {
                break;
            }
            current = joinFrom;
        }

        return changed;
    }

    private boolean hasMatchingCondition(Join join)
    {
        // A join qualifies for inlining only when it has a condition that is an AND tree of
        // id-column equalities.
        Condition cond = join.getCondition();
        if (cond == null) return false;
        return isAndOfPairs(cond);
    }

    private boolean isAndOfPairs(Condition cond)
    {
        // An OR anywhere, or an AND with a non-condition operand, rejects the whole tree.
        if (cond instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition) cond;
            if (logical.getOperator() != LogicalOperator.And) return false;
            Expression lhs = logical.getLeft();
            Expression rhs = logical.getRight();
            if (lhs instanceof Condition && rhs instanceof Condition) {
                return this.isAndOfPairs((Condition) lhs) && this.isAndOfPairs((Condition) rhs);
            }
            return false;
        }
        return this.isIdEquality(cond);
    }

    private boolean isIdEquality(Condition cond)
    {
        // Example: a.CustomerId = b.CustomerId passes; a.CustomerId = 5 and a.CustomerId <
        // b.CustomerId do not.
        if (!(cond instanceof Comparison)) return false;
        Comparison cmp = (Comparison) cond;
        if (cmp.getOperator() != ComparisonOperator.EQUAL) return false;
        if (!(cmp.getLeft() instanceof ColumnRef) || !(cmp.getRight() instanceof ColumnRef)) return false;
        return this.isIdColumn((ColumnRef) cmp.getLeft()) && this.isIdColumn((ColumnRef) cmp.getRight());
    }

    private boolean isIdColumn(ColumnRef col)
    {
        // Matching uses the lowercased column name, so OrderID and order_id both count.
        String f = TextUtil.toLower(col.getColumnName());
        return !TextUtil.isEmpty(f) && f.endsWith("id");
    }

    private TableRef rewriteFrom(TableRef from)
    {
        // Recurses down the chain first, so inner links are simplified before the current one is
        // rebuilt; unchanged subtrees keep their identity.
        if (!from.hasJoin()) return from;

        Join join = from.getJoin();
        TableRef newSource = this.rewriteFrom(join.getTable());
        Condition newCond = this.simplifyCondition(join.getCondition());

        if (newSource != join.getTable() || newCond != join.getCondition()) {
            // A changed join keeps its type, using columns and hint, and the link is copied with
            // all of its table settings.
            Join newJoin = new Join(join.getType(), newSource, newCond,
                join.getUsingColumns(), join.getJoinHint());
            return TableRef.builder(from.getCatalog(), from.getSchema(), from.getName())
                .alias(from.getAlias())
                .join(newJoin)
                .hints(from.getHints())
                .subquery(from.getSubquery())
                .columnAliases(from.getColumnAliases())
                .sample(from.getSample())
                .pivot(from.getPivot())
                .build();
        }

        return from;
    }

    private Condition simplifyCondition(Condition cond)
    {
        // Only AND/OR nodes whose operands are both conditions are simplified; any other node is
        // returned as is.
        if (!(cond instanceof LogicalCondition)) return cond;
        LogicalCondition logical = (LogicalCondition) cond;
        if (!(logical.getLeft() instanceof Condition) || !(logical.getRight() instanceof Condition)) return cond;

        // Children are simplified first, so nested redundancies collapse from the leaves up.
        Condition left = this.simplifyCondition((Condition) logical.getLeft());
        Condition right = this.simplifyCondition((Condition) logical.getRight());

        // (x = y) OR (x IS ... AND y IS ...) → (x = y)
        if (logical.getOperator() == LogicalOperator.Or) {
            // Either side of the OR may hold the equality; the other side must be an AND of IS
            // NULL tests on the same two columns.
            if (this.isIdEquality(left) && this.matchesIdPair(right, (Comparison) left)) return left;
            if (this.isIdEquality(right) && this.matchesIdPair(left, (Comparison) right)) return right;
        }

        // A new node is built only when a child changed, which keeps identity for callers that
        // compare references.
        if (left != logical.getLeft() || right != logical.getRight()) {
            return new LogicalCondition(left, logical.getOperator(), right);
        }
        return cond;
    }

    private boolean matchesIdPair(Condition cond, Comparison pair)
    {
        if (!(cond instanceof LogicalCondition)) return false;
        LogicalCondition logical = (LogicalCondition) cond;
        if (logical.getOperator() != LogicalOperator.And) return false;
        if (!(logical.getLeft() instanceof Condition) || !(logical.getRight() instanceof Condition)) return false;
        ColumnRef first = this.extractIdColumn((Condition) logical.getLeft());
        ColumnRef second = this.extractIdColumn((Condition) logical.getRight());
        if (first == null || second == null) return false;
        // These casts hold because callers pass only comparisons already accepted by isIdEquality.
        ColumnRef pairLeft = (ColumnRef) pair.getLeft();
        ColumnRef pairRight = (ColumnRef) pair.getRight();
        // The two IS NULL columns may appear in either order relative to the equality's operands.
        return this.sameColumn(first, pairLeft) && this.sameColumn(second, pairRight)
            || this.sameColumn(first, pairRight) && this.sameColumn(second, pairLeft);
    }

    private ColumnRef extractIdColumn(Condition cond)
    {
        if (!(cond instanceof Comparison)) return null;
        Comparison cmp = (Comparison) cond;
        // Only col IS literal, with a literal value that reports null, is accepted; a failure
        // while reading the literal counts as no match.
        if (cmp.getOperator() != ComparisonOperator.IS) return null;
        if (!(cmp.getLeft() instanceof ColumnRef)) return null;
        if (!(cmp.getRight() instanceof Literal)) return null;
        try {
            Literal lit = (Literal) cmp.getRight();
            Value val = lit.getValue();
            if (val == null || !val.isNull()) return null;
        } catch (Exception ex) {
            return null;
        }
        ColumnRef col = (ColumnRef) cmp.getLeft();
        return this.isIdColumn(col) ? col : null;
    }

    private boolean sameColumn(ColumnRef left, ColumnRef right)
    {
        // Columns match when both their names and their table qualifiers are equal under
        // TextUtil.areEqual.
        return TextUtil.areEqual(left.getColumnName(), right.getColumnName())
            && TextUtil.areEqual(left.getTableName(), right.getTableName());
    }

    private boolean isSimpleSelect(SelectQuery query)
    {
        // A subquery with LIMIT, DISTINCT, HAVING, ORDER BY or no FROM is left alone; a WHERE is
        // allowed because it is merged into the outer query.
        if (query.getLimit() != null) return false;
        if (query.isDistinct()) return false;
        if (query.getHaving() != null || query.getOrderBy() != null) return false;
        if (query.getFrom() == null) return false;
        // Every select item must be a bare column reference with no modifier; an empty select list
        // passes.
        for (int i = 0; i < query.getSelectItems().size(); i++) {
            SelectItem f = (SelectItem) query.getSelectItems().get(i);
            if (!(f instanceof ColumnRef)) return false;
            if (((ColumnRef) f).getModifier() != null) return false;
        }
        return true;
    }

    private Hashtable collectIdMappings(SelectQuery query)
    {
        Hashtable result = new Hashtable();
        for (int i = 0; i < query.getSelectItems().size(); i++) {
            SelectItem sel = (SelectItem) query.getSelectItems().get(i);
            if (sel instanceof ColumnRef) {
                ColumnRef col = (ColumnRef) sel;
                // The key is the column alias if present, else the column name, lowercased, and a
                // later item with the same key replaces an earlier one. Example: SELECT c.CustId
                // AS Id gives id mapped to {c, CustId}.
                String idKey = col.getAlias();
                if (TextUtil.isEmpty(idKey)) idKey = col.getColumnName();
                String srcAlias = col.getTableName();
                String srcCol = col.getColumnName();
                if (!TextUtil.isEmpty(idKey)) {
                    String[] srcInfo = {srcAlias, srcCol};
                    result.put(TextUtil.toLower(idKey), srcInfo);
                }
            }
        }
        return result;
    }

    private ArrayList collectJoinsExcept(SelectQuery query, TableRef from)
    {
        ArrayList result = new ArrayList();
        // Only joins along the nested FROM chain are gathered, so the nested head table itself is
        // not collected.
        String fromName = from.getName();
        TableRef current = query.getFrom();
        while (current.hasJoin()) {
            Join join = current.getJoin();
            TableRef src = join.getTable();
            if (!TextUtil.areEqual(src.getName(), fromName)) {
                result.add(join);
            }
            current = src;
        }
        return result;
    }

    private TableRef rebuildFrom(TableRef innerJoinClause, Join join, ArrayList otherJoins)
    {
        // innermost starts as whatever followed the subquery link, and walking otherJoins
        // backwards wraps each join around it. Example: [J1, J2] yields current, then J1's table,
        // then J2's table, then the rest, in list order.
        Join innermost = join.getTable().hasJoin() ? join.getTable().getJoin() : null;
        for (int i = otherJoins.size() - 1; i >= 0; i--) {
            Join j = (Join) otherJoins.get(i);
            // Each spliced table keeps only its catalog, schema, name and alias from the nested
            // query.
            TableRef nestedFrom = TableRef.builder(j.getTable().getCatalog(), j.getTable().getSchema(), j.getTable().getName())
                .alias(j.getTable().getAlias())
                .join(innermost)
                .build();
            innermost = new Join(j.getType(), nestedFrom, j.getCondition(), j.getUsingColumns(), j.getJoinHint());
        }
        // The new link copies current's table settings but replaces its join, which removes the
        // subquery link from the chain.
        return TableRef.builder(innerJoinClause.getCatalog(), innerJoinClause.getSchema(), innerJoinClause.getName())
            .alias(innerJoinClause.getAlias())
            .join(innermost)
            .hints(innerJoinClause.getHints())
            .subquery(innerJoinClause.getSubquery())
            .columnAliases(innerJoinClause.getColumnAliases())
            .sample(innerJoinClause.getSample())
            .pivot(innerJoinClause.getPivot())
            .build();
    }

    /**
     * The chain from head with link replaced by newLink; the links before it are rebuilt with
     * their own table settings and joins, so no earlier table is lost.
     */
    private TableRef replaceLink(TableRef head, TableRef link, TableRef newLink)
    {
        // Links are matched by identity, and link must be reachable from head through joins.
        if (head == link) return newLink;
        Join join = head.getJoin();
        Join newJoin = new Join(join.getType(), this.replaceLink(join.getTable(), link, newLink),
            join.getCondition(), join.getUsingColumns(), join.getJoinHint());
        return TableRef.builder(head.getCatalog(), head.getSchema(), head.getName())
            .alias(head.getAlias())
            .join(newJoin)
            .hints(head.getHints())
            .subquery(head.getSubquery())
            .columnAliases(head.getColumnAliases())
            .sample(head.getSample())
            .pivot(head.getPivot())
            .build();
    }

    private void replaceColumns(SelectQuery query, String alias, Hashtable idToSource)
    {
        // The select list is replaced only when at least one item changed.
        ItemList selections = query.getSelectItems();
        ItemList result = new ItemList();
        boolean replaced = false;
        for (int i = 0; i < selections.size(); i++) {
            SelectItem sel = (SelectItem) selections.get(i);
            SelectItem newSel = this.replaceColumn(sel, alias, idToSource);
            if (newSel != sel) replaced = true;
            result.add(newSel);
        }
        if (replaced) {
            query.setSelectItems(result);
        }
    }

    private SelectItem replaceColumn(SelectItem col, String alias, Hashtable idToSource)
    {
        // A column is rewritten only when its table qualifier matches the alias and its lowercase
        // name has a mapping. Example: with id mapped to {c, CustId}, sub.Id AS Id becomes
        // c.CustId, and sub.Id AS Key becomes c.CustId AS Key.
        if (col instanceof ColumnRef) {
            ColumnRef column = (ColumnRef) col;
            if (this.matchesAlias(column.getTableName(), alias)) {
                String name = TextUtil.toLower(column.getColumnName());
                String[] src = (String[]) idToSource.get(name);
                if (src != null) {
                    TableRef newFrom = TableRef.builderFor(src[0]).build();
                    if (column.isAliased() && !TextUtil.areEqual(column.getAlias(), column.getColumnName())) {
                        return new ColumnRef(newFrom, src[1], column.getAlias(), null, true);
                    }
                    return new ColumnRef(newFrom, src[1]);
                }
            }
        } else if (col instanceof FunctionCall) {
            // Only direct column arguments are rewritten, while nested calls and other expressions
            // stay as they are; a new call is built only if an argument changed.
            FunctionCall funcCall = (FunctionCall) col;
            ItemList args = funcCall.getArguments();
            if (args != null && args.size() > 0) {
                ItemList newArgs = new ItemList();
                boolean changed = false;
                for (int i = 0; i < args.size(); i++) {
                    Expression argExpr = (Expression) args.get(i);
                    if (argExpr instanceof ColumnRef) {
                        SelectItem replaced = this.replaceColumn((SelectItem) argExpr, alias, idToSource);
                        newArgs.add(replaced);
                        if (replaced != argExpr) changed = true;
                    } else {
                        newArgs.add(argExpr);
                    }
                }
                if (changed) {
                    return new FunctionCall(funcCall.getName(), funcCall.getSchema(), newArgs,
                        funcCall.isDistinct(), funcCall.getOverClause());
                }
            }
        }
        return col;
    }

    private boolean matchesAlias(String colFrom, String alias)
    {
        // An unqualified column never matches, and any table name starting with NESTED_QUERY
        // matches whatever the alias is.
        if (TextUtil.isEmpty(colFrom)) return false;
        if (TextUtil.areEqual(colFrom, alias)) return true;
        if (colFrom.startsWith("NESTED_QUERY")) return true;
        return false;
    }

    private void addWhere(SelectQuery query, Condition newWhere)
    {
        // A null condition adds nothing; otherwise the new condition is ANDed after the existing
        // WHERE.
        if (newWhere == null) return;
        Condition existing = query.getWhere();
        if (existing == null) {
            query.setWhere(newWhere);
        } else {
            query.setWhere(new LogicalCondition(existing, LogicalOperator.And, newWhere));
        }
    }

    private void replaceWhereColumns(SelectQuery query, String alias, Hashtable idToSource)
    {
        // WHERE is rewritten first, then the GROUP BY column entries are rewritten while the
        // existing grouping option is kept.
        query.setWhere(this.replaceConditionColumns(query.getWhere(), alias, idToSource));
        ItemList groupBy = query.getGroupBy();
        if (groupBy == null || groupBy.size() == 0) return;
        ItemList newGroupBy = new ItemList();
        boolean changed = false;
        for (int i = 0; i < groupBy.size(); i++) {
            Expression arg = (Expression) groupBy.get(i);
            if (arg instanceof ColumnRef) {
                SelectItem replaced = this.replaceColumn((SelectItem) arg, alias, idToSource);
                newGroupBy.add(replaced);
                if (replaced != arg) changed = true;
            } else {
                newGroupBy.add(arg);
            }
        }
        if (changed) {
            query.setGroupBy(newGroupBy, query.getGroupByOption());
        }
    }

    /**
     * Replaces the column operands of the comparisons under cond; a node is rebuilt only when a
     * child changed, and a null condition stays null.
     */
    private Condition replaceConditionColumns(Condition cond, String alias, Hashtable idToSource)
    {
        if (cond instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition) cond;
            // Logical nodes with a non-condition operand are left untouched.
            if (!(logical.getLeft() instanceof Condition) || !(logical.getRight() instanceof Condition)) return cond;
            Condition left = this.replaceConditionColumns((Condition) logical.getLeft(), alias, idToSource);
            Condition right = this.replaceConditionColumns((Condition) logical.getRight(), alias, idToSource);
            if (left != logical.getLeft() || right != logical.getRight()) {
                return new LogicalCondition(left, logical.getOperator(), right);
            }
        } else if (cond instanceof Comparison) {
            Comparison cmp = (Comparison) cond;
            // Only operands that are themselves column references are replaced; an expression
            // wrapping a column is kept unchanged.
            Expression left = cmp.getLeft() instanceof ColumnRef ? this.replaceColumn((SelectItem) cmp.getLeft(), alias, idToSource) : cmp.getLeft();
            Expression right = cmp.getRight() instanceof ColumnRef ? this.replaceColumn((SelectItem) cmp.getRight(), alias, idToSource) : cmp.getRight();
            if (left != cmp.getLeft() || right != cmp.getRight()) {
                return new Comparison(left, cmp.getOperator(), right);
            }
        }
        return cond;
    }

    private boolean isDummyFromValues(SelectQuery query)
    {
        // A constant row has no FROM, an unnamed FROM, or a FROM named #DUMMY.
        TableRef from = query.getFrom();
        if (from != null) {
            String name = from.getName();
            if (!TextUtil.isEmpty(name) && !TextUtil.areEqual(name, "#DUMMY")) return false;
        }

        ItemList selections = query.getSelectItems();
        // Every select item must be a ValueItem holding a literal, and an empty select list is
        // rejected.
        if (selections == null || selections.size() == 0) return false;

        for (int j = 0; j < selections.size(); j++) {
            SelectItem item = (SelectItem) selections.get(j);
            if (!(item instanceof ValueItem)) return false;
            ValueItem vi = (ValueItem) item;
            if (vi.getExpression() == null) return false;
            if (!(vi.getExpression() instanceof Literal)) return false;
        }
        return true;
    }

    private Hashtable collectValueMappings(SelectQuery query)
    {
        Hashtable values = new Hashtable();
        ItemList selections = query.getSelectItems();
        for (int i = 0; i < selections.size(); i++) {
            SelectItem item = (SelectItem) selections.get(i);
            if (item instanceof ValueItem) {
                ValueItem vi = (ValueItem) item;
                // Unnamed values are skipped, so a join on them finds no literal and
                // rewriteCondition returns null; keys are lowercased to match the lookup there.
                String targetCol = vi.getName();
                if (!TextUtil.isEmpty(targetCol) && vi.getExpression() instanceof Literal) {
                    String key = TextUtil.toLower(targetCol);
                    values.put(key, vi.getExpression());
                }
            }
        }
        return values;
    }

    /**
     * Returns null unless every leaf is an equality between a constant-row column and an outer
     * column. Example: o.id = v.x with v.x = 5 becomes o.id = 5, and x is mapped to {o, id} in
     * replaceMap. Only AND combinations are accepted.
     */
    private Condition rewriteCondition(Condition cond, String valueAlias, Hashtable values, Hashtable replaceMap)
    {
        if (cond instanceof Comparison) {
            Comparison item = (Comparison) cond;
            if (item.getOperator() != ComparisonOperator.EQUAL) return null;
            Expression left = item.getLeft();
            Expression right = item.getRight();
            ColumnRef innerRef = null;
            ColumnRef outerRef = null;
            // Only a column-to-column equality in which one side's table matches the constant-row
            // alias is rewritten; if both sides match, the left is taken as the constant-row
            // column.
            if (left instanceof ColumnRef && right instanceof ColumnRef) {
                ColumnRef l = (ColumnRef) left;
                ColumnRef r = (ColumnRef) right;
                if (this.matchesAlias(l.getTableName(), valueAlias)) {
                    outerRef = r;
                    innerRef = l;
                } else if (this.matchesAlias(r.getTableName(), valueAlias)) {
                    outerRef = l;
                    innerRef = r;
                }
            }
            if (innerRef != null && outerRef != null) {
                String colName = TextUtil.toLower(innerRef.getColumnName());
                // A column with no literal makes the whole rewrite fail; replaceMap may already
                // hold entries from sibling leaves, and the caller discards them along with the
                // null result.
                Expression lit = (Expression) values.get(colName);
                if (lit != null) {
                    replaceMap.put(colName, new String[] {outerRef.getTableName(), outerRef.getColumnName()});
                    return new Comparison(outerRef, ComparisonOperator.EQUAL, lit);
                }
            }
        } else if (cond instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition) cond;
            // Both AND operands must rewrite successfully; OR and any other operator return null.
            if (logical.getOperator() == LogicalOperator.And) {
                Expression left = logical.getLeft();
                Expression right = logical.getRight();
                if (left instanceof Condition && right instanceof Condition) {
                    Condition ml = this.rewriteCondition((Condition) left, valueAlias, values, replaceMap);
                    Condition mr = this.rewriteCondition((Condition) right, valueAlias, values, replaceMap);
                    if (ml != null && mr != null) {
                        return new LogicalCondition(ml, LogicalOperator.And, mr);
                    }
                }
            }
        }
        return null;
    }
}
