package beldetia.struc;

/**
 * Atom property values.
 */
public class AtomProperty {

    /**
     * Radicals; values()[n] is the CXSMILES radical ^n.
     */
    public enum Radical {
        NO_RADICAL(0, 0),
        MONOVALENT(1, 1),
        DIVALENT(2, 2),
        DIVALENT_SINGLET(3, 2),
        DIVALENT_TRIPLET(4, 2),
        TRIVALENT(5, 3),
        TRIVALENT_DOUBLET(6, 3),
        TRIVALENT_QUARTET(7, 3);

        private final int intValue;
        private final int unpairedElectrons;

        Radical(int intValue, int unpairedElectrons) {
            this.intValue = intValue;
            this.unpairedElectrons = unpairedElectrons;
        }

        /**
         * The value that MolAtom.setRadical stores.
         */
        public int getIntValue() {
            return intValue;
        }

        /**
         * The valences that the radical takes from its atom.
         */
        static int unpairedElectrons(int intValue) {
            for (Radical r : values()) {
                if (r.intValue == intValue) {
                    return r.unpairedElectrons;
                }
            }
            return 0;
        }
    }
}
