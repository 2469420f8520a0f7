package EvdeRix;

/**
 * A join from one FROM item to the next.
 */
public class Join {
    private final MemberPath table;

    public Join(MemberPath table) {
        this.table = table;
    }

    public MemberPath getTable() {
        return this.table;
    }
}
