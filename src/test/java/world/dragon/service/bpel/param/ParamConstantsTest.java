/*
 * Checks that a parameter node built with the long, double or big decimal type reports that type
 * and its name. It also checks that setting the name back after a switch to string restores the
 * numeric type.
 */
package world.dragon.service.bpel.param;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import world.dragon.LibraryStart;

public class ParamConstantsTest {
	/** A parameter node set to LONG, DOUBLE or BIG_DECIMAL keeps that type and its name. */
	@Test
	public void numericTypesKeepTheirNames() throws Exception {
		LibraryStart.start();
		ParameterRoot root = new ParameterRoot("p");
		int[] types = { ParamConstants.TYPE_LONG, ParamConstants.TYPE_DOUBLE, ParamConstants.TYPE_BIG_DECIMAL };
		String[] names = { "LONG", "DOUBLE", "BIG_DECIMAL" };
		for (int i = 0; i < types.length; i++) {
			CommonParameterNode node = new CommonParameterNode(root.getDelegator(), "n" + i, "n" + i, types[i], ParamConstants.KIND_INPUT);
			assertEquals(types[i], node.getParamType());
			assertEquals(names[i], node.getParamTypeName());
			// Switching to string first means the next call really has to change the type back.
			node.setParamTypeName(ParamConstants.DATA_TYPE_STRING);
			node.setParamTypeName(names[i]);
			assertEquals(types[i], node.getParamType());
		}
	}
}
