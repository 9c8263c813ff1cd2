package beldetia.marvin.modules.smarts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of the SMARTS atom expression tree (see SmartsAtomTreeParser.jjt
 * for the node ids). Its value is the text of a primitive, or the operator
 * of an And or Or node ("&" or null for an implicit and).
 */
public class SimpleNode implements Node {

    private int id;
    private String value;
    private Node parent;
    private final List<SimpleNode> children = new ArrayList<>();

    public SimpleNode(int id) {
        this.id = id;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    public void jjtAddChild(Node n, int i) {
        while (children.size() <= i) {
            children.add(null);
        }
        children.set(i, (SimpleNode) n);
    }

    public Node jjtGetChild(int i) {
        return children.get(i);
    }

    public int jjtGetNumChildren() {
        return children.size();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Child j of child i when child i is an And node, else child i itself.
     */
    public SimpleNode getANDGrandChild(int i, int j) {
        SimpleNode child = children.get(i);
        return child.id == SmartsAtomTreeParserTreeConstants.JJTAND ? child.children.get(j) : child;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleNode)) {
            return false;
        }
        SimpleNode n = (SimpleNode) o;
        return id == n.id && Objects.equals(value, n.value) && children.equals(n.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value, children);
    }

    /**
     * The SMARTS text of the tree in brackets, leaving out converted nodes.
     */
    public String toSmartsAtom() {
        return "[" + text() + "]";
    }

    private String text() {
        switch (id) {
            case SmartsAtomTreeParserTreeConstants.JJTCONVERTED:
                return "";
            case SmartsAtomTreeParserTreeConstants.JJTAND:
            case SmartsAtomTreeParserTreeConstants.JJTOR:
                StringBuilder sb = new StringBuilder();
                for (SimpleNode child : children) {
                    String t = child.text();
                    if (!t.isEmpty()) {
                        sb.append(sb.length() > 0 && value != null ? value : "").append(t);
                    }
                }
                return sb.toString();
            case SmartsAtomTreeParserTreeConstants.JJTNOT:
                String t = children.get(0).text();
                return t.isEmpty() ? "" : "!" + t;
            case SmartsAtomTreeParserTreeConstants.JJTMAP:
                return ":" + value;
            case SmartsAtomTreeParserTreeConstants.JJTRECURSIVE:
                return "$" + value;
            default:
                return value;
        }
    }
}
