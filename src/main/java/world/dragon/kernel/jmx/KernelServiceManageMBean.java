/*
 * JMX interface, registered under BEAN_NAME, that manages kernel services by external name. It
 * builds a reference with an autoStart choice, lists available external systems, starts and stops
 * services with String results, updates attributes and invokes methods with argument arrays.
 */
package world.dragon.kernel.jmx;

import javax.management.ObjectName;

import world.dragon.jmx.JMXUtil;
import world.dragon.kernel.KernelServiceReference;

/**
 * 
 * 커널에 생성된 Service를 관리하기위한 JMX 전용 서비스이다.
 */
public interface KernelServiceManageMBean {
	ObjectName BEAN_NAME = JMXUtil.parseObjectName("kernel:agent=service-manage", true);

	KernelServiceReference makeKernelServiceReference(String externalName, boolean autoStart);

	String[] lookupAvailableExternalSystem();

	String startKernelService(String externalName);

	String stopKernelService(String externalName);

	void updateKernelServiceAttribute(String externalName, String attrName, Object attrValue);

	Object invokeKernelServiceMethod(String externalName, String methodName, Object[] args);

}
