/*
 * Declares the invoker agent's JMX operations, each addressed by a system name and an operation
 * name. invoke passes a CommonRequest and returns a CommonResponse, invokeSingle passes a single
 * object, and invokeCombine passes and returns maps keyed by string.
 */
package world.dragon.service.bpel.jmx;

import java.util.Map;

import javax.management.ObjectName;

import world.dragon.jmx.JMXUtil;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;

/**
 * BPEL调用类MBEAN
 */
public interface BpelInvokerMBean {

    public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName(
            "service.bpel:agent=invoker", true);

    public CommonResponse invoke(String systemName, String operationName,
                                 CommonRequest parameter);

    public Object invokeSingle(String systemName, String operationName, Object data);

    public Map<String, Object> invokeCombine(String systemName, String operationName,
                                             Map<String, Object> dataMap);

}
