/*
 * Reads the extended-feature section that follows a SMILES string, one character at a time, and
 * writes its effects directly onto a molecule that is already built. parseExtendedFeatures works
 * as a small state machine. Letters and symbols select a mode, and each following run of digits is
 * read by the current mode as a group number, atom index, bond index, radical code or component
 * index. Component fusing works on the reaction behind mol, found either directly or as the root
 * of an RgMolecule. It uses takeComponent to map a flat component index onto the reactant, agent
 * or product lists. Parsing normally ends at a '|', space or tab, whose position is returned; it
 * returns the string length when none is reached.
 */
package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

/**
 * SMILES importer that also reads BeldeTia Extended SMILES features.
 */


public class CxsmilesImport extends SmilesImport {


    /**
     * Parses the extended features starting at position st and applies them
     * to mol. Returns the position where parsing stopped.
     */
    int parseExtendedFeatures(
            int st,
            String smiles,
            Molecule mol) throws IOException {

        // Stereo group kinds. stereoType keeps the kind chosen by the last 'a', 'o' or '&', and
        // that kind is stored on every atom number listed after it.
        final int ABS = 1;
        final int OR = 2;
        final int AND = 3;
        int stereoType = -1;

        // Mode codes: every digit run is read according to mode. Several modes move on to a
        // follow-up mode after one number; for example, an 'o' or '&' group number switches to
        // reading atom numbers.
        final int ENHANCED_STEREO_ATOM_NUMBER = 2;
        final int STEREO_CHEMICAL_GROUP = 1;
        int stereoGroup = -1;

        final int WIGGLY_ATOM = 3;
        final int WIGGLY_BOND = 4;
        // A wiggly entry is an atom number followed by a bond number; wigglyAtom carries the atom
        // over until the bond number arrives.
        MolAtom wigglyAtom = null;
        int radicalType = 0;

        final int FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO = 5;
        final int FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH = 6;
        // groupFragment is the component that others are fused into. removedFragments counts
        // components already taken out of the reaction, so later indices, which use the original
        // numbering, are shifted down. Example: after one fusion, an index 5 becomes 4.
        CGraph groupFragment = null;
        int removedFragments = 0;

        final int CIS_BONDS = 7;
        final int TRANS_BONDS = 8;
        final int UNSPEC_BONDS = 9;
        final int ODD_LOCAL_PARITY = 10;
        final int EVEN_LOCAL_PARITY = 11;
        final int RADICAL_TYPE = 12;
        final int RADICAL_ATOM_NUMBER = 13;

        // -1 means no mode yet, and digits read in this state are consumed without effect.
        int mode = -1;

        int len = smiles.length();

        // Resolved on the first number after 'f' and then reused for the components fused into the
        // same target.
        RxnMolecule rxn = null;

        for (int i = st; i < len; ++i) {
            char ch = smiles.charAt(i);

            // We can guess from the first character what the following text
            // will represent.
            if (ch == 'r') {
                // Relative stereo.
                mol.setAbsStereo(false);
            } else if (ch == 'a') {
                // ABS stereo group.
                stereoType = ABS;
                // An absolute group has no group number, so atom numbers follow directly.
                mode = ENHANCED_STEREO_ATOM_NUMBER;
                continue;
            } else if (ch == 'o') {
                // OR stereo group.
                stereoType = OR;
                // OR and AND groups expect a group number first and then atom numbers.
                mode = STEREO_CHEMICAL_GROUP;
                continue;
            } else if (ch == '&') {
                // AND stereo group.
                stereoType = AND;
                mode = STEREO_CHEMICAL_GROUP;
                continue;
            } else if (ch == 'w') {
                // Wiggly bond.
                mode = WIGGLY_ATOM;
                continue;
            } else if (ch == 'f') {
                // Components to fuse.
                mode = FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO;
                continue;
            } else if (ch == 'c') {
                // Cis double bonds.
                mode = CIS_BONDS;
                continue;
            } else if (ch == 't') {
                // Trans double bonds.
                mode = TRANS_BONDS;
                continue;
            } else if (ch == '@') {
                // Atom flags; "@@" selects the other value.
                mode = (i > 0 && smiles.charAt(i - 1) == '@') ? EVEN_LOCAL_PARITY : ODD_LOCAL_PARITY;
                continue;
            } else if (ch == '^') {
                // Radical type.
                mode = RADICAL_TYPE;
                continue;
            } else if (ch == 'u') {
                // Unspecified double bond stereo.
                mode = UNSPEC_BONDS;
                continue;
            } else if (ch >= '0' && ch <= '9') {
                // Reads a whole decimal number and leaves i on its last digit, so the for-loop's
                // ++i lands on the next character. Example: "12," yields 12, and the next
                // iteration sees ','.
                int number = 0;
                while (i < len) {
                    ch = smiles.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        number = number * 10 + ch - '0';
                        ++i;
                    } else {
                        --i;
                        break;
                    }
                }
                // The group number is read once; every later number in this mode is an atom of
                // that group.
                if (mode == STEREO_CHEMICAL_GROUP) {
                    stereoGroup = number;
                    mode = ENHANCED_STEREO_ATOM_NUMBER;
                } else if (mode == ENHANCED_STEREO_ATOM_NUMBER) {
                    MolAtom atom = mol.getAtom(number);

                    if (atom != null) {
                        atom.setStereoGroupType(stereoType);
                        
                        // Atoms in an absolute group get only the type, with no group number.
                        if (stereoType != ABS)
                            atom.setStereoGroupNumber(stereoGroup);
                    } else {
                        throw new IOException("Extended Feature import error.\n" +
                                "Could not set atom " + number + " to group" + stereoGroup + ". The atom doesn't exist.");
                    }
                } else if (mode == WIGGLY_ATOM) {
                    // The atom is looked up here but only checked when the bond number arrives.
                    wigglyAtom = mol.getAtom(number);
                    mode = WIGGLY_BOND;
                } else if (mode == WIGGLY_BOND) {
                    MolBond bond = mol.getBond(number);

                    if (bond != null && wigglyAtom != null) {
                        // After marking the bond, makes the listed atom the bond's first node by
                        // swapping the bond's ends when needed.
                        bond.setFlags(24, 24);
                        
                        if (((CEdge) bond).getNode1() != wigglyAtom) {
                            ((CEdge) bond).swap();
                        }
                        
                        wigglyAtom.setFlags(48, 48);
                        // Returns to atom mode so pairs can repeat: "w:1.2,3.4" pairs atom 1 with
                        // bond 2 and atom 3 with bond 4.
                        mode = WIGGLY_ATOM;
                    } else {
                        throw new IOException(
                                "Extended Feature import error.\n" +
                                "Could not set wiggly bond " + number + ". The bond, or the from atom doesn't exist.");
                    }

                } else if (mode == FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO) {
                    // The reaction is either mol itself or the root of an RgMolecule.
                    if (mol instanceof RxnMolecule)
                        rxn = (RxnMolecule) mol;
                    else if (mol instanceof RgMolecule) {
                        Molecule m = ((RgMolecule) mol).getRoot();
                        if (m instanceof RxnMolecule) {
                            rxn = (RxnMolecule) m;
                        }
                    }
                    if (rxn == null) {
                        // Fragment grouping needs a reaction. For any other molecule, parsing
                        // stops here and returns the current position.
                        return i;
                    }
                    // The first number after 'f', ',' or ':' picks the target component without
                    // removing it. Later numbers are removed from the reaction and fused into it.
                    groupFragment = takeComponent(rxn, number - removedFragments, false);
                    mode = FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH;
                } else if (mode == FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH) {
                    groupFragment.
                            fuse(takeComponent(rxn, number - removedFragments, true));
                    // Each fused component leaves the reaction, so every later index must be
                    // reduced by one more.
                    ++removedFragments;
                } else if (mode == CIS_BONDS) {
                    MolBond bond = mol.getBond(number);
                    if (bond != null) {
                        // On each end of the double bond, picks the neighbour with the lowest atom
                        // index other than the opposite bond atom, read from the connection table.
                        // Example: for a bond between atoms 2 and 3, where atom 2 is bonded to 1,
                        // 3 and 5, minA is 1.
                        int[][] ctab = ((CGraph) mol).getCtab();
                        int atom1index = ((CGraph) mol).indexOf(bond.getAtom1());
                        int atom2index = ((CGraph) mol).indexOf(bond.getAtom2());
                        int minA = Integer.MAX_VALUE;
                        for (int j = 0, n = ctab[atom1index].length; j < n;
                                ++j) {
                            if (ctab[atom1index][j] != atom2index && ctab[atom1index][j] < minA) {
                                minA = ctab[atom1index][j];
                            }
                        }
                        int minB = Integer.MAX_VALUE;
                        for (int j = 0, n = ctab[atom2index].length; j < n;
                                ++j) {
                            if (ctab[atom2index][j] != atom1index && ctab[atom2index][j] < minB) {
                                minB = ctab[atom2index][j];
                            }
                        }
                        // transformCT is given the two reference neighbours and 64 in cis mode.
                        // Its result is written with second argument 224, which the trans and
                        // unspecified branches also use.
                        bond.setFlags(bond.transformCT(
                                mol.getAtom(minA),
                                mol.getAtom(minB),
                                64), 224);
                    }
                } else if (mode == TRANS_BONDS) {
                    MolBond bond = mol.getBond(number);
                    if (bond != null) {
                        // Same reference-neighbour search as the cis branch; the only difference
                        // is that 32 is passed to transformCT instead of 64.
                        int[][] ctab = ((CGraph) mol).getCtab();
                        int atom1index = ((CGraph) mol).indexOf(bond.getAtom1());
                        int atom2index = ((CGraph) mol).indexOf(bond.getAtom2());
                        int minA = Integer.MAX_VALUE;
                        for (int j = 0, n = ctab[atom1index].length; j < n;
                                ++j) {
                            if (ctab[atom1index][j] != atom2index && ctab[atom1index][j] < minA) {
                                minA = ctab[atom1index][j];
                            }
                        }
                        int minB = Integer.MAX_VALUE;
                        for (int j = 0, n = ctab[atom2index].length; j < n;
                                ++j) {
                            if (ctab[atom2index][j] != atom1index && ctab[atom2index][j] < minB) {
                                minB = ctab[atom2index][j];
                            }
                        }
                        bond.setFlags(bond.transformCT(
                                mol.getAtom(minA),
                                mol.getAtom(minB),
                                32), 224);
                    }
                } else if (mode == UNSPEC_BONDS) {
                    MolBond bond = mol.getBond(number);
                    if (bond != null) {
                        // Adds 0x80 to the current flags and writes them with the same second
                        // argument 224 as cis and trans. A missing bond is skipped silently.
                        bond.setFlags(bond.getFlags() | 0x80, 224);
                    }
                } else if (mode == ODD_LOCAL_PARITY) {
                    MolAtom atom = mol.getAtom(number);
                    if (atom != null) {
                        // Odd and even parity differ only in the value written, 16 versus 32, with
                        // the same second argument 48. A missing atom is skipped here, unlike in
                        // the stereo-group branch.
                        atom.setFlags(16, 48);
                    }
                } else if (mode == EVEN_LOCAL_PARITY) {
                    MolAtom atom = mol.getAtom(number);
                    if (atom != null) {
                        atom.setFlags(32, 48);
                    }
                } else if (mode == RADICAL_TYPE) {
                    // Maps radical codes 1–5 to the values given to setRadical: 1→1, 2→2, 3→6,
                    // 4→10, 5→3. Any other code leaves 0 and is rejected. Example: "^3:7" sets
                    // atom 7's radical to 6.
                    if (number == 1)
                        radicalType = 1;
                    else if (number == 2)
                        radicalType = 2;
                    else if (number == 3)
                        radicalType = 6;
                    else if (number == 4)
                        radicalType = 10;
                    else if (number == 5)
                        radicalType = 3;
                    else 
                        radicalType = 0;
                    
                    if (radicalType == 0)
                        throw new IOException("Radical type not supported.");
                    // Later numbers are atoms that receive this radical value, until another
                    // letter changes the mode.
                    mode = RADICAL_ATOM_NUMBER;
                } else if (mode == RADICAL_ATOM_NUMBER) {
                    MolAtom atom = mol.getAtom(number);
                    if (atom != null) {
                        atom.setRadical(radicalType);
                    } else {
                        throw new IOException(
                                "Extended Feature import error.\n" +
                                "Could not set atom " + number + " to radical" + radicalType + ". The atom doesn't exist.");
                    }
                }
                // The digit run was fully handled above, so the separator checks below are not
                // reached for it.
                continue;
            } else if (ch == '$') {
                // '$' opens a list of atom labels separated by ';', given in atom order. number
                // counts the ';' characters seen so far and is the index of the atom that gets the
                // next label, so empty entries only advance it. Example: "$;;X$" labels atom 2
                // with X.
                int number = 0;
                ++i;
                for (; i < len; ++i) {
                    ch = smiles.charAt(i);
                    if (ch == ';') {
                        ++number;
                    } else if (ch == '$' || ch == ',') {
                        // A closing '$' or a ',' ends the label list.
                        break;
                    } else if (ch == '|' || ch == ' ' || ch == '\t') {
                        // A separator inside the list ends the whole feature block, just as at the
                        // outer level.
                        return i;
                    } else {
                        int begin = i;
                        // Collects the label up to the next '$' or ';'.
                        while (i < len && ch != '$' && ch != ';') {
                            ++i;
                            ch = smiles.charAt(i);
                        }
                        String next = smiles.substring(begin, i);
                        MolAtom atom = mol.getAtom(number);

                        int nextLen = next.length();
                        // A label ending in "_p" sets atomic number 117 and stores the label
                        // without that suffix as the alias.
                        if (next.charAt(nextLen - 1) == 'p'
                                && next.charAt(nextLen - 2) == '_') {
                            atom.setAtno(117);
                            atom.setAliasstr(next.substring(0, nextLen - 2));
                        } else if (next.charAt(0) == '_'
                                && next.charAt(1) == 'R') {
                            // Rgroup
                            int rnum = 0;
                            // "_R" followed by digits gives the R-group number, and reading stops
                            // at the first non-digit. Example: "_R12" gives 12.
                            for (int j = 2; j < nextLen; ++j) {
                                ch = next.charAt(j);
                                if (ch > '9' || ch < '0') {
                                    break;
                                }
                                rnum = rnum * 10 + ch - '0';
                            }
                            // Only atoms with atomic number 112 or that exact query string are
                            // converted. For other atoms, this label is not stored.
                            if ((atom.getAtno() == 112)
                                    || (atom.getQuerystr().equals("[$([#1,*])]"))) {
                                atom.setQuerystr(null);
                                atom.setAtno(115);
                                atom.setRgroup(rnum);
                            }
                        } else {
                            atom.setAliasstr(next);
                        }
                        // Steps back so the loop's ++i revisits the '$' or ';' that ended the
                        // label, letting ';' advance the atom index or '$' close the list.
                        --i;
                    }
                }
                // i sits on the closing '$' or ','; the outer ++i moves past it.
                continue;
            } else if (ch == '|' || ch == ' ' || ch == '\t') {
                return i;
            } else if (ch == '.') {
                // Ignored.
            } else if (ch == ',') {
                // ',' or ':' ends one fusing group, so the next number starts a new target
                // component. Every other mode keeps running.
                mode = (mode == FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH) ? FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO : mode;
            } else if (ch == ':') {
                mode = (mode == FRAGMENT_GROUPING_FRAGMENT_TO_GROUP_WITH) ? FRAGMENT_GROUPING_MOLECULE_TO_JOIN_TO : mode;
            } else {
                throw new IOException(ch + ": unknown BeldeTia Extended SMILES feature");
            }
        }

        // The whole string was consumed without meeting a separator.
        return len;
    }


    /**
     * Components are numbered flat: reactants first, then agents, then products. For example, with
     * 2 reactants and 1 agent, n = 3 is product 0. The first argument of removeStructure is 0 for
     * reactants, 2 for agents and 1 for products, the same type numbers importRxnSmiles passes to
     * addStructure.
     */
    Molecule takeComponent(
            RxnMolecule rxn,
            int n,
            boolean removeFromRxn) {
        int numReactants = rxn.getReactantCount();
        int numAgents = rxn.getAgentCount();
        if (n < numReactants) {
            if (removeFromRxn) {
                return rxn.removeStructure(0, n);
            }
            return rxn.getReactant(n);
        }
        if (n < numReactants + numAgents) {
            if (removeFromRxn) {
                return rxn.removeStructure(2, n - numReactants);
            }
            return rxn.getAgent(n - numReactants);
        }
        if (removeFromRxn) {
            return rxn.removeStructure(1, n - numReactants - numAgents);
        }
        return rxn.getProduct(n - numReactants - numAgents);
    }
}
