/*
 * Marker type for models that an Executor runs; it adds nothing to ModelFoundation.
 */
package world.dragon.model;

public interface ExecutableModel extends ModelFoundation {

}
