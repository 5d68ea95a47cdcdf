/*
 * Takes a snapshot of every readable attribute of one MBean at construction time and stores each
 * one through setAttribute. Attribute names come from the MBean's metadata and are fetched
 * together in a single getAttributes call. Composite values whose type name is the MemoryUsage
 * class become MemoryUsageInfo objects. Other composite values are logged and kept as they are.
 */
package world.dragon.jmx;

import java.lang.management.MemoryUsage;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;

import world.dragon.jmx.resource.MemoryUsageInfo;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.AttrBaseModel;

public abstract class JMXAttributeModel extends AttrBaseModel
{

	private static final long serialVersionUID = 6852929580234340637L;

	protected JMXAttributeModel(MBeanServerConnection connection, ObjectName oName, String baseName )throws Exception
	{
		super();
		// baseName is assigned before the attribute loop because convertCompositeDataSupport reads
		// it.
		this.oName = oName;
		this.baseName = baseName;
		
		MBeanInfo info = connection.getMBeanInfo(oName);
		
		MBeanAttributeInfo[] attrInfos = info.getAttributes();
		
		AttributeList attrValues = null;
		
		List<Object> list = null;
		
		try
		{
			// The name list is borrowed from ResourceContext and handed back in the finally block,
			// even if getAttributes throws.
			list = ResourceContext.getList();

			for(MBeanAttributeInfo attr : attrInfos)
			{
				list.add(attr.getName());
			}
			
			attrValues =	connection.getAttributes(oName, list.toArray(new String[list.size()]));
			
		}
		finally
		{
			ResourceContext.recycleList(list);
		}
		
		// getAttributes can return fewer entries than were requested, because attributes that
		// could not be read are left out, so the loop walks the returned list.
		int length = attrValues.size();
		
		for(int i = 0; i < length; i++)
		{
			Attribute  attribute = (Attribute) attrValues.get(i);
			
			String name =   attribute.getName();

			Object  value =  attribute.getValue();
			value = convert(info, name, value);

			setAttribute(name, value);
		}
	}
	
	/**
	 * Marked transient, so the object name and base name are left out of the model's Java
	 * serialized form.
	 */
	final transient ObjectName oName;

	final transient  String baseName;
	
	private final Object convert(MBeanInfo info, String name, Object object)
	{
		if(object instanceof CompositeDataSupport)
		{
			return convertCompositeDataSupport(info, name, (CompositeDataSupport) object);
		}
		
		return object;
	}
	
	private static final String MemoryUsageClassName = MemoryUsage.class.getName();
	
	private final Object convertCompositeDataSupport(MBeanInfo info, String name, CompositeDataSupport object)
	{
		CompositeType compositeType = object.getCompositeType();
		
		String typeName = compositeType.getTypeName();
		
		if(MemoryUsageClassName.equals(typeName))
		{
			// For baseName "mem" and the attribute "HeapMemoryUsage", the info is named
			// "mem:HeapMemoryUsage".
			return new MemoryUsageInfo(baseName.concat(":").concat(name), MemoryUsage.from(object));
		}
		
		CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.composite.data.support.type", typeName));
		
		return object;
		
	}
	
}
