package beldetia.struc.sgroup;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

/**
 * Places S-group brackets from the atoms' coordinates.
 */
public final class SgroupBracketGenerator {

    // distance between the atoms and the brackets, and the length of a bracket's ends
    private static final double MARGIN = 0.5;

    private SgroupBracketGenerator() {
    }

    /**
     * Adds a left and a right bracket of the type around the S-group's atoms.
     */
    public static void generateBracketCoords(Sgroup sgroup, int type) {
        MolAtom[] atoms = sgroup.getSgroupGraph().getAtomArray();
        // No atoms means no brackets.
        if (atoms.length == 0) {
            return;
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (MolAtom a : atoms) {
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
        }
        // The brackets reach MARGIN above and below the atoms, and stand MARGIN outside them in x.
        minY -= MARGIN;
        maxY += MARGIN;
        // dx turns the ends inwards: the left bracket's ends point right and the right bracket's
        // point left. Example: atoms at x 0 to 2 give brackets at -0.5 and 2.5, with ends reaching
        // 0 and 2.
        sgroup.addBracket(bracket(minX - MARGIN, MARGIN, minY, maxY, type));
        sgroup.addBracket(bracket(maxX + MARGIN, -MARGIN, minY, maxY, type));
    }

    // a bracket along x from y1 to y2, its ends turned by dx
    private static MBracket bracket(double x, double dx, double y1, double y2, int type) {
        MBracket b = new MBracket();
        b.setType(type);
        // The points run top end, top, bottom, bottom end.
        b.setPoints(new MPoint[] {new MPoint(x + dx, y2, 0), new MPoint(x, y2, 0),
                new MPoint(x, y1, 0), new MPoint(x + dx, y1, 0)});
        return b;
    }
}
