package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * A multicenter: an atom (137) that stands for a bond to any of the
 * S-group's atoms.
 */
public class MulticenterSgroup extends Sgroup {

    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule mol) {
        super(mol, SgroupType.MULTICENTER);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom centralAtom) {
        this.centralAtom = centralAtom;
    }
}
