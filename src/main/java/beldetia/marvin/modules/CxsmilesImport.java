package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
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

        final int ABS = 1;
        final int OR = 2;
        final int AND = 3;
        int stereoType = -1;

        final int STEREOGROUP_NUMBER = 2;
        final int GROUP = 1;
        int stereoGroup = -1;

        final int WIGGLY_ATOM = 3;
        final int WIGGLY_BOND = 4;
        MolAtom wigglyAtom = null;
        int wigglyHydrogen = 0;

        final int COMPELLED_MAPPING = 5;
        final int COMPELLED_FUSE = 6;
        CGraph mergedAtomsHolder = null;
        int mappedFuse = 0;

        final int CUMULENE = 7;
        final int TRANSFROMED_TOUCH = 8;
        final int TRANSFORMED_CLOSE = 9;
        final int CRIP = 10;
        final int CRIP_DIRECTION = 11;
        final int H = 12;
        final int RADICAL = 13;

        int mode = -1;

        int len = smiles.length();

        RxnMolecule rxn = null;

        for (int i = st; i < len; ++i) {
            char ch = smiles.charAt(i);

            // We can guess from the first character what the following text
            // will represent.
            if (ch == 'r') {
                // Relative stereo.
                ((MoleculeGraph) mol).setAbsStereo(false);
            } else if (ch == 'a') {
                // ABS stereo group.
                stereoType = ABS;
                mode = STEREOGROUP_NUMBER;
                continue;
            } else if (ch == 'o') {
                // OR stereo group.
                stereoType = OR;
                mode = GROUP;
                continue;
            } else if (ch == '&') {
                // AND stereo group.
                stereoType = AND;
                mode = GROUP;
                continue;
            } else if (ch == 'w') {
                // Wiggly bond.
                mode = WIGGLY_ATOM;
                continue;
            } else if (ch == 'f') {
                // Components to fuse.
                mode = COMPELLED_MAPPING;
                continue;
            } else if (ch == 'c') {
                // Cis double bonds.
                mode = CUMULENE;
                continue;
            } else if (ch == 't') {
                // Trans double bonds.
                mode = TRANSFROMED_TOUCH;
                continue;
            } else if (ch == '@') {
                // Atom flags; "@@" selects the other value.
                mode = (i > 0 && smiles.charAt(i - 1) == '@') ? CRIP_DIRECTION : CRIP;
                continue;
            } else if (ch == '^') {
                // Radical type.
                mode = H;
                continue;
            } else if (ch == 'u') {
                // Unspecified double bond stereo.
                mode = TRANSFORMED_CLOSE;
                continue;
            } else if (ch >= '0' && ch <= '9') {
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
                if (mode == GROUP) {
                    stereoGroup = number;
                    mode = STEREOGROUP_NUMBER;
                } else if (mode == STEREOGROUP_NUMBER) {
                    MolAtom atom = ((MoleculeGraph) mol).getAtom(number);

                    if (atom != null) {
                        atom.setStereoGroupType(stereoType);
                        
                        if (stereoType != ABS)
                            atom.setStereoGroupNumber(stereoGroup);
                    } else {
                        throw new IOException("Extended Feature import error.\n" +
                                "Could not set atom " + number + " to group" + stereoGroup + ". The atom doesn't exist.");
                    }
                } else if (mode == WIGGLY_ATOM) {
                    wigglyAtom = ((MoleculeGraph) mol).getAtom(number);
                    mode = WIGGLY_BOND;
                } else if (mode == WIGGLY_BOND) {
                    MolBond bond = ((MoleculeGraph) mol).getBond(number);

                    if (bond != null && wigglyAtom != null) {
                        bond.setFlags(24, 24);
                        
                        if (((CEdge) bond).getNode1() != wigglyAtom) {
                            ((CEdge) bond).swap();
                        }
                        
                        wigglyAtom.setFlags(48, 48);
                        mode = WIGGLY_ATOM;
                    } else {
                        throw new IOException(
                                "Extended Feature import error.\n" +
                                "Could not set wiggly bond " + number + ". The bond, or the from atom doesn't exist.");
                    }

                } else if (mode == COMPELLED_MAPPING) {
                    if (mol instanceof RxnMolecule)
                        rxn = (RxnMolecule) mol;
                    else if (mol instanceof RgMolecule) {
                        Molecule m = ((RgMolecule) mol).getRoot();
                        if (m instanceof RxnMolecule) {
                            rxn = (RxnMolecule) m;
                        }
                    }
                    if (rxn == null) {
                        return i;
                    }
                    mergedAtomsHolder = takeComponent(rxn, number - mappedFuse, false);
                    mode = COMPELLED_FUSE;
                } else if (mode == COMPELLED_FUSE) {
                    mergedAtomsHolder.
                            fuse(takeComponent(rxn, number - mappedFuse, true));
                    ++mappedFuse;
                } else if (mode == CUMULENE) {
                    MolBond bond = ((MoleculeGraph) mol).getBond(number);
                    if (bond != null) {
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
                                ((MoleculeGraph) mol).getAtom(minA),
                                ((MoleculeGraph) mol).getAtom(minB),
                                64), 224);
                    }
                } else if (mode == TRANSFROMED_TOUCH) {
                    MolBond bond = ((MoleculeGraph) mol).getBond(number);
                    if (bond != null) {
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
                                ((MoleculeGraph) mol).getAtom(minA),
                                ((MoleculeGraph) mol).getAtom(minB),
                                32), 224);
                    }
                } else if (mode == TRANSFORMED_CLOSE) {
                    MolBond bond = ((MoleculeGraph) mol).getBond(number);
                    if (bond != null) {
                        bond.setFlags(bond.getFlags() | 0x80, 224);
                    }
                } else if (mode == CRIP) {
                    MolAtom atom = ((MoleculeGraph) mol).getAtom(number);
                    if (atom != null) {
                        atom.setFlags(16, 48);
                    }
                } else if (mode == CRIP_DIRECTION) {
                    MolAtom atom = ((MoleculeGraph) mol).getAtom(number);
                    if (atom != null) {
                        atom.setFlags(32, 48);
                    }
                } else if (mode == H) {
                    if (number == 1)
                        wigglyHydrogen = 1;
                    else if (number == 2)
                        wigglyHydrogen = 2;
                    else if (number == 3)
                        wigglyHydrogen = 6;
                    else if (number == 4)
                        wigglyHydrogen = 10;
                    else if (number == 5)
                        wigglyHydrogen = 3;
                    else 
                        wigglyHydrogen = 0;
                    
                    if (wigglyHydrogen == 0)
                        throw new IOException("Radical type not supported.");
                    mode = RADICAL;
                } else if (mode == RADICAL) {
                    MolAtom atom = ((MoleculeGraph) mol).getAtom(number);
                    if (atom != null) {
                        atom.setRadical(wigglyHydrogen);
                    } else {
                        throw new IOException(
                                "Extended Feature import error.\n" +
                                "Could not set atom " + number + " to radical" + wigglyHydrogen + ". The atom doesn't exist.");
                    }
                }
                continue;
            } else if (ch == '$') {
                int number = 0;
                ++i;
                for (; i < len; ++i) {
                    ch = smiles.charAt(i);
                    if (ch == ';') {
                        ++number;
                    } else if (ch == '$' || ch == ',') {
                        break;
                    } else if (ch == '|' || ch == ' ' || ch == '\t') {
                        return i;
                    } else {
                        int begin = i;
                        while (i < len && ch != '$' && ch != ';') {
                            ++i;
                            ch = smiles.charAt(i);
                        }
                        String next = smiles.substring(begin, i);
                        MolAtom atom = ((MoleculeGraph) mol).getAtom(number);

                        int nextLen = next.length();
                        if (next.charAt(nextLen - 1) == 'p'
                                && next.charAt(nextLen - 2) == '_') {
                            atom.setAtno(117);
                            atom.setAliasstr(next.substring(0, nextLen - 2));
                        } else if (next.charAt(0) == '_'
                                && next.charAt(1) == 'R') {
                            // Rgroup
                            int rnum = 0;
                            for (int j = 2; j < nextLen; ++j) {
                                ch = next.charAt(j);
                                if (ch > '9' || ch < '0') {
                                    break;
                                }
                                rnum = rnum * 10 + ch - '0';
                            }
                            if ((atom.getAtno() == 112)
                                    || (atom.getQuerystr().equals("[$([#1,*])]"))) {
                                atom.setQuerystr(null);
                                atom.setAtno(115);
                                atom.setRgroup(rnum);
                            }
                        } else {
                            atom.setAliasstr(next);
                        }
                        --i;
                    }
                }
                continue;
            } else if (ch == '|' || ch == ' ' || ch == '\t') {
                return i;
            } else if (ch == '.') {
                // Ignored.
            } else if (ch == ',') {
                mode = (mode == COMPELLED_FUSE) ? COMPELLED_MAPPING : mode;
            } else if (ch == ':') {
                mode = (mode == COMPELLED_FUSE) ? COMPELLED_MAPPING : mode;
            } else {
                throw new IOException(ch + ": unknown BeldeTia Extended SMILES feature");
            }
        }

        return len;
    }


    Molecule takeComponent(
            RxnMolecule rxn,
            int n,
            boolean removeFromRxn) {
        int r1 = rxn.getReactantCount();
        int r2 = rxn.getAgentCount();
        if (n < r1) {
            if (removeFromRxn) {
                return rxn.removeStructure(0, n);
            }
            return rxn.getReactant(n);
        }
        if (n < r1 + r2) {
            if (removeFromRxn) {
                return rxn.removeStructure(2, n - r1);
            }
            return rxn.getAgent(n - r1);
        }
        if (removeFromRxn) {
            return rxn.removeStructure(1, n - r1 - r2);
        }
        return rxn.getProduct(n - r1 - r2);
    }
}
