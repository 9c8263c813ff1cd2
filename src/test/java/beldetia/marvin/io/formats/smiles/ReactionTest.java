/*
 * Checks that SmilesImport splits reaction SMILES at the '>' signs into reactants, agents and
 * products of an RxnMolecule, the root of the RgMolecule that createMol makes. read does that
 * cast, so it needs such a molecule; the last test shows that a plain Molecule target, or a string
 * with a single '>', is refused.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ReactionTest {

    static RxnMolecule read(SmilesImport importer, String smiles, Molecule mol) throws Exception {
        importer.readMol(smiles, mol);
        return (RxnMolecule) ((RgMolecule) mol).getRoot();
    }

    @Test
    void readsReaction() throws Exception {
        SmilesImport importer = new SmilesImport();
        Molecule mol = importer.createMol();
        mol.properties().set("name", "esterification");
        // 4 + 3 reactant atoms, 6 + 1 product atoms and 1 agent atom make the 15 counted below;
        // the property set before reading is still there afterwards.
        RxnMolecule rxn = read(importer, "CC(=O)O.OCC>[H+]>CC(=O)OCC.O", mol);
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getAgentCount());
        assertEquals(2, rxn.getProductCount());
        assertEquals(4, rxn.getReactant(0).getAtomCount());
        assertEquals(3, rxn.getReactant(1).getAtomCount());
        assertEquals(6, rxn.getProduct(0).getAtomCount());
        assertEquals(1, rxn.getAgent(0).getAtomCount());
        // numbered reactants, products, agents
        assertEquals(15, mol.getAtomCount());
        // Product atoms follow the 7 reactant atoms, so product 0's atom 0 is atom 7, water's
        // oxygen is atom 13 and the agent's H+ is atom 14.
        assertSame(rxn.getProduct(0).getAtom(0), mol.getAtom(7));
        assertEquals(1, mol.getAtom(14).getAtno());
        assertEquals(2, mol.getAtom(13).getImplicitHcount());
        assertEquals("esterification", mol.properties().get("name"));
        assertEquals("smiles", rxn.getProduct(1).getInputFormat());
    }

    @Test
    void stereoCarriesOverToTheComponents() throws Exception {
        SmilesImport importer = new SmilesImport();
        RxnMolecule rxn = read(importer, "F/C=C/F>>N[C@@H](C)C(=O)O", importer.createMol());
        // F/C=C/F keeps its trans value 64 on reactant bond 1 and @@ its parity 1 in the product,
        // yet the reaction is not marked absolute.
        assertEquals(64, rxn.getReactant(0).getBond(1).getFlags() & 448);
        assertEquals(1, rxn.getProduct(0).getAtom(1).getFlags() & 7);
        assertFalse(rxn.isAbsStereo());
    }

    @Test
    void componentLevelGroupsJoinTheirComponents() throws Exception {
        SmilesImport importer = new SmilesImport();
        importer.setQuerySmarts(true);
        // Parentheses make a component-level group: (C.C.C) is one reactant of 3 atoms and (C.C)
        // one product beside the lone C, whose grouped atom gets query property c of 1.
        RxnMolecule rxn = read(importer, "(C.C.C)>>(C.C).C", importer.createMol());
        assertEquals(1, rxn.getReactantCount());
        assertEquals(3, rxn.getReactant(0).getAtomCount());
        assertEquals(2, rxn.getProductCount());
        assertEquals(2, rxn.getProduct(0).getAtomCount());
        assertEquals(1, rxn.getProduct(0).getAtom(1).getQPropAsInt("c"));
    }

    @Test
    void reactionNeedsAReactionMolecule() {
        assertThrows(MolFormatException.class, () -> new SmilesImport().readMol("CC>>C", new Molecule()));
        assertThrows(MolFormatException.class, () -> new SmilesImport().readMol("CC>C", new RxnMolecule()));
    }
}
