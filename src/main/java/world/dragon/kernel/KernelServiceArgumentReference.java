/*
 * Attribute bag describing one argument of a service method: the owning service URN, name,
 * description, type and value, each under its declared key.
 */
package world.dragon.kernel;

import world.dragon.util.AttrBaseModel;

public final class KernelServiceArgumentReference extends AttrBaseModel
{
    private static final long serialVersionUID = -8153738116690740134L;
    public final static String KEY_SERVICE_URN = "KEY_SERVICE_URN";
    public final static String KEY_NAME = "KEY_NAME";
    public final static String KEY_DESC = "KEY_DESC";
    public final static String KEY_TYPE = "KEY_TYPE";
    public final static String KEY_VALUE = "KEY_VALUE";
}
