package beldetia.struc;

/**
 * The elements.
 */
public final class PeriodicSystem {

    private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca"
            + " Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd"
            + " In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os"
            + " Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf"
            + " Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ");

    private PeriodicSystem() {
    }

    /**
     * The atomic number of an element symbol, written in either case
     * ("Cl", "cl", "c"), or 0 if there is no such element.
     */
    public static int getAtomicNumber(String symbol) {
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equalsIgnoreCase(symbol)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The usual valences of the SMILES organic subset elements, lowest first;
     * empty for other elements.
     */
    static int[] getValences(int atno) {
        switch (atno) {
            case 5:
                return new int[] {3};
            case 6:
                return new int[] {4};
            case 7:
            case 15:
                return new int[] {3, 5};
            case 8:
                return new int[] {2};
            case 16:
                return new int[] {2, 4, 6};
            case 9:
            case 17:
            case 35:
            case 53:
                return new int[] {1};
            default:
                return new int[0];
        }
    }
}
