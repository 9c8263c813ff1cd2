package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File format: SMILES, and SMARTS in query mode (setQuerySmarts).
 * Reads atoms, bonds, branches, ring closures, bracket atoms, '.'
 * fragments, tetrahedral ('@', '@@') and double bond ('/', '\') stereo, and
 * reactions (reactants&gt;agents&gt;products) through SmilesImportX.
 */
public class SmilesImport implements CallbackIface {

    // the position where reading goes on after a reaction (readReac sets it)
    int parsePosition;
    // cis/trans stereo was read
    boolean cisTransRead;
    // tetrahedral stereo was read
    boolean tetrahedralRead;
    // end of the reactants (the first '>'), -1 if the SMILES is no reaction
    int reactantsEnd;
    // end of the agents (the second '>')
    int agentsEnd;
    // end of the SMILES (or reaction SMILES)
    int smilesEnd;
    // the cis/trans flags of small-ring double bonds of the SMILES read last
    // are fixed already (fixCisInSmallRings)
    boolean smallRingCisFixed;
    // query mode: the input is SMARTS
    boolean querySmarts;
    // the molecule's valence-check state, saved before parsing and given back at the end
    boolean vcstate;

    private static final String BOND_CHARS = "-=#:/\\";
    private static final String QUERY_BOND_CHARS = "-=#:/\\~@!,;&?";
    // the implicit hydrogen (or lone pair) among the neighbours of a stereo centre
    private static final int IMPLICIT_H = Integer.MAX_VALUE;

    private record Ring(MolAtom atom, String bond, int bondStart) {
    }

    private record Directional(MolBond bond, MolAtom first, int dir) {
    }

    // the state of reading one SMILES (prepareSmiles resets it)
    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<Boolean> aromatic = new ArrayList<>();
    // each atom's neighbours (indexes in atoms) as written; a ring closure's
    // place holds -1 - its number until it closes
    private final List<List<Integer>> neighbours = new ArrayList<>();
    // stereo centres: atom index, {1 for '@@', 1 if an atom precedes it}
    private final Map<Integer, int[]> chirality = new HashMap<>();
    private final Map<Integer, Ring> rings = new HashMap<>();
    private final List<Directional> directional = new ArrayList<>();
    private int groups;

    /**
     * Sets query mode: the input is read as SMARTS.
     */
    public void setQuerySmarts(boolean querySmarts) {
        this.querySmarts = querySmarts;
    }

    /**
     * A molecule that can take whatever the input holds: R-group
     * definitions, reactions.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Reads a SMILES and what follows it into a molecule. A reaction SMILES
     * needs an RxnMolecule, or an RgMolecule (createMol) whose root becomes
     * one.
     *
     * @return true when the stereo read is whole: absolute, or without
     * tetrahedral centres
     */
    public boolean readMol(String smiles, Molecule mol) throws IOException {
        // Valence checking is off while atoms and bonds are added one by one, because half-built
        // atoms would fail it. The state is given back and checked once at the end.
        vcstate = mol.isValenceCheckEnabled();
        mol.setValenceCheckEnabled(false);
        mol.setInputFormat(querySmarts ? "smarts" : "smiles");
        // The ends are found first, so the "|...|" block after the SMILES is known before any
        // parsing. Example: "CC>O>CO |a|" gives reactantsEnd 2, agentsEnd 4 and smilesEnd 7.
        findEnds(smiles);
        List<String> featureLines = new ArrayList<>();
        readAfterSmiles(smiles, smilesEnd, featureLines);
        boolean res;
        if (reactantsEnd >= 0) {
            res = SmilesImportX.readReac(this, smiles, mol);
            // In query mode the reaction's components go through joinCommonRxnComponents, and the
            // components left empty are dropped.
            if (querySmarts) {
                RxnMolecule rxn = CxsmilesImport.getRxnMolecule(mol);
                SmilesImportX.joinCommonRxnComponents(rxn);
                rxn.removeEmptyComponents();
            }
        } else {
            // Only the text before the first space or tab is the SMILES.
            String s = smiles.substring(0, smilesEnd);
            prepareSmiles(s);
            res = importSmiles(s, mol);
        }
        for (String line : featureLines) {
            // Position 1 skips the block's opening '|'. The features are read after the atoms and
            // bonds exist.
            readExtendedFeatures(1, line, mol);
        }
        mol.setValenceCheckEnabled(vcstate);
        // The check runs only now, on the whole molecule.
        mol.valenceCheck();
        return res;
    }

    // sets reactantsEnd, agentsEnd and smilesEnd
    private void findEnds(String smiles) throws MolFormatException {
        reactantsEnd = -1;
        agentsEnd = -1;
        int depth = 0;
        for (smilesEnd = 0; smilesEnd < smiles.length(); smilesEnd++) {
            char ch = smiles.charAt(smilesEnd);
            // A '>' inside brackets belongs to a SMARTS atom, not to the reaction. A space or tab
            // ends the SMILES.
            if (ch == ' ' || ch == '\t') {
                break;
            } else if (ch == '[') {
                depth++;
            } else if (ch == ']') {
                depth--;
            } else if (ch == '>' && depth == 0 && agentsEnd < 0) {
                if (reactantsEnd < 0) {
                    reactantsEnd = smilesEnd;
                } else {
                    agentsEnd = smilesEnd;
                }
            }
        }
        // A single '>' is an error. More than two '>' pass here.
        if (reactantsEnd >= 0 && agentsEnd < 0) {
            throw new MolFormatException("Reaction SMILES needs two '>': " + smiles);
        }
    }

    /**
     * Copies the settings of src.
     */
    void copySettings(SmilesImport src) {
        querySmarts = src.querySmarts;
    }

    /**
     * Prepares for reading one SMILES.
     */
    void prepareSmiles(String smiles) {
        atoms.clear();
        aromatic.clear();
        neighbours.clear();
        chirality.clear();
        rings.clear();
        directional.clear();
        groups = 0;
        cisTransRead = false;
        tetrahedralRead = false;
        smallRingCisFixed = false;
    }

    /**
     * Reads what follows the SMILES from pos0: the "|...|" block goes into
     * featureLines.
     *
     * @return where reading stopped
     */
    int readAfterSmiles(String s, int pos0, List<String> featureLines) {
        int pos = pos0;
        while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t')) {
            pos++;
        }
        if (pos < s.length() && s.charAt(pos) == '|') {
            int end = pos + 1;
            for (; end < s.length() && s.charAt(end) != '|'; end++) {
                if (s.charAt(end) == '{') {
                    // an R-group definition, which may hold its own block
                    int close = s.indexOf('}', end);
                    // Without a '}' the rest of s is taken. Without a closing '|' the block runs
                    // to the end of s.
                    end = close < 0 ? s.length() : close;
                }
            }
            // The stored line keeps its bars, which is why readExtendedFeatures is called from
            // position 1.
            featureLines.add(s.substring(pos, Math.min(end + 1, s.length())));
            pos = end + 1;
        }
        return pos;
    }

    /**
     * Reads the extended features of the block s from pos into m; the plain
     * SMILES reader skips them.
     *
     * @return the position after the features
     */
    int readExtendedFeatures(int pos, String s, Molecule m) throws IOException {
        return s.length();
    }

    /**
     * Sets the absolute stereo flag: a plain SMILES does not say that its
     * stereo centres are absolute.
     *
     * @return true when the stereo is whole: absolute, or no tetrahedral
     * centre was read
     */
    boolean setAbsStereoFlag(MoleculeGraph mol) {
        mol.setAbsStereo(false);
        return !tetrahedralRead;
    }

    /**
     * Reads one SMILES, no reaction, into mol.
     *
     * @return what setAbsStereoFlag returns
     */
    boolean importSmiles(String smiles, Molecule mol) throws MolFormatException {
        int n = smiles.length();
        // bondAt[n - i] is the index of the bond written at position i
        int[] bondAt = new int[n + 1];
        // These are the atoms that open branches; a ')' returns to the atom on top.
        Deque<MolAtom> branches = new ArrayDeque<>();
        MolAtom prev = null;
        // This is the bond expression waiting for the next atom or ring closure; null means none
        // was written.
        String bond = null;
        int bondStart = -1;
        int group = 0;
        int i = 0;
        while (i < n) {
            char ch = smiles.charAt(i);
            // In SMARTS, a '(' before the first atom of a component opens a component group. Its
            // atoms get the query property "c" with the group number.
            if (ch == '(' && prev == null && querySmarts && group == 0) {
                // component-level grouping
                group = ++groups;
                i++;
            } else if (ch == '(') {
                if (prev == null) {
                    throw new MolFormatException("Branch without an atom at " + i + " in " + smiles);
                }
                branches.push(prev);
                i++;
            } else if (ch == ')') {
                if (!branches.isEmpty()) {
                    prev = branches.pop();
                } else if (group != 0) {
                    group = 0;
                    prev = null;
                } else {
                    throw new MolFormatException("Unmatched ')' at " + i + " in " + smiles);
                }
                i++;
            } else if (ch == '.') {
                // A '.' starts a new fragment: the next atom gets no bond to prev.
                prev = null;
                i++;
            } else if ((querySmarts ? QUERY_BOND_CHARS : BOND_CHARS).indexOf(ch) >= 0) {
                bondStart = i;
                while (i < n && (querySmarts ? QUERY_BOND_CHARS : BOND_CHARS).indexOf(smiles.charAt(i)) >= 0) {
                    i++;
                }
                bond = smiles.substring(bondStart, i);
            } else if (Character.isDigit(ch) || ch == '%') {
                int num;
                if (ch == '%') {
                    // A '%' takes exactly two digits: "%12" is ring 12, and "%1" is an error.
                    if (i + 2 >= n || !Character.isDigit(smiles.charAt(i + 1))
                            || !Character.isDigit(smiles.charAt(i + 2))) {
                        throw new MolFormatException("Bad ring closure at " + i + " in " + smiles);
                    }
                    num = Integer.parseInt(smiles.substring(i + 1, i + 3));
                    i += 3;
                } else {
                    num = ch - '0';
                    i++;
                }
                if (prev == null) {
                    throw new MolFormatException("Ring closure without an atom in " + smiles);
                }
                // The first use of a number opens the ring; the second closes it and frees the
                // number for reuse.
                Ring ring = rings.remove(num);
                int p = atoms.indexOf(prev);
                if (ring == null) {
                    rings.put(num, new Ring(prev, bond, bondStart));
                    // The placeholder keeps the closure's written place in prev's neighbour order,
                    // which the stereo parity depends on.
                    neighbours.get(p).add(-1 - num);
                } else {
                    // A bond written at the closure wins over one written at the opening. The atom
                    // before the bond symbol goes first, so a '/' or '\' keeps its direction.
                    boolean here = bond != null;
                    bond(mol, here ? prev : ring.atom, here ? ring.atom : prev,
                            here ? bond : ring.bond);
                    mark(bondAt, here ? bond : ring.bond, here ? bondStart : ring.bondStart, mol);
                    List<Integer> ringNeighbours = neighbours.get(atoms.indexOf(ring.atom));
                    // The placeholder becomes the partner atom, in the same place.
                    ringNeighbours.set(ringNeighbours.indexOf(-1 - num), p);
                    neighbours.get(p).add(atoms.indexOf(ring.atom));
                }
                bond = null;
            } else {
                // closingBracket counts nested brackets, so a SMARTS atom may hold bracketed atoms
                // inside it.
                int end = ch == '[' ? closingBracket(smiles, i) + 1 : organicEnd(smiles, i);
                MolAtom atom = ch == '[' ? bracketAtom(smiles.substring(i, end), prev != null)
                        : organicAtom(smiles.substring(i, end));
                mol.add(atom);
                if (group != 0) {
                    atom.setQProp("c", group);
                }
                int index = atoms.size() - 1;
                if (prev != null) {
                    bond(mol, prev, atom, bond);
                    mark(bondAt, bond, bondStart, mol);
                    neighbours.get(atoms.indexOf(prev)).add(index);
                    // The preceding atom goes first in the new atom's neighbour order, ahead of an
                    // implicit H that bracketAtom put there.
                    neighbours.get(index).add(0, atoms.indexOf(prev));
                }
                bond = null;
                prev = atom;
                i = end;
            }
        }
        // An unclosed ring, branch or group, or a trailing bond, makes the whole SMILES fail.
        if (!rings.isEmpty()) {
            throw new MolFormatException("Unclosed ring " + rings.keySet() + " in " + smiles);
        }
        if (!branches.isEmpty() || group != 0) {
            throw new MolFormatException("Unclosed branch in " + smiles);
        }
        if (bond != null) {
            throw new MolFormatException("Bond without an atom at the end of " + smiles);
        }
        // Parities need every ring placeholder replaced, so they come after the whole string is
        // read.
        setParities();
        setCisTrans(mol);
        if (querySmarts) {
            SmilesImportX.setupQueryStringsForCT(mol, smiles, bondAt);
        }
        // This runs only after setCisTrans, as fixCisInSmallRings with marked set touches flagged
        // bonds only.
        if (cisTransRead) {
            fixCisInSmallRings(mol, true);
            smallRingCisFixed = true;
        }
        return setAbsStereoFlag(mol);
    }

    // index of the ']' that closes the '[' at i
    private static int closingBracket(String smiles, int i) throws MolFormatException {
        int depth = 0;
        for (int j = i; j < smiles.length(); j++) {
            if (smiles.charAt(j) == '[') {
                depth++;
            } else if (smiles.charAt(j) == ']' && --depth == 0) {
                return j;
            }
        }
        throw new MolFormatException("Unclosed '[' at " + i + " in " + smiles);
    }

    // end of the organic subset atom at i
    private int organicEnd(String smiles, int i) throws MolFormatException {
        // Two-letter symbols are tested first, so "Cl" is not read as C followed by l.
        if (smiles.startsWith("Cl", i) || smiles.startsWith("Br", i)) {
            return i + 2;
        }
        // 'a' and 'A' (any aromatic and any aliphatic atom) are accepted in SMARTS only.
        if ((querySmarts ? "BCNOPSFIbcnops*aA" : "BCNOPSFIbcnops*").indexOf(smiles.charAt(i)) >= 0) {
            return i + 1;
        }
        throw new MolFormatException("Unknown element or character '" + smiles.charAt(i) + "' at " + i
                + " in " + smiles);
    }

    private MolAtom organicAtom(String symbol) {
        char ch = symbol.charAt(0);
        boolean lower = Character.isLowerCase(ch);
        // '*', 'a' and 'A' all get atomic number 131, as '*' does in brackets.
        MolAtom atom = newAtom("*aA".indexOf(ch) >= 0 ? 131 : PeriodicSystem.getAtomicNumber(symbol), lower);
        if (querySmarts && ch != '*') {
            // The aromaticity query is 1 for a lowercase symbol and 2 for uppercase, so 'a' gets 1
            // and 'A' gets 2.
            atom.setQueryAromaticity(lower ? 1 : 2);
        }
        return atom;
    }

    private MolAtom newAtom(int atno, boolean isAromatic) {
        MolAtom atom = new MolAtom(atno);
        if (querySmarts) {
            // a query atom's hydrogens are its H query property
            atom.setHcount(0);
        }
        // atoms, aromatic and neighbours stay parallel by index; all three grow by one here.
        atoms.add(atom);
        aromatic.add(isAromatic);
        neighbours.add(new ArrayList<>());
        return atom;
    }

    // a bracket atom: [isotope symbol chirality hcount charge :map], or a
    // SMARTS atom expression in query mode
    private MolAtom bracketAtom(String text, boolean preceded) throws MolFormatException {
        if (querySmarts) {
            MolAtom atom = newAtom(131, false);
            // The whole bracket text becomes the atom's query string. aromatic follows the query
            // aromaticity, so bonds without a symbol come out right.
            SmartsAtomQuerifier.setQuerystr(atom, text);
            aromatic.set(atoms.size() - 1, atom.getQueryAromaticity() == 1);
            return atom;
        }
        int p = 1;
        int isotope = 0;
        // Every loop and lookahead stops at the closing ']', so no index runs past text. Example:
        // "[13CH3+:5]" gives isotope 13, C, three H, charge +1 and map 5.
        while (Character.isDigit(text.charAt(p))) {
            isotope = 10 * isotope + text.charAt(p++) - '0';
        }
        String symbol = text.substring(p, p + 1);
        // A two-letter symbol must be a known element, so "[Cs]" is caesium and "[CH]" is carbon.
        // "se", "as" and "te" are the aromatic two-letter forms.
        if (Character.isUpperCase(text.charAt(p)) && Character.isLowerCase(text.charAt(p + 1))
                && PeriodicSystem.getAtomicNumber(text.substring(p, p + 2)) > 0
                || text.startsWith("se", p) || text.startsWith("as", p) || text.startsWith("te", p)) {
            symbol = text.substring(p, p + 2);
        }
        p += symbol.length();
        int atno = "*".equals(symbol) ? 131 : PeriodicSystem.getAtomicNumber(symbol);
        boolean lower = Character.isLowerCase(symbol.charAt(0));
        // Lowercase is allowed only for the symbols in this list. Atomic number 0 means an unknown
        // symbol.
        if (atno == 0 || lower && !List.of("b", "c", "n", "o", "p", "s", "se", "as", "te").contains(symbol)) {
            throw new MolFormatException("Unknown element '" + symbol + "' in " + text);
        }
        MolAtom atom = newAtom(atno, lower);
        atom.setMassno(isotope);
        int index = atoms.size() - 1;
        if (text.charAt(p) == '@') {
            // A second '@' makes it '@@'. Whether an atom precedes decides where setParities puts
            // an implicit H.
            boolean clockwise = text.charAt(++p) == '@';
            p += clockwise ? 1 : 0;
            chirality.put(index, new int[] {clockwise ? 1 : 0, preceded ? 1 : 0});
        }
        int hcount = 0;
        if (text.charAt(p) == 'H') {
            hcount = 1;
            // A bare 'H' is one hydrogen. Only one digit is read after it.
            if (Character.isDigit(text.charAt(++p))) {
                hcount = text.charAt(p++) - '0';
            }
            // The H takes its written place among the neighbours.
            neighbours.get(index).add(IMPLICIT_H);
        }
        atom.setHcount(hcount);
        if (text.charAt(p) == '+' || text.charAt(p) == '-') {
            char sign = text.charAt(p++);
            int charge = 1;
            // "+2" and "++" both give 2; a bare sign gives 1.
            if (Character.isDigit(text.charAt(p))) {
                charge = 0;
                while (Character.isDigit(text.charAt(p))) {
                    charge = 10 * charge + text.charAt(p++) - '0';
                }
            } else {
                while (text.charAt(p) == sign) {
                    charge++;
                    p++;
                }
            }
            atom.setCharge(sign == '+' ? charge : -charge);
        }
        if (text.charAt(p) == ':') {
            int map = 0;
            while (Character.isDigit(text.charAt(++p))) {
                map = 10 * map + text.charAt(p) - '0';
            }
            atom.setAtomMap(map);
        }
        // Anything left before the ']' is an error.
        if (p != text.length() - 1) {
            throw new MolFormatException("Cannot read bracket atom " + text);
        }
        return atom;
    }

    // makes the bond written between a1 and a2
    private MolBond bond(Molecule mol, MolAtom a1, MolAtom a2, String expr) throws MolFormatException {
        int type = 1;
        int dir = 0;
        String query = null;
        if (expr == null) {
            // With no bond symbol, two atoms written aromatic get an aromatic bond (4); all others
            // get a single bond.
            type = aromatic.get(atoms.indexOf(a1)) && aromatic.get(atoms.indexOf(a2)) ? 4 : 1;
        } else if (expr.length() == 1 && "-=#:".indexOf(expr) >= 0) {
            // '-', '=', '#' and ':' give types 1 to 4 by their place in the string.
            type = "-=#:".indexOf(expr) + 1;
        } else if (expr.equals("/") || expr.equals("\\")) {
            // '/' and '\' make single bonds. Their direction counts from a1, the atom written
            // before the symbol.
            dir = expr.equals("/") ? 1 : -1;
        } else if (querySmarts) {
            // Any other SMARTS expression becomes the query string of a single-typed query bond.
            query = expr;
        } else {
            throw new MolFormatException("Unknown bond '" + expr + "'");
        }
        MolBond b = querySmarts ? new QueryBond(a1, a2, type) : new MolBond(a1, a2, type);
        if (query != null) {
            ((QueryBond) b).setQuerystr(query);
        }
        mol.add(b);
        if (dir != 0) {
            directional.add(new Directional(b, a1, dir));
        }
        return b;
    }

    // marks the positions of the bond expression with the bond made last
    private static void mark(int[] bondAt, String expr, int start, Molecule mol) {
        // A bond with no written expression marks nothing. This must follow the bond() call, as it
        // takes mol's last bond.
        if (expr != null) {
            for (int k = start; k < start + expr.length(); k++) {
                bondAt[bondAt.length - 1 - k] = mol.getBondCount() - 1;
            }
        }
    }

    // parities of the '@' and '@@' centres (see MolAtom)
    private void setParities() {
        for (Map.Entry<Integer, int[]> centre : chirality.entrySet()) {
            List<Integer> written = neighbours.get(centre.getKey());
            if (written.size() == 3) {
                // an implicit H or lone pair stands right after the preceding atom
                written.add(centre.getValue()[1], IMPLICIT_H);
            }
            // A centre without four neighbours after that gets no parity.
            if (written.size() != 4) {
                continue;
            }
            // This is the parity of the written order; IMPLICIT_H sorts last, as the largest
            // index. Example: neighbours 0, 2, 3, 1 have two inversions, which is even.
            int inversions = 0;
            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    inversions += written.get(i) > written.get(j) ? 1 : 0;
                }
            }
            // '@' seen from the first neighbour is clockwise with it away,
            // as the MDL parity's three are with the highest away
            boolean odd = (inversions % 2 == 1) ^ (centre.getValue()[0] == 1);
            // The flag is 1 for odd and 2 for even, in the low three flag bits.
            atoms.get(centre.getKey()).setFlags(odd ? 1 : 2, 7);
            tetrahedralRead = true;
        }
    }

    // cis/trans flags of the double bonds with '/' or '\' bonds at both ends
    private void setCisTrans(Molecule mol) {
        for (MolBond b : mol.getBondArray()) {
            int[] up1 = new int[1];
            int[] up2 = new int[1];
            MolAtom l1 = directionalLigand(b, b.getAtom1(), up1);
            MolAtom l2 = directionalLigand(b, b.getAtom2(), up2);
            // Example: F/C=C/F. At the first carbon the '/' starts at F, so up is -1; at the
            // second it starts at the carbon, so up is +1. They differ, so the bond gets 64; equal
            // values give 128, the value fixCisInSmallRings uses for cis.
            if (b.getType() == 2 && l1 != null && l2 != null) {
                b.setFlags(b.transformCT(l1, l2, up1[0] == up2[0] ? 128 : 64), 448);
                cisTransRead = true;
            }
        }
    }

    // the ligand of end joined to it by a '/' or '\' bond other than b, with
    // up[0] 1 if the ligand is above end, -1 if below
    private MolAtom directionalLigand(MolBond b, MolAtom end, int[] up) {
        // Only the first '/' or '\' bond at end is used.
        for (Directional dir : directional) {
            MolBond db = dir.bond();
            if (db != b && (db.getAtom1() == end || db.getAtom2() == end)) {
                MolAtom ligand = db.getAtom1() == end ? db.getAtom2() : db.getAtom1();
                // The sign turns when the bond was written towards end.
                up[0] = dir.first() == end ? dir.dir() : -dir.dir();
                return ligand;
            }
        }
        return null;
    }

    /**
     * A double bond in a ring of fewer than 8 atoms can only be cis: sets
     * its cis flag, against its ring neighbours. With marked, only the
     * bonds that have cis/trans flags already are set.
     */
    void fixCisInSmallRings(Molecule m, boolean marked) {
        int[][] ctab = m.getCtab();
        for (MolBond b : m.getBondArray()) {
            // Bonds other than double are skipped. With marked set, double bonds without cis/trans
            // flags (mask 448) are skipped too.
            if (b.getType() != 2 || marked && (b.getFlags() & 448) == 0) {
                continue;
            }
            int[] path = ringPath(ctab, m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()));
            // path holds both ends, so its length is the ring size: 7 or fewer atoms.
            if (path != null && path.length < 8) {
                // path[1] and path[path.length - 2] are the ring neighbours of the two ends.
                b.setFlags(b.transformCT(m.getAtom(path[1]), m.getAtom(path[path.length - 2]), 128), 448);
            }
        }
    }

    // the shortest path from a1 to a2 that does not take their bond, or null
    private static int[] ringPath(int[][] ctab, int a1, int a2) {
        int[] from = new int[ctab.length];
        Arrays.fill(from, -1);
        Deque<Integer> queue = new ArrayDeque<>();
        // The breadth-first search is seeded with a1's other neighbours, so the direct bond is
        // never taken and the first path found is the shortest.
        for (int j : ctab[a1]) {
            if (j != a2) {
                from[j] = a1;
                queue.add(j);
            }
        }
        from[a1] = a1;
        while (!queue.isEmpty() && from[a2] < 0) {
            int k = queue.poll();
            for (int j : ctab[k]) {
                if (from[j] < 0) {
                    from[j] = k;
                    queue.add(j);
                }
            }
        }
        // The result is null when a1 and a2 share no ring.
        if (from[a2] < 0) {
            return null;
        }
        List<Integer> path = new ArrayList<>();
        // The path is rebuilt from a2 back along from, then a1 is put in front.
        for (int k = a2; k != a1; k = from[k]) {
            path.add(0, k);
        }
        path.add(0, a1);
        return path.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Index of the first '/' or '\' in a bond query string, or -1.
     */
    static int checkUpDownBondInQueryString(String querystr) {
        if (querystr == null) {
            return -1;
        }
        int up = querystr.indexOf('/');
        int down = querystr.indexOf('\\');
        // This returns the smaller non-negative index: "=/" gives 1 and "\=/" gives 0.
        return up < 0 || down >= 0 && down < up ? down : up;
    }

    /**
     * "readSmartsAtom": reads a bracketed SMARTS atom and returns it.
     */
    public Object callback(String name, Object arg) {
        if (!"readSmartsAtom".equals(name)) {
            throw new IllegalArgumentException("Unknown callback: " + name);
        }
        // This leaves the reader in query mode. The text is read as a whole SMARTS, and its first
        // atom is returned.
        querySmarts = true;
        Molecule m = new Molecule();
        try {
            readMol((String) arg, m);
        } catch (IOException ex) {
            // callback cannot throw IOException, so the exception is wrapped unchecked.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        return m.getAtom(0);
    }
}
