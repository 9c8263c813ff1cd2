package beldetia.struc;

/**
 * A bond of a query structure, which may hold a SMARTS bond expression.
 */
public class QueryBond extends MolBond {

    private String querystr;

    public QueryBond(MolAtom atom1, MolAtom atom2, int type) {
        super(atom1, atom2, type);
    }

    @Override
    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String querystr) {
        this.querystr = querystr;
    }
}
