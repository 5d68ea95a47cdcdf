/*
 * Declares a public class with no fields or methods.
 */
package world.dragon.jmx.resource;

public class ResourceTraceInfo {

}
