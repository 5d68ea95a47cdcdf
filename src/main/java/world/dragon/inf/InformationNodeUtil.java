/*
 * Static helpers that work on an InformationNode through its parent chain: they build a dotted id
 * path, read and shift the node's position in its parent, and measure its depth.
 */
package world.dragon.inf;

import world.dragon.lang.Constant;

/**
 * <pre>
 *  程式: InformationNodeUtil.java
 *  描述: 節點操作函式集合.
 * </pre>
 */
public final class InformationNodeUtil {

    /**
     * 將樹狀結構以主鍵方式匯出路徑.
     * 
     * @param node
     * @param nodeFlag 是否包含節點本身 (path or uri)
     * @return
     */
    public final static String generateUri(InformationNode node, boolean nodeFlag) {
        // A root node yields an empty string. Otherwise, for R > A > B > C, node C with nodeFlag
        // gives A.B.C and without it gives A.B; the root's id never appears.
        if (node.getParent() == null) {
            return Constant.BLANK_STRING;
        }
        StringBuffer buffer = new StringBuffer();

        if (nodeFlag) {
            buffer.append(node.getId());
        }
        appendParentId(buffer, node.getParent());

        return buffer.toString();
    }

    /**
     * 遞迴取得所屬父節點.
     * 
     * @param buffer
     * @param parent
     */
    final static void appendParentId(StringBuffer buffer, InformationNode parent) {
        // root 節點不輸出.
        if (parent.getParent() == null) {
            return;
        }

        // A dot is inserted only when the buffer already holds an id, so no leading or trailing
        // dot appears.
        boolean root = buffer.length() > 0;
        if (root) {
            buffer.insert(0, '.');
        }

        buffer.insert(0, parent.getId());

        appendParentId(buffer, parent.getParent());
    }

    /**
     * 取得節點於父節點的順序.
     * 
     * @param node
     * @return
     */
    public final static int getSequence(InformationNode node) {
        if (node.getParent() == null) {
            return 0;
        } else {
            // Returns the index in the parent's unsorted list, and throws if the parent does not
            // list this node.
            return node.getParent().getChildIndex(node);
        }
    }

    /**
     * 將行程向上調動.
     * 
     * @param node
     */
    public final static void raise(InformationNode node) {
        if (node.getParent() == null) {
            return;
        }

        // Shifts the node one place toward the front; at the first position, moveChildren ignores
        // the call.
        node.getParent().moveChildren(node, -1);
    }

    /**
     * 將行程向下調動.
     * 
     * @param node
     */
    public final static void down(InformationNode node) {
        if (node.getParent() == null) {
            return;
        }

        node.getParent().moveChildren(node, 1);
    }

    /**
     * 取得節點深度.
     * 
     * @param node
     * @return
     */
    public final static int getDepth(InformationNode node) {
        // Counts parent links: a root is 0, a child of the root is 1, and its child is 2.
        int depth = 1;
        InformationNode composite = node.getParent();
        if (composite == null) {
            return 0;
        }

        while (true) {
            composite = composite.getParent();
            if (composite == null) {
                return depth;
            }
            depth++;
        }
    }
}
