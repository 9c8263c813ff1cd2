/*
 * Maps an S-group type to the object that holds it: SRU, DATA and MULTICENTER get their own
 * subclasses, and every other type gets a plain Sgroup carrying the type.
 */
package beldetia.struc;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Makes the S-group class that a type needs.
 */
public final class SgroupFactory {

    private SgroupFactory() {
    }

    public static Sgroup createSgroup(Molecule mol, SgroupType type) {
        return switch (type) {
            case SRU -> new RepeatingUnitSgroup(mol);
            case DATA -> new DataSgroup(mol);
            case MULTICENTER -> new MulticenterSgroup(mol);
            default -> new Sgroup(mol, type);
        };
    }
}
