/*
 * Accepts the uri string itself as XML text when it starts with an XML declaration, building a raw
 * source with no uri.
 */
package world.dragon.common.digest.xml.resource;

final class RawContentResourceInput implements XMLInputSourceFinder {

    @Override
    public final XMLInputSource accept(String uri) {
        // The length check keeps substring(0, 6) in range. The match ignores case and needs the
        // trailing space, so "<?XML " passes but "<?xml?>" does not.
        if (uri.length() >= 10 && uri.substring(0, 6).equalsIgnoreCase("<?xml ")) {
            XMLInputSource source = null;
            try {
                source = new XMLInputSource(XMLInputSource.TYPE_RAW_RESOURCE, null, uri);
                return source;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
