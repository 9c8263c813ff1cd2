package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom.
 * <p>
 * Atom numbers above the elements: 128 atom list, 129 NOT list, 130 lone
 * pair, 131 any atom (*), 132 Q (hetero), 133 star, 134 R-group atom, 136
 * pseudo atom (alias string), 137 multicenter atom, 138 R-group attachment
 * point.
 * <p>
 * Flags: {@code & 7} is the parity, 1 odd, 2 even, 3 either (wiggly). The
 * parity is the MDL molfile one: the neighbours are numbered by atom index,
 * an implicit H (or lone pair) the highest; seen with the highest pointing
 * away from the viewer, the other three in increasing order run clockwise
 * for odd, anticlockwise for even.
 */
public class MolAtom {

    MoleculeGraph parent;
    // the bonds of the atom, in the order they were made: its ligand order
    final List<MolBond> bonds = new ArrayList<>();
    private int atno;
    private int flags;
    private int charge;
    private int massno;
    private int atomMap;
    private int radical;
    private int valenceProp = -1;
    private int queryAromaticity;
    private int[] list;
    private String aliasstr;
    private String queryString;
    private String extraLabel;
    final Map<String, Integer> qprops = new HashMap<>();
    private double x;
    private double y;
    private double z;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private BicycloStereoDescriptor[] bicycloStereo;
    private final Map<Integer, MolAtom> ligandOrder = new HashMap<>();
    private int minRepetitions;
    private int maxRepetitions;
    private final int[] linkNodeOuterAtoms = new int[2];
    private int electronProp;
    private int rgroupAttachmentPointOrder;
    private int rgroup;
    private int fixedHcount = -1;
    private int implicitHcount;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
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

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int atomMap) {
        this.atomMap = atomMap;
    }

    public int getRadical() {
        return radical;
    }

    /**
     * @param radical an AtomProperty.Radical int value
     */
    public void setRadical(int radical) {
        this.radical = radical;
    }

    /**
     * The query valence, -1 if unset.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int valenceProp) {
        this.valenceProp = valenceProp;
    }

    /**
     * 1 aromatic, 2 aliphatic, 3 either, 0 unset.
     */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int queryAromaticity) {
        this.queryAromaticity = queryAromaticity;
    }

    /**
     * The atomic numbers of an atom list (128) or NOT list (129).
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] atnos, int count) {
        list = Arrays.copyOf(atnos, count);
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    /**
     * The SMARTS that the atom's query properties do not express.
     */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String extraLabel) {
        this.extraLabel = extraLabel;
    }

    /**
     * The query property of that name (H, h, R, r, X, D, rb, s, u, c), or
     * null if unset.
     */
    public Integer getQProp(String name) {
        return qprops.get(name);
    }

    /**
     * The query property of that name, or -1 if unset.
     */
    public int getQPropAsInt(String name) {
        Integer v = qprops.get(name);
        return v == null ? -1 : v;
    }

    public void setQProp(String name, int value) {
        qprops.put(name, value);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * 1 ABS, 2 OR, 3 AND, 0 none.
     */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int stereoGroupType) {
        this.stereoGroupType = stereoGroupType;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int stereoGroupNumber) {
        this.stereoGroupNumber = stereoGroupNumber;
    }

    public BicycloStereoDescriptor[] getBicycloStereo() {
        return bicycloStereo;
    }

    public void setBicycloStereo(BicycloStereoDescriptor[] bicycloStereo) {
        this.bicycloStereo = bicycloStereo;
    }

    /**
     * The ligand at place i (from 1) of the atom's ligand order.
     */
    public MolAtom getLigandOrder(int i) {
        return ligandOrder.get(i);
    }

    public void setLigandOrder(int i, MolAtom ligand) {
        ligandOrder.put(i, ligand);
    }

    /**
     * Index of the atom among this one's ligands, or -1.
     */
    public int getLigandIndex(MolAtom ligand) {
        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i).getOtherAtom(this) == ligand) {
                return i;
            }
        }
        return -1;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int minRepetitions) {
        this.minRepetitions = minRepetitions;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    /**
     * Ligand index of outer atom i (0 or 1) of a link node.
     */
    public int getLinkNodeOuterAtom(int i) {
        return linkNodeOuterAtoms[i];
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        linkNodeOuterAtoms[i] = ligandIndex;
    }

    /**
     * The number of lone pairs.
     */
    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int electronProp) {
        this.electronProp = electronProp;
    }

    public int getRgroupAttachmentPointOrder() {
        return rgroupAttachmentPointOrder;
    }

    public void setRgroupAttachmentPointOrder(int order) {
        rgroupAttachmentPointOrder = order;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    /**
     * Fixes the hydrogen count, as a SMILES bracket atom does; valenceCheck
     * then keeps it.
     */
    public void setHcount(int hcount) {
        fixedHcount = hcount;
        implicitHcount = hcount;
    }

    public int getImplicitHcount() {
        return implicitHcount;
    }

    /**
     * Sets the implicit hydrogen count from the usual valences of the
     * element, its charge, bonds and radical, unless the count is fixed.
     * Atoms outside the SMILES organic subset get none.
     */
    public void valenceCheck() {
        if (fixedHcount >= 0) {
            implicitHcount = fixedHcount;
            return;
        }
        int[] valences = PeriodicSystem.getValences(atno);
        int aromatic = 0;
        int sum = AtomProperty.Radical.unpairedElectrons(radical);
        for (MolBond b : bonds) {
            int type = b.getType();
            if (b.getOtherAtom(this).atno == 130 || type > 4) {
                continue;
            }
            if (type == 4) {
                aromatic++;
            } else {
                sum += type;
            }
        }
        if (aromatic > 0) {
            sum += aromatic + 1;
            valences = valences.length > 0 ? new int[] {valences[0]} : valences;
        }
        implicitHcount = 0;
        if (valences.length > 0 && charge != 0) {
            // electrons of the ion's shell: B-, C and N+ alike take four bonds
            int electrons = (atno == 5 ? 3 : 8 - valences[0]) - charge;
            valences = new int[] {electrons <= 4 ? electrons : 8 - electrons};
        }
        for (int v : valences) {
            if (v >= sum) {
                implicitHcount = v - sum;
                break;
            }
        }
    }
}
