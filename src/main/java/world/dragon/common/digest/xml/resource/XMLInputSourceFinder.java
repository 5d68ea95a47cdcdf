/*
 * Strategy that turns a uri into an XMLInputSource. Returning null lets createFromUri try the next
 * finder.
 */
package world.dragon.common.digest.xml.resource;

public interface XMLInputSourceFinder {

    public XMLInputSource accept(String uri);

}
