package beldetia.struc;

/**
 * S-group types, by their CXSMILES names.
 */
public enum SgroupType {
    SUPERATOM("sup"),
    MULTIPLE("mul"),
    DATA("dat"),
    // no CXSMILES Sg name: CXSMILES writes multicenters with 'm'
    MULTICENTER(null),
    SRU("n"),
    MONOMER("mon"),
    MER("mer"),
    COPOLYMER("co"),
    ALTERNATING_COPOLYMER("alt"),
    RANDOM_COPOLYMER("ran"),
    BLOCK_COPOLYMER("blk"),
    CROSSLINK("c"),
    GRAFT("grf"),
    MODIFICATION("mod"),
    ANYPOLYMER("any"),
    GENERIC("gen"),
    MIXTURE("mix"),
    FORMULATION("f");

    private final String name;

    SgroupType(String name) {
        this.name = name;
    }

    /**
     * The type of a CXSMILES S-group name.
     *
     * @throws IllegalArgumentException if there is none
     */
    public static SgroupType getType(String name) {
        for (SgroupType t : values()) {
            if (name.equals(t.name)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown S-group type: " + name);
    }
}
