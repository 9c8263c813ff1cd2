/*
 * Groups atoms of a molecule under a type, together with drawing brackets, a subscript, a
 * connectivity code and a tree of nested S-groups. Atoms go into a separate selection graph, which
 * only appends them to its own lists and leaves the parent molecule's graph alone. addChildSgroup
 * keeps both directions of the nesting in step: it appends the child to this group and points the
 * child back at this group.
 */
package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.List;

/**
 * An S-group: atoms of a molecule grouped with a meaning (its type).
 */
public class Sgroup {

    private final Molecule parentMolecule;
    private final SgroupType type;
    /**
     * Holds only this group's atoms; getSgroupGraph returns this same object, so callers see atoms
     * added later.
     */
    private final SelectionMolecule graph = new SelectionMolecule();
    private final List<MBracket> brackets = new ArrayList<>();
    private final List<Sgroup> childSgroups = new ArrayList<>();
    private Sgroup parentSgroup;
    private String subscript;
    private int connectivity;

    public Sgroup(Molecule parentMolecule, SgroupType type) {
        this.parentMolecule = parentMolecule;
        this.type = type;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    public SgroupType getType() {
        return type;
    }

    public void add(MolAtom atom) {
        graph.add(atom);
    }

    /**
     * The atoms of the S-group.
     */
    public MoleculeGraph getSgroupGraph() {
        return graph;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }

    /**
     * 0 either or unknown, 1 head-to-head, 2 head-to-tail.
     */
    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int connectivity) {
        this.connectivity = connectivity;
    }

    public void addBracket(MBracket bracket) {
        brackets.add(bracket);
    }

    public int getBracketCount() {
        return brackets.size();
    }

    public MBracket getBracket(int i) {
        return brackets.get(i);
    }

    public void addChildSgroup(Sgroup child) {
        childSgroups.add(child);
        // The back link is set only here, so a child gets a parent only when added through this
        // method; adding the same child twice lists it twice.
        child.parentSgroup = this;
    }

    public List<Sgroup> getChildSgroups() {
        return childSgroups;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }
}
