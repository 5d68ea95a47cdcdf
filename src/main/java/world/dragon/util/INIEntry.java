/*
 * Holds one parsed module section: its uri, which toString also returns, a map copied from the
 * given global map when created and later filled with attributes, and a settable Object array.
 */
package world.dragon.util;

import java.util.HashMap;
import java.util.Map;

public final class INIEntry{
	final String uri;
	final Map<String,String> map;
	Object[] instance = null;
	protected INIEntry(final String uri,final Map<String,String> global){
		this.uri = uri;
		this.map = new HashMap<String,String>();
		this.map.putAll(global);
	}
	public final String getUri(){return this.uri;}
	public final Map<String,String> getMap(){return this.map;}

	public final Object[] getInstance(){return this.instance;}
	public final void setInstance(final Object[] instance){this.instance = instance;}
	public String toString(){return this.uri;}
}
