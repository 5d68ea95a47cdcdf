/*
 * Declares the operations of the BPEL admin agent. They cover login, repository and logic
 * maintenance, schedules, user accounts and groups, process invocation, and log search. Every
 * operation except login and the two repository-name getters takes a Credential as its first
 * argument, and login returns that type. Some operations declare RequestInvokeException, while
 * others report only through their return value, usually a CommonResponse.
 */
package world.dragon.service.bpel.jmx;

import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import world.dragon.inf.InformationNode;
import world.dragon.jmx.JMXUtil;
import world.dragon.kernel.Credential;
import world.dragon.service.bpel.param.ParameterRoot;
import world.dragon.service.bpel.process.CommonGroupNode;
import world.dragon.service.bpel.process.CommonRepositoryRoot;
import world.dragon.service.bpel.process.GroupNodeDeleteInfo;
import world.dragon.service.bpel.process.ScheduleInfoNode;
import world.dragon.util.ISheet;
import world.dragon.util.SequenceMap;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;
import world.dragon.util.param.RequestInvokeException;

public interface AdminMBean {

    /**
     * JMX object name constant for this agent, parsed once when the interface is initialized.
     */
    public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName("service.bpel:agent=admin",
            true);

    /**
     * Yields the Credential that the other operations take as their first argument.
     */
    public Credential login(String userName, String password) throws RequestInvokeException;

    /**
     * 主仓库名称
     */
    public String getSingleRepositoryName();

    /**
     * 复杂仓库名称
     */
    public String getCompositeRepositoryName();

    /**
     * 参数刷新
     */
    public void repositoryRefresh(Credential credential, String repositoryName)
            throws RequestInvokeException;

    /**
     * 参数重新载入
     */
    public void repositoryReload(Credential credential, String type, String key)
            throws RequestInvokeException;

    /**
     * 参数支持的类型
     */
    public CommonResponse repositoryGetSupportTypes(Credential credential, String repository)
            throws RequestInvokeException;

    /**
     * 参数列表
     */
    public CommonResponse repositoryGetLogicList(Credential credential, String repository)
            throws RequestInvokeException;

    /**
     * Takes a repository name and returns creator names as a plain array, unlike most neighbours,
     * which wrap results in CommonResponse.
     */
    public String[] repositoryGetCreatorList(Credential credential, String repositoryName)
            throws RequestInvokeException;

    /**
     * Each key of the ordered SequenceMap maps to an array of strings for the given repository.
     */
    public SequenceMap<String, String[]> repositoryGetCreatorStruct(Credential credential,
                                                                    String repository)
            throws RequestInvokeException;

    /**
     * Fetches a GroupNodeDeleteInfo for a repository, the same type that
     * repositoryProcessGroupNodeDeleteInfo accepts.
     */
    public GroupNodeDeleteInfo repositoryGetGroupNodeDeleteInfo(Credential credential,
                                                                String repositoryName)
            throws RequestInvokeException;

    /**
     * Takes only the info object, with no repository name, so that object itself has to identify
     * what it applies to.
     */
    public void repositoryProcessGroupNodeDeleteInfo(Credential credential,
                                                     GroupNodeDeleteInfo groupNodeDeleteInfo)
            throws RequestInvokeException;

    /**
     * Addresses a group node by id and passes the new name.
     */
    public void repositoryChangeGroupNode(Credential credential, String id, String name)
            throws RequestInvokeException;

    /**
     * 取得参数属性信息
     */
    public CommonResponse repositoryGetLogicAttribute(Credential credential, String repositoryName,
                                                      String id);

    /**
     * 更新参数类型
     */
    public CommonResponse repositoryUpdateLogicType(Credential credential, String type, String id,
                                                    String newType);

    /**
     * 重新载入参数元数据
     */
    public CommonResponse repositoryReloadLogicParameterMetaData(Credential credential, String type,
                                                                 String id)
            throws RequestInvokeException;

    /**
     * 更新参数数据
     */
    public CommonResponse repositoryUpdateLogicParameterRoot(Credential credential, String type,
                                                             String id,
                                                             ParameterRoot originalParamRoot)
            throws RequestInvokeException;

    /**
     * 取得参数
     */
    public ParameterRoot repositoryGetLogicParameterRoot(Credential credential, String type,
                                                         String id)
            throws RequestInvokeException;

    /**
     * Returns the whole CommonRepositoryRoot for a repository, the same type the three group
     * operations below return.
     */
    public CommonRepositoryRoot repositoryGetLogicRepositoryRoot(Credential credential,
                                                                 String repositoryName)
            throws RequestInvokeException;

    /**
     * Deletes a logic addressed by type plus id, while create and update take a full
     * InformationNode instead of an id.
     */
    public CommonResponse repositoryDeleteLogic(Credential credential, String type, String id)
            throws RequestInvokeException;

    /**
     * Takes the new logic as an InformationNode under the given type.
     */
    public CommonResponse repositoryCreateLogic(Credential credential, String type,
                                                    InformationNode info)
            throws RequestInvokeException;

    /**
     * Same shape as repositoryCreateLogic; the node passed in carries the changes.
     */
    public CommonResponse repositoryUpdateLogic(Credential credential, String type,
                                                 InformationNode info)
            throws RequestInvokeException;

    /**
     * Group create, update and delete all take a CommonGroupNode template and return a
     * CommonRepositoryRoot rather than a CommonResponse.
     */
    public CommonRepositoryRoot repositoryCreateLogicGroup(Credential credential, String type,
                                                           CommonGroupNode template)
            throws RequestInvokeException;

    /**
     * Takes the template carrying the group's changes.
     */
    public CommonRepositoryRoot repositoryUpdateLogicGroup(Credential credential, String type,
                                                           CommonGroupNode template)
            throws RequestInvokeException;

    /**
     * Takes the template naming the group to drop.
     */
    public CommonRepositoryRoot repositoryDeleteLogicGroup(Credential credential, String type,
                                                           CommonGroupNode template)
            throws RequestInvokeException;

    //schedule相关
    public String scheduleGetCurrentInfo(Credential credential, String id);

    /**
     * Addresses the timer by both the schedule id and timerId.
     */
    public CommonResponse scheduleReloadTimer(Credential credential, String id, String timerId);

    /**
     * Builds a ScheduleInfoNode for an id, the node type that scheduleUpdateInfo takes back.
     */
    public ScheduleInfoNode scheduleCreateInfo(Credential credential, String id);

    /**
     * Takes the node alone, with no separate id argument.
     */
    public CommonResponse scheduleUpdateInfo(Credential credential, ScheduleInfoNode info);

    //用户管理相关
    public CommonResponse authGetUserList(Credential credential);

    /**
     * Role is an int, as in authCreateUserGroup, and groupId names a group of the kind that
     * operation creates.
     */
    public CommonResponse authCreateUserAccount(Credential credential, String account,
                                                   String password, String name,
                                                   String groupId, int role);

    /**
     * Drops an account addressed by its account name.
     */
    public CommonResponse authDropUserAccount(Credential credential, String account);

    /**
     * Creates a group addressed by groupId and carrying an int role.
     */
    public CommonResponse authCreateUserGroup(Credential credential, String groupId,
                                                 String groupName, int role);

    /**
     * Lists groups as a CommonResponse.
     */
    public CommonResponse authGetUserGroupList(Credential credential);

    /**
     * Drops a group addressed by id.
     */
    public CommonResponse authDropUserGroup(Credential credential, String id);

    // 流程控制
    // 调用某个BPEL
    public CommonResponse invoke(Credential credential, String id, String method,
                                 CommonRequest parso, boolean sync);

    /**
     * Unlike invoke, takes no method name and no sync flag.
     */
    public CommonResponse execute(Credential credential, String id, CommonRequest parso);

    // 调用日志查询
    public ISheet searchProcessInvokeLog(Credential credential, String id, String pid,
                                         String requestId, List<String> status);

    // 异常日志查询
    public ISheet searchProcessErrorLog(Credential credential, String id, String pid,
                                        String requestId);

    // 外部系统调用
    public CommonResponse invokeExternalSystem(Credential credential, String system,
                                                  String operation, Map<String, Object> head,
                                                  Object datasource);

}
