package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A reaction: its components by type, 0 reactants, 1 products, 2 agents.
 * Its atoms and bonds are those of the components, numbered in that order.
 */
public class RxnMolecule extends Molecule {

    /**
     * The list is indexed by type: 0 reactants, 1 products, 2 agents. The three lists are fixed;
     * only their contents change.
     */
    private final List<List<Molecule>> components = List.of(new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>());
    private MPoint[] reactionArrow;

    @Override
    List<MolAtom> atomList() {
        // The list is built anew on each call, so atom indexes follow component order and shift
        // when components change.
        return collect(Molecule::atomList);
    }

    @Override
    List<MolBond> bondList() {
        return collect(Molecule::bondList);
    }

    // the parts of the components, reactants, products and agents in this order
    private <T> List<T> collect(Function<Molecule, List<T>> part) {
        List<T> list = new ArrayList<>();
        for (List<Molecule> type : components) {
            for (Molecule comp : type) {
                if (comp != null) {
                    list.addAll(part.apply(comp));
                }
            }
        }
        return list;
    }

    /**
     * An atom added to the reaction joins the component of the atom that a
     * bond added next joins it to.
     */
    @Override
    public void add(MolAtom atom) {
        // The atom only waits here, with the reaction as parent. It joins no component until a
        // bond takes it in.
        atom.parent = this;
    }

    /**
     * Adds the bond to the component of its atoms, with the atom that waits
     * for it (add(MolAtom)).
     */
    @Override
    public void add(MolBond bond) {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        // The end already in a component chooses that component. The waiting end is moved in
        // before the bond, so both atoms belong to comp.
        Molecule comp = (Molecule) (a1.parent != this ? a1.parent : a2.parent);
        for (MolAtom a : new MolAtom[] {a1, a2}) {
            if (a.parent == this) {
                comp.add(a);
            }
        }
        comp.add(bond);
    }

    public void addComponent(Molecule comp, int type) {
        components.get(type).add(comp);
    }

    /**
     * Removes component i of the type and returns it.
     */
    public Molecule removeComponent(int type, int i) {
        return components.get(type).remove(i);
    }

    public int getReactantCount() {
        return components.get(0).size();
    }

    public Molecule getReactant(int i) {
        return components.get(0).get(i);
    }

    public int getProductCount() {
        return components.get(1).size();
    }

    public Molecule getProduct(int i) {
        return components.get(1).get(i);
    }

    public int getAgentCount() {
        return components.get(2).size();
    }

    public Molecule getAgent(int i) {
        return components.get(2).get(i);
    }

    /**
     * Joins the components of the type that hold atoms of the selection into
     * the first of them. With keepIndexes the others stay as null entries,
     * so that the indexes do not shift until removeEmptyComponents.
     */
    public void mergeComponentParts(SelectionMolecule sel, int type, boolean keepIndexes) {
        List<Molecule> list = components.get(type);
        Molecule first = null;
        for (int i = 0; i < list.size(); i++) {
            Molecule comp = list.get(i);
            if (comp != null && comp.atomList().stream().anyMatch(sel::contains)) {
                if (first == null) {
                    first = comp;
                } else {
                    first.fuse(comp);
                    // The fused component stays as a null entry, so later indexes keep their
                    // place.
                    list.set(i, null);
                }
            }
        }
        if (!keepIndexes) {
            removeEmptyComponents();
        }
    }

    /**
     * Removes the null and atomless components.
     */
    public void removeEmptyComponents() {
        for (List<Molecule> list : components) {
            list.removeIf(comp -> comp == null || comp.getAtomCount() == 0);
        }
    }

    /**
     * The reaction arrow's tail and head, or null if not placed.
     */
    public MPoint[] getReactionArrow() {
        return reactionArrow;
    }

    /**
     * Places the arrow between the reactants' and the products' coordinates.
     */
    public void setReactionArrow() {
        double[] r = bounds(components.get(0));
        double[] p = bounds(components.get(1));
        if (r == null && p == null) {
            return;
        }
        // With one side missing, the arrow reaches 2 units beyond the other side.
        double x1 = r != null ? r[1] : p[0] - 2;
        double x2 = p != null ? p[0] : r[1] + 2;
        double y = r != null && p != null ? (r[2] + p[2]) / 2 : (r != null ? r : p)[2];
        // A quarter of the span is left free at each end. Example: reactants end at x 3 and
        // products start at 7, so the arrow runs from 4 to 6.
        double gap = (x2 - x1) / 4;
        reactionArrow = new MPoint[] {new MPoint(x1 + gap, y, 0), new MPoint(x2 - gap, y, 0)};
    }

    // lowest x, highest x and mean y of the components' atoms, or null
    private static double[] bounds(List<Molecule> comps) {
        double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, 0};
        int n = 0;
        for (Molecule comp : comps) {
            if (comp == null) {
                continue;
            }
            for (MolAtom a : comp.atomList()) {
                b[0] = Math.min(b[0], a.getX());
                b[1] = Math.max(b[1], a.getX());
                b[2] += a.getY();
                n++;
            }
        }
        // With no atoms the mean is NaN, but null is returned then.
        b[2] /= n;
        return n > 0 ? b : null;
    }
}
