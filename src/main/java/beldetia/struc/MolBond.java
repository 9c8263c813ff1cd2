package beldetia.struc;

/**
 * A bond. Its flags hold:
 * <ul>
 * <li>{@code & 15} the type: 1 single, 2 double, 3 triple, 4 aromatic,
 * 9 coordinate, 10 hydrogen bond;</li>
 * <li>{@code & 48} the wedge, seen from atom 1: 16 up, 32 down, 48 either
 * (wiggly);</li>
 * <li>{@code & 448} the double bond stereo: 64 trans, 128 cis, 192 cis or
 * trans, 256 unspecified. Cis and trans are said of the bond's reference
 * atoms: for each end, its first ligand (in the order the end's bonds were
 * made) other than the other end.</li>
 * </ul>
 */
public class MolBond {

    MoleculeGraph parent;
    private MolAtom atom1;
    private MolAtom atom2;
    private int flags;

    /**
     * A bond between two atoms, which take it as their newest ligand bond.
     */
    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.flags = type;
        atom1.bonds.add(this);
        atom2.bonds.add(this);
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }

    /**
     * Swaps the two ends.
     */
    public void swap() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public int getType() {
        return flags & 15;
    }

    public void setType(int type) {
        setFlags(type, 15);
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flag bits in mask to those of f.
     */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    /**
     * The SMARTS bond expression of a query bond; null for a plain bond.
     */
    public String getQuerystr() {
        return null;
    }

    /**
     * Turns a cis (128) or trans (64) flag said of the ligands a1 of atom 1
     * and a4 of atom 2 into one said of the reference atoms.
     */
    public int transformCT(MolAtom a1, MolAtom a4, int ct) {
        boolean flip = (a1 != reference(atom1, atom2)) ^ (a4 != reference(atom2, atom1));
        return flip && (ct == 64 || ct == 128) ? 192 - ct : ct;
    }

    private static MolAtom reference(MolAtom end, MolAtom other) {
        for (MolBond b : end.bonds) {
            if (b.getOtherAtom(end) != other) {
                return b.getOtherAtom(end);
            }
        }
        return null;
    }
}
