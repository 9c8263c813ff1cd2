package beldetia.struc;

import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Makes the S-group class that a type needs.
 */
public final class SgroupFactory {

    private SgroupFactory() {
    }

    public static Sgroup createSgroup(Molecule mol, SgroupType type) {
        return type == SgroupType.SRU ? new RepeatingUnitSgroup(mol) : new Sgroup(mol, type);
    }
}
