package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * An S-group bracket, drawn through its points.
 */
public class MBracket {

    private int bracketOrientation;
    private int type;
    private MPoint[] points;

    /**
     * 4 single, 5 double (a pair of brackets).
     */
    public int getBracketOrientation() {
        return bracketOrientation;
    }

    public void setBracketOrientation(int bracketOrientation) {
        this.bracketOrientation = bracketOrientation;
    }

    /**
     * 0 round, 1 square, 2 braces, 3 chevrons.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public MPoint[] getPoints() {
        return points;
    }

    public void setPoints(MPoint[] points) {
        this.points = points;
    }
}
