package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A root molecule (which may be a reaction) with R-group definitions. Its
 * graph calls, properties and S-groups answer for the root.
 */
public class RgMolecule extends Molecule {

    private Molecule root = new Molecule();
    private final Map<Integer, List<Molecule>> rgroups = new HashMap<>();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    /**
     * Adds a member to the definition of R-group n.
     */
    public void addRgroup(int n, Molecule member) {
        rgroups.computeIfAbsent(n, k -> new ArrayList<>()).add(member);
    }

    /**
     * Member i of R-group n, or null.
     */
    public Molecule getRgroupMember(int n, int i) {
        List<Molecule> members = rgroups.getOrDefault(n, List.of());
        return i < members.size() ? members.get(i) : null;
    }

    /**
     * Sets the input format of the R-group molecule and of its root.
     */
    @Override
    public void setInputFormat(String inputFormat) {
        super.setInputFormat(inputFormat);
        root.setInputFormat(inputFormat);
    }

    @Override
    List<MolAtom> atomList() {
        return root.atomList();
    }

    @Override
    List<MolBond> bondList() {
        return root.bondList();
    }

    @Override
    public void add(MolAtom atom) {
        root.add(atom);
    }

    @Override
    public void add(MolBond bond) {
        root.add(bond);
    }

    @Override
    public int getDim() {
        return root.getDim();
    }

    @Override
    public void setDim(int dim) {
        root.setDim(dim);
    }

    @Override
    public boolean isAbsStereo() {
        return root.isAbsStereo();
    }

    @Override
    public void setAbsStereo(boolean absStereo) {
        root.setAbsStereo(absStereo);
    }

    @Override
    public MPropertyContainer properties() {
        return root.properties();
    }

    @Override
    public void addSgroup(Sgroup sgroup, boolean unique) {
        root.addSgroup(sgroup, unique);
    }

    @Override
    public int getSgroupCount() {
        return root.getSgroupCount();
    }

    @Override
    public Sgroup getSgroup(int i) {
        return root.getSgroup(i);
    }
}
