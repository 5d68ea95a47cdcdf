/*
 * Container model that also holds a layout attribute whose value is a nested model.
 */
package world.dragon.model;

public interface CompositeModel extends ContainerModel {
    @AttributeField(type = AttributeFieldType.MODEL)
    public static final String LAYOUT = "composite-layout";
}
