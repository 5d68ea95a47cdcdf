/*
 * Empty class with no fields or methods, so it carries no state.
 */
package world.dragon.kernel.serivce.information;

public class ServiceRoot {
}
