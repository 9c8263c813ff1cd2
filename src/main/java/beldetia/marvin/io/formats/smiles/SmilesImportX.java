/*
 * Builds a reaction from reaction SMILES and post-processes what the SMILES importer produced.
 * readReac cuts the string at the '>' positions recorded in the SmilesImport, imports each piece
 * with that same importer, and adds one reaction component per fragment. setupQueryStringsForCT
 * matches each bond's up/down query string back to its place in the SMILES text, then marks the
 * directional bonds on the far side of the adjacent double bond. joinCommonRxnComponents merges
 * components of the same role whose first atoms carry an equal non-negative "c" query property.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.io.IOException;
import java.util.BitSet;

/**
 * Helper methods for reaction SMILES import.
 *
 */

public class SmilesImportX {

    /**
     * Needs si.reactantsEnd, si.agentsEnd and si.smilesEnd already set for this string. Returns
     * the AND of every piece's importSmiles result, and leaves si's cis/trans and tetrahedral
     * flags as the OR over all pieces.
     */
    static boolean readReac(SmilesImport si, String smiles, Molecule mol)
            throws IOException {
        RxnMolecule rxn = null;
        RgMolecule rg = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            } else {
                MPropertyContainer nodeProps = mol.properties();
                rxn = new RxnMolecule();
                rg.setRoot(rxn);
                MPropertyContainer rxnProps = rg.properties();
                String[] keys = nodeProps.getKeys();
                for (int i = 0; i < keys.length; ++i) {
                    rxnProps.set(keys[i], nodeProps.get(keys[i]));
                }
            }
            rg.setDim(0);
            rg.setInputFormat(mol.getInputFormat());
        }
        // Any other molecule type cannot hold a reaction, so import fails with MolFormatException.
        if (rxn == null) {
            throw new MolFormatException("Cannot import reaction SMILES into non-reaction molecule");
        }
        rxn.setDim(0);
        String componentSmiles[] = new String[3];
        int reactantsEnd = si.reactantsEnd;
        int agentsEnd = si.agentsEnd;
        int rxnEnd = si.smilesEnd;
        // Example: "CC>O>CO" with reactantsEnd 2, agentsEnd 4 and smilesEnd 7 gives reactants
        // "CC", agents "O" and products "CO"; both '>' characters are excluded.
        componentSmiles[CxsmilesImport.REACTANTS] = smiles.substring(0, reactantsEnd);
        componentSmiles[CxsmilesImport.PRODUCTS] = smiles.substring(agentsEnd + 1, rxnEnd);
        componentSmiles[CxsmilesImport.AGENTS] = smiles.substring(reactantsEnd + 1, agentsEnd);
        boolean andstereo = true;
        boolean ctstereo = false;
        boolean tetstereo = false;
        int start = 0;
        // j is used both as the componentSmiles index and as the role passed to addComponent, so
        // the three role constants must be 0 to 2.
        for (int j = 0; j < 3; ++j) {
            int n = 0;
            start = 0;
            // A role string may contain further '>' characters, and each piece between them is
            // imported separately; an empty role string gives no pieces and no components.
            while (n >= 0 && start < componentSmiles[j].length()) {
                Molecule mol0 = null;
                n = componentSmiles[j].indexOf('>', start);
                String s = n >= 0 ? componentSmiles[j].substring(start, n) : componentSmiles[j].substring(start);
                start = n + 1;
                mol0 = new Molecule();
                si.prepareSmiles(s);
                andstereo &= si.importSmiles(s, mol0);
                // The importer is reused, so cisTransRead and tetrahedralRead describe only the
                // last piece; they are accumulated here and written back at the end.
                ctstereo |= si.cisTransRead;
                tetstereo |= si.tetrahedralRead;
                // Absolute stereo on any single piece marks the whole reaction as absolute.
                if (mol0.isAbsStereo()) {
                    rxn.setAbsStereo(true);
                }
                int m = mol0.getFragCount();
                int atomCount = mol0.getAtomCount();
                int bondCount = mol0.getBondCount();
                // frags holds a fragment id per atom. Each pass takes the fragment of the
                // lowest-indexed atom not yet used, and sets that fragment's ids to -1. Example:
                // ids [0,1,0] give a first component with atoms 0 and 2, then one with atom 1.
                int[] frags = mol0.getFragIds(1);
                for (int i = 0; i < m; ++i) {
                    Molecule comp = new Molecule();
                    comp.setDim(0);
                    int iFrag = -1;
                    for (int k = 0; k < atomCount && iFrag < 0; ++k) {
                        if (frags[k] >= 0) {
                            iFrag = frags[k];
                        }
                    }
                    for (int k = 0; k < atomCount; ++k) {
                        if (frags[k] == iFrag) {
                            comp.add(mol0.getAtom(k));
                            frags[k] = -1;
                        }
                    }
                    // A bond is taken when its first atom is in this component; a bond cannot link
                    // two fragments, so checking one end is enough.
                    for (int k = 0; k < bondCount; ++k) {
                        MolBond b = mol0.getBond(k);
                        if (comp.contains(b.getAtom1())) {
                            comp.add(b);
                        }
                    }
                    comp.setInputFormat(rxn.getInputFormat());
                    comp.setAbsStereo(mol0.isAbsStereo());
                    rxn.addComponent(comp, j);
                }
            }
        }
        // parsePosition is left just past the reaction SMILES, for example where extension text
        // follows, or 0 when the string ends there.
        si.parsePosition = smiles.length() > rxnEnd ? rxnEnd + 1 : 0;
        if (rg != null) {
            rg.setRoot(rxn);
            if (rxn.isAbsStereo()) {
                rg.setAbsStereo(true);                
            }
        }
        si.cisTransRead = ctstereo;
        si.tetrahedralRead = tetstereo;
        return andstereo;
    }
    
    /**
     * For each bond whose query string holds an up/down marker, finds that string in smiles and
     * looks for an '=' just before or after it, possibly across a bracket atom. The directional
     * bond beyond that double bond is then given a query string. bondAt maps the string length
     * minus a character position to a bond index.
     */
    static void setupQueryStringsForCT(MoleculeGraph mol, String smiles, int bondAt[]) {
        int num = 0;
        for (int i = 0; i < mol.getBondCount(); i++)
            if (SmilesImport.checkUpDownBondInQueryString(mol.getBond(i).getQuerystr()) != -1)
                num++;
        // The first loop sizes the array, and the second fills it with the indices of the same
        // bonds.
        int bonds[] = new int[num];
        for (int i = 0, j = 0; i < mol.getBondCount(); i++)
            if (SmilesImport.checkUpDownBondInQueryString(mol.getBond(i).getQuerystr()) != -1)
                bonds[j++] = i;
        // Marks start positions already claimed, so that bonds with identical query strings are
        // matched to successive occurrences instead of all to the first.
        BitSet bits = new BitSet(smiles.length());
        for (int i = 0; i < bonds.length; i++) {
            QueryBond qb = (QueryBond) mol.getBond(bonds[i]);
            String qs = qb.getQuerystr();
            int pos = smiles.indexOf(qs);
            while (bits.get(pos))
                pos = smiles.indexOf(qs, pos + 1);
            bits.set(pos);
            int whereSearchBond = -1;
            // An '=' two or three characters back means only a one- or two-character atom lies
            // between the double bond and the query string.
            if (pos - 2 >= 0 && smiles.charAt(pos - 2) == '=')
                whereSearchBond = pos - 2;
            else if (pos - 3 >= 0 && smiles.charAt(pos - 3) == '=')
                whereSearchBond = pos - 3;
            if (whereSearchBond == -1) {
                // Otherwise a bracket atom may stand in between; findMatching walks back to its
                // '[' and the character before that is checked for '='.
                if (pos - 2 >= 0 && smiles.charAt(pos - 2) == ']') {
                    int k = findMatching(smiles, pos - 3, '[', ']', -1);
                    if (k - 1 >= 0 && smiles.charAt(k - 1) == '=')
                        whereSearchBond = k - 1;
                }
            }
            if (whereSearchBond == -1) {
                if (pos - 3 >= 0 && smiles.charAt(pos - 3) == ']') {
                    int k = findMatching(smiles, pos - 4, '[', ']', -1);
                    if (k - 1 >= 0 && smiles.charAt(k - 1) == '=')
                        whereSearchBond = k - 1;
                }
            }
            if (whereSearchBond != -1) {
                locateCTBondBefore(mol, smiles, whereSearchBond, bondAt);
            }
            whereSearchBond = -1;
            int pos2 = pos + qs.length() - 1;
            // When the query bond opens a branch, an '=' right after the matching ')' is the
            // double bond, and the query string's slashes are swapped.
            if (pos - 1 >= 0 && smiles.charAt(pos - 1) == '(') {
                int k = findMatching(smiles, pos, ')', '(', 1);
                if (k != -1 && k + 1 < smiles.length() && smiles.charAt(k + 1) == '=') {
                    whereSearchBond = k + 1;
                    qb.setQuerystr(flipBondInString(qs));
                }
            }
            // pos2 is the last character of the query string, so an '=' at pos2 + 2 has exactly
            // one character between them.
            if (whereSearchBond == -1 && pos2 + 2 < smiles.length() && smiles.charAt(pos2 + 2) == '=') {
                whereSearchBond = pos2 + 2;
            }
            if (whereSearchBond == -1) {
                if (pos2 + 1 < smiles.length() && smiles.charAt(pos2 + 1) == '[') {
                    int k = findMatching(smiles, pos2 + 2, ']', '[', 1);
                    if (k != -1 && k + 1 < smiles.length() && smiles.charAt(k + 1) == '=') {
                        whereSearchBond = k + 1;
                    }
                }
            }
            if (whereSearchBond != -1) {
                locateCTBondAfter(mol, smiles, whereSearchBond, bondAt);
            }
        }
    }
    /**
     * Scans backward from just before start and skips bracket atoms and parenthesised branches. It
     * stops at the first '/' or '\' whose bond is a QueryBond, and gives it that slash as query
     * string unless it already has one.
     */
    private static void locateCTBondBefore(MoleculeGraph mol, String smiles, int start, int bondAt[]) {
        final int length = smiles.length();
        for (int i = start - 1; i >= 0; i--) {
            char c = smiles.charAt(i);
            if (c == '\\' || c == '/') {
                if (mol.getBond(bondAt[length - i]) instanceof QueryBond) {
                    QueryBond cb = (QueryBond) mol.getBond(bondAt[length - i]);
                    if (cb.getQuerystr() == null) {
                        cb.setQuerystr(String.valueOf(c));
                    }
                    return;
                }
            } else if (c == ']') {
                // findMatching returns the opening position, and the loop's decrement then moves
                // past it; a -1 result ends the loop.
                i = findMatching(smiles, i - 1, '[', ']', -1);
            } else if (c == ')') {
                i = findMatching(smiles, i - 1, '(', ')', -1);
            }
        }
    }
    /**
     * Forward counterpart of locateCTBondBefore. It skips only bracket atoms, returns when a
     * bracket is unclosed, and also sets flags on a single bond.
     */
    private static void locateCTBondAfter(MoleculeGraph mol, String smiles, int start, int bondAt[]) {
        final int length = smiles.length();
        for (int i = start + 1; i < length; i++) {
            char c = smiles.charAt(i);
            if (c == '\\' || c == '/') {
                if (mol.getBond(bondAt[length - i]) instanceof QueryBond) {
                    QueryBond cb = (QueryBond) mol.getBond(bondAt[length - i]);
                    boolean isSingleBond = cb.getType() == 1;
                    if (cb.getQuerystr() == null) {
                        cb.setQuerystr(String.valueOf(c));
                    }
                    if (isSingleBond) {
                        cb.setFlags(1, 15);
                    }
                    return;
                }
            } else if (c == '[') {
                i = findMatching(smiles, i + 1, ']', '[', 1);
                if (i == -1) {
                    return;
                }
            }
        }
    }
    
    /**
     * Walks from pos in steps of dir, and returns the first target found at nesting depth 0, or
     * -1. Example: "C(C(O))" with pos 2, target ')', opposite '(' and dir 1: the '(' at 3 raises
     * the depth, the ')' at 5 lowers it, and 6 is returned.
     */
    private static int findMatching(String s, int pos, char target, char opposite, int dir) {
        int level = 0;
        for (int i = pos; i >= 0 && i < s.length(); i += dir) {
            if (s.charAt(i) == target) {
                if (level == 0) {
                    return i;
                }
                level--;
            } else if (s.charAt(i) == opposite) {
                level++;
            }
        }
        return -1;
    }

    /**
     * Swaps every '/' with '\' and back, so "/" becomes "\" and other characters are kept.
     */
    private static String flipBondInString(String s) {
        char c[] = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '/')
                c[i] = '\\';
            else if (c[i] == '\\')
                c[i] = '/';
        }
        return new String(c);
    }

    
    /**
     * Every component must have at least one atom, because the "c" property is read from atom 0.
     * Only pairs where the earlier component's value is non-negative are merged.
     */
    public static void joinCommonRxnComponents(RxnMolecule rxn) {
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            Molecule p1 = rxn.getReactant(i);
            if (p1 != null) {
                int c1 = p1.getAtom(0).getQPropAsInt("c");
                if (c1 >= 0) {
                    for (int j = i + 1; j < rxn.getReactantCount(); j++) {
                        Molecule p2 = rxn.getReactant(j);
                        if (p2 != null) {
                            int c2 = p2.getAtom(0).getQPropAsInt("c");
                            if (c1 == c2) {
                                // Both parts are fused into one selection, which
                                // mergeComponentParts then joins in the reactant role.
                                SelectionMolecule sm = new SelectionMolecule();
                                sm.fuse(p1, false);
                                sm.fuse(p2, false);
                                rxn.mergeComponentParts(sm, CxsmilesImport.REACTANTS, true);
                            }
                        }
                    }
                }
            }
        }
        // Same pairing for agents, merged in the agent role.
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            Molecule p1 = rxn.getAgent(i);
            if (p1 != null) {
                int c1 = p1.getAtom(0).getQPropAsInt("c");
                if (c1 >= 0) {
                    for (int j = i + 1; j < rxn.getAgentCount(); j++) {
                        Molecule p2 = rxn.getAgent(j);
                        if (p2 != null) {
                            int c2 = p2.getAtom(0).getQPropAsInt("c");
                            if (c1 == c2) {
                                SelectionMolecule sm = new SelectionMolecule();
                                sm.fuse(p1, false);
                                sm.fuse(p2, false);
                                rxn.mergeComponentParts(sm, CxsmilesImport.AGENTS, true);
                            }
                        }
                    }
                }
            }
        }
        // Same pairing for products, merged in the product role.
        for (int i = 0; i < rxn.getProductCount(); i++) {
            Molecule p1 = rxn.getProduct(i);
            if (p1 != null) {
                int c1 = p1.getAtom(0).getQPropAsInt("c");
                if (c1 >= 0) {
                    for (int j = i + 1; j < rxn.getProductCount(); j++) {
                        Molecule p2 = rxn.getProduct(j);
                        if (p2 != null) {
                            int c2 = p2.getAtom(0).getQPropAsInt("c");
                            if (c1 == c2) {
                                SelectionMolecule sm = new SelectionMolecule();
                                sm.fuse(p1, false);
                                sm.fuse(p2, false);
                                rxn.mergeComponentParts(sm, CxsmilesImport.PRODUCTS, true);
                            }
                        }
                    }
                }
            }
        }
    }
    
   
}
