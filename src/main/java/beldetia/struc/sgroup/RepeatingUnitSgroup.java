package beldetia.struc.sgroup;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * A structural repeating unit of a polymer, with the bonds that cross its
 * brackets at its head and tail.
 */
public class RepeatingUnitSgroup extends Sgroup {

    private MolBond[] headCrossingBonds;
    private MolBond[] tailCrossingBonds;
    private boolean flipped;

    public RepeatingUnitSgroup(Molecule mol) {
        super(mol, SgroupType.SRU);
    }

    public MolBond[] getHeadCrossingBonds() {
        return headCrossingBonds;
    }

    public void setHeadCrossingBonds(MolBond[] bonds) {
        headCrossingBonds = bonds;
    }

    public MolBond[] getTailCrossingBonds() {
        return tailCrossingBonds;
    }

    public void setTailCrossingBonds(MolBond[] bonds) {
        tailCrossingBonds = bonds;
    }

    /**
     * Whether each repeating unit joins the one before it flipped over.
     */
    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}
