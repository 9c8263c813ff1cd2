/*
 * Copies one atom's type and query settings onto another atom; the private constructor keeps the
 * class from being instantiated.
 */
package beldetia.struc;

/**
 * The query properties of atoms.
 */
public final class ExtraAtomProperties {

    private ExtraAtomProperties() {
    }

    /**
     * Copies the atom type and query properties that src sets into dst.
     */
    public static void mergeProperties(MolAtom src, MolAtom dst) {
        // The atom number is always copied; each checked field below is copied only when src sets
        // it, so a 0, -1 or null in src keeps dst's value.
        dst.setAtno(src.getAtno());
        if (src.getList() != null) {
            dst.setList(src.getList(), src.getList().length);
        }
        if (src.getAliasstr() != null) {
            dst.setAliasstr(src.getAliasstr());
        }
        if (src.getCharge() != 0) {
            dst.setCharge(src.getCharge());
        }
        if (src.getMassno() != 0) {
            dst.setMassno(src.getMassno());
        }
        if (src.getAtomMap() != 0) {
            dst.setAtomMap(src.getAtomMap());
        }
        if (src.getValenceProp() >= 0) {
            dst.setValenceProp(src.getValenceProp());
        }
        if (src.getQueryAromaticity() != 0) {
            dst.setQueryAromaticity(src.getQueryAromaticity());
        }
        // Merges by name: src's query properties overwrite dst's of the same name, and dst keeps
        // its other ones.
        dst.qprops.putAll(src.qprops);
        if (src.getQueryString() != null) {
            dst.setQueryString(src.getQueryString());
        }
    }
}
