/*
 * Checks that CxsmilesImport reads the extension block after a SMILES string: coordinates, atom
 * labels and values, stereo marks, link nodes, S-groups and their hierarchy, query properties,
 * reaction layout and R-group definitions. Most tests go through read, which lets the importer
 * create its own molecule, so results are often cast to RgMolecule and its reaction root. Atom and
 * bond numbers in the extension count over the whole SMILES in written order. The last test checks
 * that malformed features throw MolFormatException.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CxsmilesImportTest {

    /**
     * Uses createMol for the target; later tests cast the result to RgMolecule, so for those
     * inputs the importer's own molecule is one.
     */
    static Molecule read(String cxsmiles) throws Exception {
        CxsmilesImport importer = new CxsmilesImport();
        Molecule mol = importer.createMol();
        importer.readMol(cxsmiles, mol);
        return mol;
    }

    /**
     * Masks the flags with 448, the sum of 64, 128 and 256, so only those three bits are compared;
     * in these tests 64 goes with trans marks, 128 with cis and 192 with both.
     */
    static int ct(Molecule mol, int bond) {
        return mol.getBond(bond).getFlags() & 448;
    }

    @Test
    void readsCoordinatesAndLabels() throws Exception {
        // Seven atoms in written order, C0, C1, *2, *3, *4, *5, C6, with one coordinate triple and
        // one label slot each; only atom 6 has a z value.
        Molecule mol = read("CC*.**.*C |(0,0,;1.5,0.5,;2,1,;3,0,;4,0,;5,0,;6,0,2),$;Ph_p;_R2;Q_e;star_e;_AP1;$,"
                + "$_AV:;;;;;;value$|");
        // The single non-zero z, 2 on atom 6, is what the three-dimensional result rests on here.
        assertEquals(3, mol.getDim());
        assertEquals(1.5, mol.getAtom(1).getX());
        assertEquals(0.5, mol.getAtom(1).getY());
        assertEquals(2, mol.getAtom(6).getZ());
        assertEquals("cxsmiles", mol.getInputFormat());
        // Atom 1 is a carbon in the SMILES, yet its Ph_p label turns it into a pseudo atom with
        // alias Ph.
        MolAtom pseudo = mol.getAtom(1);
        assertEquals(136, pseudo.getAtno());
        assertEquals("Ph", pseudo.getAliasstr());
        // _R2 makes atom 2 an R-group atom with number 2, Q_e and star_e give atoms 3 and 4 their
        // own atom numbers, and _AP1 makes atom 5 an attachment point of order 1.
        assertEquals(134, mol.getAtom(2).getAtno());
        assertEquals(2, mol.getAtom(2).getRgroup());
        assertEquals(132, mol.getAtom(3).getAtno());
        assertEquals(133, mol.getAtom(4).getAtno());
        assertEquals(138, mol.getAtom(5).getAtno());
        assertEquals(1, mol.getAtom(5).getRgroupAttachmentPointOrder());
        // The $_AV: list also has seven slots; only the last, for atom 6, holds text, and it lands
        // in the extra label.
        assertEquals("value", mol.getAtom(6).getExtraLabel());

        // With true as second argument the Ph pseudo atom is accepted as a special atom but the Q
        // atom is not, though both report their symbols.
        assertTrue(CxsConstants.SpecialAtoms.isAllowedSpecialAtom(pseudo, true));
        assertEquals("Ph", CxsConstants.SpecialAtoms.getSpecialAtomSymbol(pseudo));
        assertEquals("Q", CxsConstants.SpecialAtoms.getSpecialAtomSymbol(mol.getAtom(3)));
        assertFalse(CxsConstants.SpecialAtoms.isAllowedSpecialAtom(mol.getAtom(3), true));
        assertEquals("star", CxsConstants.SpecialAtoms.getSpecialAtomSymbol(mol.getAtom(4)));
        assertFalse(CxsConstants.SpecialAtoms.hasXAlias(pseudo));
    }

    @Test
    void readsStereoFeatures() throws Exception {
        // Atoms are C0 C1 O2 C3 F4 C5 N6 C7, then C8 to C11 for CC=CC, then C12 to C15 and F16;
        // bond 8 is the C9=C10 double bond and bond 3 joins C3 and F4.
        Molecule mol = read("CC(O)C(F)C(N)C.CC=CC.C1CC1=CF |a:1,o1:3,&2:5,^1:8,w:3.3,c:13,t:8,@@:1|");
        // a, o1 and &2 set stereo group types 1, 2 and 3 on atoms 1, 3 and 5, and the digit after
        // o and & becomes the group number.
        assertEquals(1, mol.getAtom(1).getStereoGroupType());
        assertEquals(2, mol.getAtom(3).getStereoGroupType());
        assertEquals(1, mol.getAtom(3).getStereoGroupNumber());
        assertEquals(3, mol.getAtom(5).getStereoGroupType());
        assertEquals(2, mol.getAtom(5).getStereoGroupNumber());
        // Atom 1 has no @ in the SMILES, so the parity value 2 checked here is not written there.
        assertEquals(2, mol.getAtom(1).getFlags() & 7);
        // ^1 puts a radical on atom 8, the end carbon of CC=CC, and its implicit hydrogen count
        // drops from 3 to 2.
        assertEquals(1, mol.getAtom(8).getRadical());
        assertEquals(2, mol.getAtom(8).getImplicitHcount());
        // w:3.3 marks bond 3 as wavy from atom 3, so atom 3 becomes the bond's first atom and both
        // bits of the 48 mask are set.
        MolBond wiggly = mol.getBond(3);
        assertEquals(48, wiggly.getFlags() & 48);
        assertSame(mol.getAtom(3), wiggly.getAtom1());
        // t:8 on the C9=C10 bond gives the trans value 64, the same value F/C=C/F yields in plain
        // SMILES.
        assertEquals(64, ct(mol, 8));
        // cis of the lowest-indexed neighbours 11 and 15 is trans of the reference atoms 12 and 15
        assertEquals(64, ct(mol, 13));
        assertTrue(mol.isAbsStereo());

        // Atoms C0 to C3 and C4, O5: bond 1 is the C=C bond and bond 3 the C=O bond. Giving bond 1
        // both c and t yields 192, both bits, and ctu:3 on the C=O bond stores 256.
        Molecule both = read("CC=CC.C=O |c:1,t:1,ctu:3|");
        assertEquals(192, ct(both, 1));
        assertEquals(256, ct(both, 3));
        // With a trailing s after the closing bar the molecule is not absolute even though a:1 is
        // listed.
        assertFalse(read("C[C@H](F)Cl |a:1|s").isAbsStereo());
        // wU and wD take atom.bond pairs; both name atom 1, and bonds 1 and 2 get 16 and 32 in the
        // 48 mask.
        Molecule wedges = read("CC(F)O |wU:1.1,wD:1.2|");
        assertEquals(16, wedges.getBond(1).getFlags() & 48);
        assertEquals(32, wedges.getBond(2).getFlags() & 48);
    }

    @Test
    void twoDimensionalStereoIsDrawn() throws Exception {
        // Thirteen atoms with thirteen 2D coordinates; the SMILES writes @ but no wedge, so the
        // wedge on bond 0 is placed from the coordinates, with stereocentre atom 1 as its first
        // atom and parity 2 kept.
        Molecule mol = read("C[C@H](N)O.C=CC.C1=CCCCC1 |(0,0,;1,0,;2,0,;1,1,;0,3,;1,3,;2,4,;0,6,;1,6,;2,7,;1,8,;0,8,;-1,7,),"
                + "ctu:3|");
        MolBond wedge = mol.getBond(0);
        assertSame(mol.getAtom(1), wedge.getAtom1());
        assertEquals(16, wedge.getFlags() & 48);
        assertEquals(2, mol.getAtom(1).getFlags() & 7);
        // C=C with one ligand cannot be cis or trans; a six-ring double bond is cis
        assertEquals(0, ct(mol, 3));
        assertEquals(128, ct(mol, 5));
    }

    @Test
    void readsBicycloAndLigandOrder() throws Exception {
        // Atoms C0 to C4; TLB:0:1:2:3 gives atom 0 one bicyclo record of type 5 with connection
        // atom 1, low bridge atom 2 and high bridge atom 3.
        Molecule mol = read("C12CC(C1)C2 |TLB:0:1:2:3,LO:2:4.1.3|");
        MolAtom atom = mol.getAtom(0);
        assertEquals(1, atom.getBicycloStereo().length);
        assertEquals(5, atom.getBicycloStereo()[0].getType());
        assertSame(mol.getAtom(1), atom.getBicycloStereo()[0].getConnectionAtom());
        assertSame(mol.getAtom(2), atom.getBicycloStereo()[0].getLowBridge()[0]);
        assertSame(mol.getAtom(3), atom.getBicycloStereo()[0].getHighBridge()[0]);
        // LO:2:4.1.3 lists atom 2's ligands as 4, 1, 3; positions 1 and 3 return the first and
        // third of them, atoms 4 and 3.
        assertSame(mol.getAtom(4), mol.getAtom(2).getLigandOrder(1));
        assertSame(mol.getAtom(3), mol.getAtom(2).getLigandOrder(3));
    }

    @Test
    void readsAtomAndBondFeatures() throws Exception {
        // Written atoms are C0 O1, C2 C3 C4, C5 N6, C7 C8, with bonds 0 (C0-O1), 1 and 2 (C2-C3,
        // C3-C4), 3 (C5-N6) and 4 (C7-C8); features that add atoms append them after atom 8.
        Molecule mol = read("CO.CCC.CN.CC |LP:1,lp:0:2,C:7.4,H:6.3,LN:3:1.4.4.2,AP_3:8|");
        // LP:1 adds atom 9 with number 130 and bond 5 from atom 1 to it, while atom 1 keeps one
        // implicit hydrogen.
        assertEquals(130, mol.getAtom(9).getAtno());
        assertSame(mol.getAtom(1), mol.getBond(5).getAtom1());
        assertSame(mol.getAtom(9), mol.getBond(5).getAtom2());
        assertEquals(1, mol.getAtom(1).getImplicitHcount());
        // lp:0:2 sets the electron property of atom 0 to 2.
        assertEquals(2, mol.getAtom(0).getElectronProp());
        // C:7.4 and H:6.3 each name an atom and a bond: bond 4 gets type 9 and bond 3 type 10, and
        // the named atom becomes the bond's first atom, which reverses bond 3, written C5 to N6.
        assertEquals(9, mol.getBond(4).getType());
        assertSame(mol.getAtom(7), mol.getBond(4).getAtom1());
        assertEquals(10, mol.getBond(3).getType());
        assertSame(mol.getAtom(6), mol.getBond(3).getAtom1());
        assertEquals(1, mol.getAtom(3).getMinRepetitions());
        assertEquals(4, mol.getAtom(3).getMaxRepetitions());
        assertEquals(1, mol.getAtom(3).getLinkNodeOuterAtom(0));
        assertEquals(0, mol.getAtom(3).getLinkNodeOuterAtom(1));
        // AP_3:8 appends atoms 10 and 11 as attachment points after the LP atom, the second with
        // order 2.
        assertEquals(138, mol.getAtom(10).getAtno());
        assertEquals(2, mol.getAtom(11).getRgroupAttachmentPointOrder());
        assertEquals(2, mol.getAtom(8).getImplicitHcount());
    }

    @Test
    void readsMulticenters() throws Exception {
        Molecule mol = new Molecule();
        // Reads into a plain new Molecule rather than one from createMol, so both kinds of target
        // are checked; m:6 turns the * atom 6 into number 137, the central atom, and its six
        // listed ring atoms form the group.
        new CxsmilesImport().readMol("c1ccccc1.*[Fe] |m:6:0.1.2.3.4.5|", mol);
        MulticenterSgroup sgroup = (MulticenterSgroup) mol.getSgroup(0);
        assertEquals(137, mol.getAtom(6).getAtno());
        assertSame(mol.getAtom(6), sgroup.getCentralAtom());
        assertEquals(6, sgroup.getSgroupGraph().getAtomCount());

        Molecule rg = read("c1ccccc1.*[Fe] |m:6:0.1.2.3.4.5|");
        assertEquals(6, ((MulticenterSgroup) rg.getSgroup(0)).getSgroupGraph().getAtomCount());
    }

    @Test
    void readsSgroups() throws Exception {
        // Atoms C0 to C4 and C5, C6, O7 with eight 2D coordinates. S-groups are indexed in order:
        // 0 the repeating unit on atoms 1 to 3, 1 the monomer on 5 and 6, 2 and 3 data groups;
        // SgH:1:2 makes group 2 a child of group 1.
        Molecule mol = read("CCCCC.CCO |(0,0,;1,0,;2,0,;3,0,;4,0,;0,2,;1,2,;2,2,),"
                + "Sg:n:1,2,3:n:ht:0,3:3,0:(s,s,0.5,1,0.5,-1,0.5,-1,0.5,1,;s,s,3.5,1,3.5,-1,3.5,-1,3.5,1,),"
                + "Sg:mon:5,6::,SgD:7:pKa:4&#44;5:=:pH:a:(1.5,2.5),SgD:5:note:x::::(-1),SgH:1:2|");
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) mol.getSgroup(0);
        assertEquals(3, sru.getSgroupGraph().getAtomCount());
        // After the atom list come the subscript n, the connectivity ht stored as 2, head bonds
        // 0,3, tail bonds 3,0 and two brackets as point lists.
        assertEquals("n", sru.getSubscript());
        assertEquals(2, sru.getConnectivity());
        // Head bonds 0 and 3 are C0-C1 and C3-C4, the bonds that leave the unit's atoms 1 to 3.
        assertArrayEquals(new MolBond[] {mol.getBond(0), mol.getBond(3)}, sru.getHeadCrossingBonds());
        assertEquals(2, sru.getBracketCount());
        // The second listed bracket keeps its first point at x 3.5 and gets orientation 4.
        assertEquals(3.5, sru.getBracket(1).getPoints()[0].getX());
        assertEquals(4, sru.getBracket(1).getBracketOrientation());
        Sgroup monomer = mol.getSgroup(1);
        // The monomer is written without brackets yet has two; the first one's second point at x
        // -0.5 equals atom 5's x of 0 minus the 0.5 margin SgroupBracketGenerator uses for a left
        // bracket.
        assertEquals(2, monomer.getBracketCount());
        assertEquals(-0.5, monomer.getBracket(0).getPoints()[1].getX());
        DataSgroup data = (DataSgroup) mol.getSgroup(2);
        assertEquals("pKa", data.getFieldName());
        // The &#44; in the data text is read back as a comma.
        assertEquals("4,5", data.getData());
        assertEquals("=", data.getQueryOp());
        assertEquals("pH", data.getUnits());
        assertEquals('a', data.getTag());
        // The trailing (1.5,2.5) gives absolute coordinates and a detached label, while group 3's
        // (-1) leaves its data attached.
        assertArrayEquals(new double[] {1.5, 2.5}, data.getAbsoluteXY());
        assertTrue(data.isDataDetached());
        assertFalse(((DataSgroup) mol.getSgroup(3)).isDataDetached());
        // SgH links both ways: the data group sees its parent, and the monomer's child list holds
        // just that group.
        assertSame(monomer, data.getParentSgroup());
        assertEquals(List.of(data), monomer.getChildSgroups());
        // Apart from reading, the factory gives the DATA and MULTICENTER types their subclasses.
        assertInstanceOf(DataSgroup.class, SgroupFactory.createSgroup(mol, SgroupType.DATA));
        assertInstanceOf(MulticenterSgroup.class, SgroupFactory.createSgroup(mol, SgroupType.MULTICENTER));
    }

    @Test
    void readsSgroupsOfAReaction() throws Exception {
        // bonds 3 and 5 in CXSMILES order are the product's bonds 1 and 3
        RgMolecule mol = (RgMolecule) read("CCC>O>CCCCC |Sg:n:6,7:n:ht:3,5:5,3|");
        // The S-group sits on the RgMolecule but refers to the product's own bonds; atoms 6 and 7
        // in CXSMILES order are product atoms 2 and 3, after reactant atoms 0 to 2 and agent atom
        // 3.
        RxnMolecule rxn = (RxnMolecule) mol.getRoot();
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) mol.getSgroup(0);
        assertArrayEquals(new MolBond[] {rxn.getProduct(0).getBond(1), rxn.getProduct(0).getBond(3)},
                sru.getHeadCrossingBonds());
    }

    @Test
    void oneImporterReadsEachMoleculeAfresh() throws Exception {
        CxsmilesImport importer = new CxsmilesImport();
        Molecule first = importer.createMol();
        // The trailing s makes the first molecule not absolute; the second read, with no such
        // mark, is absolute again, and its S-group indices start from 0 instead of following the
        // first molecule's group.
        importer.readMol("C[C@H](F)Cl |a:1,Sg:gen:0,1:|s", first);
        assertFalse(first.isAbsStereo());
        Molecule second = importer.createMol();
        importer.readMol("C[C@H](F)Cl |Sg:gen:0,1:,Sg:gen:1:,SgH:0:1|", second);
        assertTrue(second.isAbsStereo());
        assertEquals(List.of(second.getSgroup(1)), second.getSgroup(0).getChildSgroups());
    }

    @Test
    void readsQueryFeatures() throws Exception {
        CxsmilesImport importer = new CxsmilesImport();
        importer.setQuerySmarts(true);
        Molecule mol = importer.createMol();
        // rb, s and u set query properties of the same names, and rb:3:* is stored as -2.
        importer.readMol("[C;x2][C;R]C[C;x3] |rb:0:2,s:1:3,u:2,rb:3:*|", mol);
        // setQuerySmarts switches the recorded input format from cxsmiles to cxsmarts.
        assertEquals("cxsmarts", mol.getInputFormat());
        assertEquals(2, mol.getAtom(0).getQPropAsInt("rb"));
        // Atoms 0 and 3 carry x2 and x3 in their SMARTS, yet their query strings are null.
        assertNull(mol.getAtom(0).getQueryString());
        assertEquals(3, mol.getAtom(1).getQPropAsInt("s"));
        assertEquals(1, mol.getAtom(2).getQPropAsInt("u"));
        assertEquals(-2, mol.getAtom(3).getQPropAsInt("rb"));
        assertNull(mol.getAtom(3).getQueryString());
    }

    @Test
    void readsReactionFeatures() throws Exception {
        // Atoms are reactants C0 C1 and O2, products C3 O4 and C5; f:2.3 joins fragments 2 and 3,
        // CO and C, into one product of 3 atoms, and r clears the absolute flag.
        Molecule mol = read("CC.O>>CO.C |(0,0,;1,0,;2,1,;5,0,;6,1,;7,2,),f:2.3,r|");
        RxnMolecule rxn = (RxnMolecule) ((RgMolecule) mol).getRoot();
        assertEquals(1, rxn.getProductCount());
        assertEquals(3, rxn.getProduct(0).getAtomCount());
        // The arrow spans the middle half of the gap between the reactants' largest x, 2, and the
        // products' smallest, 5: 2 + 0.75 = 2.75 and 5 - 0.75 = 4.25.
        assertEquals(2.75, rxn.getReactionArrow()[0].getX());
        assertEquals(4.25, rxn.getReactionArrow()[1].getX());
        assertEquals(1.0, mol.getAtom(2).getY());
        assertFalse(mol.isAbsStereo());
        // r:0 marks only fragment 0 as not absolute: reactant 0 loses the flag while reactant 1
        // and the reaction keep it.
        RxnMolecule fragments = (RxnMolecule) ((RgMolecule) read("CC.O>>CO |r:0|")).getRoot();
        assertTrue(fragments.isAbsStereo());
        assertFalse(fragments.getReactant(0).isAbsStereo());
        assertTrue(fragments.getReactant(1).isAbsStereo());
        // atom 2 in CXSMILES order (reactants, agents, products) is the agent, atom 3 here
        Molecule agent = read("C.C>O>N |^1:2|");
        assertEquals(1, agent.getAtom(3).getRadical());
    }

    @Test
    void readsRgroupDefinitions() throws Exception {
        // The RG entry lists R1's members in braces, each a CXSMILES of its own whose _AP1 label
        // makes its * an attachment point; member 1,1 is the N* one.
        RgMolecule mol = (RgMolecule) read("C*.C |$;_R1$,RG:_R1={C* |$;_AP1$|},{N* |$;_AP1$|}|");
        assertEquals(134, mol.getAtom(1).getAtno());
        assertEquals(138, mol.getRgroupMember(1, 0).getAtom(1).getAtno());
        assertEquals(7, mol.getRgroupMember(1, 1).getAtom(0).getAtno());
    }

    @Test
    void badFeaturesAreRefused() {
        // Refused in turn: an unknown key Z, a radical on atom 5 of a two-atom molecule, three
        // labels for two atoms, a superatom group with empty fields after its atom, and c on bond
        // 0, the C=C bond whose atom 0 has no other neighbour.
        assertThrows(MolFormatException.class, () -> read("CC |Z:1|"));
        assertThrows(MolFormatException.class, () -> read("CC |^1:5|"));
        assertThrows(MolFormatException.class, () -> read("CC |$;;X$|"));
        assertThrows(MolFormatException.class, () -> read("CC |Sg:sup:0::|"));
        assertThrows(MolFormatException.class, () -> read("C=CC |c:0|"));
    }
}
