/*
 * Maps MarkupConstant codes back to constant names, one ClassConstantsMap per prefix, since B_, C_
 * and S_ values overlap: B_COMMON, C_SKIP and S_ERROR are all 0.
 */
package world.dragon.parser.html;

import world.dragon.util.ClassConstantsMap;

@Deprecated
final class MarkupUtil {
    static final ClassConstantsMap BYTE_MAP = new ClassConstantsMap(MarkupConstant.class, "B_");

    static final String getByteName(byte c) {
        return BYTE_MAP.getConstantName(c);
    }


    static final ClassConstantsMap CASE_MAP = new ClassConstantsMap(MarkupConstant.class, "C_");

    static final String getCaseName(byte c) {
        return CASE_MAP.getConstantName(c);
    }

    static final ClassConstantsMap STATE_MAP = new ClassConstantsMap(MarkupConstant.class, "S_");

    static final String getStateName(byte state) {
        return STATE_MAP.getConstantName(state);
    }
}
