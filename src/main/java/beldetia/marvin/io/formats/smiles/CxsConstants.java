package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;

public class CxsConstants {
    
    /**
     * Symbols used for special atoms in CXSMARTS text. The Q and star symbols are compared
     * case-sensitively.
     */
    public static enum SpecialAtoms {
        STAR_ATOM("star"), PSEUDOX_ATOM("X"), Q_ATOM("Q");
        private final String symbol;

        SpecialAtoms(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
        
        /**
         * Sets an atom with atno==136 and given alias string.
         */
        static void setPseudoAtomType(MolAtom atom, String alias) {
            atom.setAtno(136);
            atom.setAliasstr(alias);
        }

        /**
         * Sets the type of the atom. Recognized strings are 'Q' and 'star'.
         */
        static void setExtraAtomType(MolAtom atom, String s) {
            // Any other string, including "X", leaves the atom unchanged. A null string throws.
            if (s.equals(Q_ATOM.getSymbol())) {
                atom.setAtno(132);
            }
            if (s.equals(STAR_ATOM.getSymbol())) {
                atom.setAtno(133);
            }
        }

        /**
         * Whether a 'special' atom is to be considered in a recognized context.
         *
         * @param ignoreXAlias whether atoms having X as alias should be
         *                     disregarded
         */
        public static boolean isAllowedSpecialAtom(MolAtom atom, boolean ignoreXAlias) {
            // With ignoreXAlias set, Q atoms (atno 132) are dropped as well as X-alias atoms. Star
            // atoms always pass.
            return (atom.getAliasstr() != null && !(atom.getAliasstr().equals("X") && ignoreXAlias)) //Any pseudoatom with non-null aliasstr, except when that is 'X' and ignoreXAlias==true
                    || (atom.getAtno() == 132 && !ignoreXAlias) //Q atom
                    || atom.getAtno() == 133; //star atom
        }

        /**
         * Returns symbol of a 'special' atom, (Q, star or pseudoatom) to be
         * emitted as atom symbol in output CXSMARTS.
         */
        public static String getSpecialAtomSymbol(MolAtom atom) {
            // The alias wins over the atom number, so a Q or star atom that carries an alias is
            // written with its alias.
            if (atom.getAliasstr() != null) {
                return atom.getAliasstr(); //pseudoatom alias string
            }
            if (atom.getAtno() == 132) {
                return Q_ATOM.getSymbol(); //Q
            }
            if (atom.getAtno() == 133) {
                return STAR_ATOM.getSymbol(); //star
            }
            return "";
        }

        /**
         * Whether the atom has X alias string. Used for ignoring this pseudo
         * atom.
         */
        public static boolean hasXAlias(MolAtom atom) {
            // The match is case-sensitive, so an alias "x" does not count.
            return atom.getAliasstr() == null ? false
                    : atom.getAliasstr().equals(PSEUDOX_ATOM.getSymbol());
        }
    }

    
}
