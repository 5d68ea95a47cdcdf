/*
 * JMX interface for browsing and downloading files from a root location. Each instance's object
 * name is BEAN_BASE_NAME followed by a name, and list has an overload that takes a filter string.
 */
package world.dragon.kernel.jmx;

import world.dragon.jmx.resource.ResourceLocationInfo;
import world.dragon.util.IFile;

public interface RemoteFileManageMBean {
	String BEAN_BASE_NAME = "service.kernel:agent=FileManager,name=";

	String getName();

	ResourceLocationInfo getRootLocationInfo();

	IFile[] listup(ResourceLocationInfo dir);

	IFile download(ResourceLocationInfo file);

	ResourceLocationInfo[] list(ResourceLocationInfo dir);

	ResourceLocationInfo[] list(ResourceLocationInfo dir, String filter);
}
