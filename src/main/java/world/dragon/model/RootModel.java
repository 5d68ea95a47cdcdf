/*
 * Declares RootModel as an interface with no members or constants.
 */
package world.dragon.model;

public interface RootModel {
}
