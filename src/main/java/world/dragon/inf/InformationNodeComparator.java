/*
 * Orders nodes by the string form of one attribute, and ID is the only instance. Values compare as
 * text, so a missing attribute compares as "null" and "10" sorts before "9".
 */
package world.dragon.inf;

import java.util.Comparator;

/**
 * 節點識別值比較器.
 */
public final class InformationNodeComparator implements Comparator<InformationNode> {
	/**
	 * 識別值比較器.
	 */
	public static final InformationNodeComparator ID = new InformationNodeComparator(
			InformationNode.ID);

	final String attr;

	private InformationNodeComparator(String attr) {
		super();
		this.attr = attr;
	}

	public final int compare(InformationNode o1, InformationNode o2) {
		String obj1 = String.valueOf(o1.getAttribute(this.attr));
		String obj2 = String.valueOf(o2.getAttribute(this.attr));
		return obj1.compareTo(obj2);
	}
}
