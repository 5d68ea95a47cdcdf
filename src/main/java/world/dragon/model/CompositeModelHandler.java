/*
 * Handler for composite models that adds no behavior beyond the base ModelHandler.
 */
package world.dragon.model;

public final class CompositeModelHandler extends ModelHandler<CompositeModel> {

}
