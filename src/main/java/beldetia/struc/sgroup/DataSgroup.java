/*
 * Attaches a named value to atoms: field name, value, query operator, units and a one-character
 * tag, plus where the value is drawn. Display defaults to detached, and the position stays null
 * until setAbsoluteXY is called. The string fields start null and the tag starts as the char zero.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * A data S-group: a named value attached to atoms.
 */
public class DataSgroup extends Sgroup {

    private String fieldName;
    private String data;
    private String queryOp;
    private String units;
    private char tag;
    /**
     * Starts true, so a group counts as detached unless setDataDetached(false) is called.
     */
    private boolean dataDetached = true;
    private double[] absoluteXY;

    public DataSgroup(Molecule mol) {
        super(mol, SgroupType.DATA);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    /**
     * Whether the value is shown apart from the atoms (the default).
     */
    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean dataDetached) {
        this.dataDetached = dataDetached;
    }

    /**
     * Where the value is shown, or null if not placed.
     */
    public double[] getAbsoluteXY() {
        // Returns the stored array itself, so writing into it changes the position held here.
        return absoluteXY;
    }

    public void setAbsoluteXY(double x, double y) {
        // Makes a new array on each call, so an array returned earlier keeps the old position.
        absoluteXY = new double[] {x, y};
    }
}
