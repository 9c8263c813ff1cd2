package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Atoms and the bonds between them. The graph calls work on atomList() and
 * bondList(), which a reaction or an R-group molecule answers for the
 * molecules it holds.
 */
public class MoleculeGraph {

    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    private int dim;
    private boolean absStereo;

    List<MolAtom> atomList() {
        return atoms;
    }

    List<MolBond> bondList() {
        return bonds;
    }

    /**
     * The atom of that index, or null if there is none.
     */
    public MolAtom getAtom(int i) {
        List<MolAtom> list = atomList();
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    /**
     * The bond of that index, or null if there is none.
     */
    public MolBond getBond(int i) {
        List<MolBond> list = bondList();
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    public int getAtomCount() {
        return atomList().size();
    }

    public int getBondCount() {
        return bondList().size();
    }

    public int indexOf(MolAtom atom) {
        return atomList().indexOf(atom);
    }

    public boolean contains(MolAtom atom) {
        return atomList().contains(atom);
    }

    public MolAtom[] getAtomArray() {
        return atomList().toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bondList().toArray(new MolBond[0]);
    }

    /**
     * Adds the atom, which then belongs to this graph.
     */
    public void add(MolAtom atom) {
        atoms.add(atom);
        atom.parent = this;
    }

    /**
     * Adds the bond, which then belongs to this graph.
     */
    public void add(MolBond bond) {
        bonds.add(bond);
        bond.parent = this;
    }

    /**
     * Adds the atoms and bonds of another graph; with check, those already
     * here are left out.
     */
    public void fuse(MoleculeGraph graph, boolean check) {
        for (MolAtom a : graph.getAtomArray()) {
            if (!check || !contains(a)) {
                add(a);
            }
        }
        for (MolBond b : graph.getBondArray()) {
            if (!check || !bondList().contains(b)) {
                add(b);
            }
        }
    }

    public void fuse(MoleculeGraph graph) {
        fuse(graph, false);
    }

    /**
     * Leaves the graph without atoms and bonds.
     */
    public void removeAll() {
        atoms.clear();
        bonds.clear();
    }

    /**
     * The dimension of the coordinates: 0, 2 or 3.
     */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * Whether the stereo centres stand for themselves (absolute), not for
     * the relative configuration.
     */
    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean absStereo) {
        this.absStereo = absStereo;
    }

    /**
     * For each atom, the indexes of its neighbours in the order of its bonds.
     */
    public int[][] getCtab() {
        List<MolAtom> list = atomList();
        Map<MolAtom, Integer> index = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            index.put(list.get(i), i);
        }
        int[][] ctab = new int[list.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom atom = list.get(i);
            int[] row = new int[atom.bonds.size()];
            int n = 0;
            for (MolBond b : atom.bonds) {
                Integer j = index.get(b.getOtherAtom(atom));
                if (j != null) {
                    row[n++] = j;
                }
            }
            ctab[i] = Arrays.copyOf(row, n);
        }
        return ctab;
    }

    /**
     * For each atom, the id of its fragment (connected part); the ids are
     * numbered from first (0 or more) in the order of the fragments' first
     * atoms.
     */
    public int[] getFragIds(int first) {
        int[][] ctab = getCtab();
        int[] ids = new int[ctab.length];
        Arrays.fill(ids, -1);
        int id = first;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 0) {
                mark(ctab, ids, i, id++);
            }
        }
        return ids;
    }

    private static void mark(int[][] ctab, int[] ids, int start, int id) {
        List<Integer> stack = new ArrayList<>(List.of(start));
        ids[start] = id;
        while (!stack.isEmpty()) {
            for (int j : ctab[stack.remove(stack.size() - 1)]) {
                if (ids[j] < 0) {
                    ids[j] = id;
                    stack.add(j);
                }
            }
        }
    }

    public int getFragCount() {
        return Arrays.stream(getFragIds(0)).max().orElse(-1) + 1;
    }

    /**
     * Whether a double bond between the two atoms can be cis or trans: each
     * end has one or two ligands besides the other.
     */
    public boolean canBeCT(int atom1, int atom2) {
        int[][] ctab = getCtab();
        return ctab[atom1].length >= 2 && ctab[atom1].length <= 3
                && ctab[atom2].length >= 2 && ctab[atom2].length <= 3;
    }

    /**
     * Sets the atoms' parities (see MolAtom). A 2D structure shows parity by
     * wedges with its coordinates: each stereo centre (parity 1 or 2) that
     * has no wedge of its own gets one on a single bond.
     *
     * @param parities the parity of each atom
     * @return false if a centre has no bond whose wedge shows its parity
     */
    public boolean setParity(int[] parities) {
        int[][] ctab = getCtab();
        boolean ok = true;
        for (int i = 0; i < parities.length; i++) {
            MolAtom atom = getAtom(i);
            atom.setFlags(parities[i], 7);
            if (getDim() == 2 && (parities[i] == 1 || parities[i] == 2) && !hasWedge(atom)) {
                ok &= wedge(atom, parities[i], ctab[i]);
            }
        }
        return ok;
    }

    private static boolean hasWedge(MolAtom atom) {
        for (MolBond b : atom.bonds) {
            if (b.getAtom1() == atom && (b.getFlags() & 48) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean wedge(MolAtom center, int parity, int[] ligands) {
        if (ligands.length < 3 || ligands.length > 4) {
            return false;
        }
        int[] sorted = ligands.clone();
        Arrays.sort(sorted);
        for (MolBond b : center.bonds) {
            int up = indexOf(b.getOtherAtom(center));
            if (b.getType() != 1 || (b.getFlags() & 48) != 0 || up < 0) {
                continue;
            }
            double volume = volume(center, sorted, up);
            if (Math.abs(volume) > 1e-6) {
                if (b.getAtom1() != center) {
                    b.swap();
                }
                // a negative volume is a clockwise turn, odd parity
                b.setFlags((volume < 0) == (parity == 1) ? 16 : 32, 48);
                return true;
            }
        }
        return false;
    }

    // Signed volume of the ligands m0, m1, m2 against m3, the highest (an
    // implicit H opposite the others), with ligand up raised from the plane.
    private double volume(MolAtom center, int[] sorted, int up) {
        double[][] v = new double[4][3];
        for (int i = 0; i < sorted.length; i++) {
            MolAtom a = getAtom(sorted[i]);
            v[i] = new double[] {a.getX() - center.getX(), a.getY() - center.getY(), sorted[i] == up ? 1 : 0};
        }
        if (sorted.length == 3) {
            for (int j = 0; j < 3; j++) {
                v[3][j] = -(v[0][j] + v[1][j] + v[2][j]);
            }
        }
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = v[i][j] - v[3][j];
            }
        }
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }
}
