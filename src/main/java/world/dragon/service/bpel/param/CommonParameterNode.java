/*
 * Represents one parameter as a tree node whose values live in inherited attributes under the
 * COLUMN_* keys. Type and kind are each stored twice, as an int and as a name, and
 * fireAttributeChange keeps each pair in step through ParamConstants. setParamKind pushes a kind
 * down to every descendant. extractOutputHeader caches the paths of output-kind children until a
 * child's kind or path changes, which calls this node's fireChildrenChanged. merge fills blank
 * format, path and default value from a matching node, and manageForPublish rebuilds a root's
 * children for publishing.
 */
package world.dragon.service.bpel.param;

import java.util.List;

import world.dragon.inf.InformationNode;
import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ISelector;
import world.dragon.util.StringUtils;

/**
 * 参数节点
 */
public final class CommonParameterNode extends
        InformationNode<CommonParameterNode, CommonParameterNode> {

    private static final long serialVersionUID = -1573654866743969826L;

    /*Column名字*/

    public static final String COLUMN_TYPE = "COLUMN_TYPE";

    public static final String COLUMN_TYPE_NAME = "COLUMN_TYPE_NAME";

    public static final String COLUMN_KIND = "COLUMN_KIND";

    public static final String COLUMN_KIND_NAME = "COLUMN_KIND_NAME";

    public static final String COLUMN_FORMAT = "COLUMN_FORMAT";

    /**
     * When unset, getDefaultAttribute supplies the node's ID for this key, so the path falls back
     * to the id.
     */
    public static final String COLUMN_PATH = "COLUMN_PATH";

    public static final String DEFAULT_VALUE = "DEFAULT_VALUE";

    /**
     * 构造函数
     */
    public CommonParameterNode(CommonParameterNode parent,//
                               String name, // key
                               String desc, // 描述
                               int dataType, // 数据类型
                               int paramKind // 参数类型
                               ) {
        // Delegates with no default value and no format, and with the path set equal to name.
        this(
                parent,//
                name,// ID
                desc,// 描述
                dataType,// 数据类型
                paramKind,// 参数类型
                null,// 默认值
                null,// 格式
                name// 取值路径
        );
    }

    /**
     * 构造函数
     */
    public CommonParameterNode(CommonParameterNode parent,//
                               String name, // key
                               String desc, // 描述
                               int dataType, // 数据类型
                               int paramKind, // 参数类型
                               String defaultV, // 默认值
                               String format, // 格式
                               String path // 取值路径
    ) {
        // Order matters: setParamType and setParamKind each trigger fireAttributeChange, which
        // fills the matching name attribute, and setParamKind also rewrites the kind of every
        // existing child.
        super(parent, name, desc);
        setDefaultValue(defaultV);
        setParamFormat(format);
        // A path that StringUtils.isNull(path, true) reports as empty falls back to name.
        setParamPath(StringUtils.isNull(path, true) ? name : path);
        setParamType(dataType);
        setParamKind(paramKind);
    }

    public CommonParameterNode() {
        super();
    }

    public CommonParameterNode(CommonParameterNode parent, String id,String name) {
        super(parent, id, name);
    }

    /**
     * Builds a node from a selector row: COLUMN_NAME becomes the id and COLUMN_DESC the name, the
     * type comes from the type name, and the kind comes from COLUMN_KIND through the DB-specific
     * mapping.
     */
    public CommonParameterNode(CommonParameterNode parent, ISelector selector) {
        this(parent,//
                selector.getParameter("COLUMN_NAME"),// KEY
                selector.getParameter("COLUMN_DESC"),// NAME
                ParamConstants.getFieldTypeValue(selector.getParameter(COLUMN_TYPE_NAME)),// TYPE
                ParamConstants.getFieldKindValueFromDB(selector // KIND	
                        .getParameter(COLUMN_KIND)),//
                selector.getParameter(DEFAULT_VALUE), // 默认值
                selector.getParameter(COLUMN_FORMAT), // 格式写
                selector.getParameter(COLUMN_PATH)// 取值路径
        );
    }

    /**
     * Deep copy: attributes are taken through the getters, so parameterRoot and the header cache
     * are not carried over.
     */
    public CommonParameterNode(CommonParameterNode parent, CommonParameterNode template) {
        this(parent,//
                template.getId(),// KEY
                template.getName(),// NAME
                template.getParamType(),// TYPE
                template.getParamKind(),//KIND
                template.getDefaultValue(), //
                template.getParamFormat(), // 
                template.getParamPath());
        // Each child is copied through this same constructor, so the whole subtree is duplicated
        // and each copy is attached with bindParent.
        for (CommonParameterNode child : template.getChildren()) {
            CommonParameterNode elm = new CommonParameterNode(this, child);
            elm.bindParent();
        }

    }

    protected Class<CommonParameterNode> getChildrenType() {
        return CommonParameterNode.class;
    }

    /**
     * Derives missing values: the kind or type name comes from the stored int, with -1 when
     * absent, and the path comes from ID.
     */
    public final Object getDefaultAttribute(String key) {
        if (COLUMN_KIND_NAME.equals(key)) {
            int orgValue = getIntegerAttr(COLUMN_KIND, -1);
            return ParamConstants.getFieldKindName(orgValue);
        }
        if (COLUMN_TYPE_NAME.equals(key)) {
            int orgValue = getIntegerAttr(COLUMN_TYPE, -1);
            return ParamConstants.getFieldTypeName(orgValue);
        }
        if (COLUMN_PATH.equals(key)) {
            return getStringAttr("ID");
        }
        return super.getDefaultAttribute(key);
    }

    protected void fireAttributeChange(String key, Object oldValue, Object newValue) {
        if (COLUMN_TYPE_NAME.equals(key)) {
            // Expects a non-null new value, since toString is called on it.
            String typeName = newValue.toString();
            int convertValue = ParamConstants.getFieldTypeValue(typeName);
            int orgValue = getIntegerAttr(COLUMN_TYPE, -1);
            // Writes only on a difference, so setting a name whose int is already stored leaves
            // COLUMN_TYPE untouched.
            if (convertValue != orgValue) {
                setAttribute(COLUMN_TYPE, convertValue);
            }
        }
        // The reverse direction: a numeric type refreshes its name; non-numeric values are ignored
        // here.
        if (COLUMN_TYPE.equals(key) && newValue instanceof Number) {
            int typeValue = ((Number) newValue).intValue();
            String convertName = ParamConstants.getFieldTypeName(typeValue);
            String orgName = getStringAttr(COLUMN_TYPE_NAME, Constant.BLANK_STRING);

            if (convertName != orgName) {
                setAttribute(COLUMN_TYPE_NAME, convertName);
            }

        }
        if (COLUMN_KIND_NAME.equals(key)) {
            String kindName =  newValue.toString();
            int convertValue = ParamConstants.getFieldKindValue(kindName);
            int orgValue = getIntegerAttr(COLUMN_KIND, -1);
            if (convertValue != orgValue) {
                setAttribute(COLUMN_KIND, convertValue);
            }
        }
      // Mirrors the type handling for kind, through the kind mapping.
      if (COLUMN_KIND.equals(key) && newValue instanceof Number) {
            int typeValue = ((Number) newValue).intValue();
            String convertName = ParamConstants.getFieldKindName(typeValue);
            String orgName = getStringAttr(COLUMN_KIND_NAME, Constant.BLANK_STRING);

            if (convertName != orgName) {
                setAttribute(COLUMN_KIND_NAME, convertName);
            }

        }
        // A child's kind or path change invalidates the parent's cached output header.
        if ((COLUMN_KIND.equals(key) || COLUMN_PATH.equals(key)) && getParent() != null) {
            getParent().fireChildrenChanged();
        }
        super.fireAttributeChange(key, oldValue, newValue);
    }

    /**
     * Worked: type 6 or 7 yields node type 2, and type 1 yields 1.
     */
    @Override
    public int getNodeType() {
        // 类型6和7的参数作为分组节点
        switch (getIntegerAttr(COLUMN_TYPE)) {
        case 6:
        case 7:
            return 2;
        default:
            return 1;
        }
    }

    /**
     * 合并本参数和其他参数
     */
    public final void merge(CommonParameterNode node) {
        // Fills only blank attributes, never overwriting ones already set, then merges children
        // pairwise.
        merge(COLUMN_FORMAT, node);
        merge(COLUMN_PATH, node);
        merge(DEFAULT_VALUE, node);

        // Each own child looks up a child of node with the same id and a compatible kind, and
        // merges from it recursively.
        merge(getChildren(), node);
    }

    /**
     * 为公开进行参数的整理
     */
    public final static void manageForPublish(CommonParameterNode root) {
        // The children are snapshotted before clearChild and re-added in order, and a later child
        // whose id is already present is dropped, so the first occurrence of an id wins.
        CommonParameterNode[] children = root.getChildren();
        int length = children.length;
        root.clearChild();
        for (int i = 0; i < length; i++) {
            CommonParameterNode node = children[i];
            // 类型101~103统一改为类型1
            switch (node.getParamType()) {
            // Runs for every child before the duplicate check, so dropped duplicates are retyped
            // too.
            case 101:
            case 102:
            case 103:

                node.setParamType(1);

                break;
            }
            if (root.getChildrenById(node.getId()) == null) {
                node.setParent(root);
                node.bindParent();
            }
        }
    }

    /**
     * Entries that are not CommonParameterNode are skipped, as are those with no match in root.
     */
    public final static void merge(InformationNode[] children, CommonParameterNode root) {
        int length = children.length;
        for (int i = 0; i < length; i++) {
            InformationNode node = children[i];
            if (node instanceof CommonParameterNode) {
                CommonParameterNode param = (CommonParameterNode) node;
                CommonParameterNode tmpParam = root.getChildrenByName(//
                        param.getId(),//
                        param.getParamKind()//
                );
                if (tmpParam != null) {
                    param.merge(tmpParam);
                }
            }
        }
    }

    /**
     * 如果本参数的指定属性(attr)为空，则从other中取得该属性并填充
     */
    private final void merge(String attr, CommonParameterNode other) {
        String org = getStringAttr(attr);
        String tmp = other.getStringAttr(attr);
        if (StringUtils.isNull(org, true)) {
            if (!StringUtils.isNull(tmp, true)) {
                setAttribute(attr, tmp);
            }
        }
    }

    /**
     * Matches on id, not name, plus kind, and returns the first hit in child order. Worked: for
     * key "a" and kind 2, a child with id "a" and kind 6 matches.
     */
    public final CommonParameterNode getChildrenByName(String key, int kind) {
        InformationNode[] list = getChildren();
        int length = list.length;
        CommonParameterNode node;
        for (int i = 0; i < length; i++) {
            // The cast assumes every child is a CommonParameterNode.
            node = (CommonParameterNode) list[i];
            if (node.getId() != null && node.getId().equals(key)) {
                if (node.getParamKind() == kind)
                    return node;
                // 种类6的参数也匹配种类1和2
                if (node.getParamKind() == 6
                        && (kind == 1 || kind == 2))
                    return node;
            }
        }
        return null;
    }

    /**
     * 比较两个InformationNode是否可以认为是"相同"
     */
    protected boolean compareParameterIdentity(InformationNode node) {
        // Adds a kind check to the inherited identity, so equal ids with different kinds count as
        // different parameters.
        boolean superFlag = super.compareParameterIdentity(node);
        if (!superFlag) {
            return false;
        }
        if (!(node instanceof CommonParameterNode)) {
            return false;
        }
        CommonParameterNode paramNode = (CommonParameterNode) node;
        return paramNode.getParamKind() == getParamKind();
    }

    /**
     * 判断发生冲突
     */
    protected void fireFindConflict(String name) {
        // Renames both the path and ID to the resolved name, keeping the path equal to the id
        // after a conflict.
        super.fireFindConflict(name);
        setParamPath(name);
        setStringAttr("ID", name);
    }

    /**
     * Cache flag and cached array, both guarded by this node's monitor; fireChildrenChanged clears
     * the flag.
     */
    private boolean paramFixed = false;

    private String[] outputHeaderNames = null;

    protected synchronized void fireChildrenChanged() {
        paramFixed = false;
    }

    public final synchronized String[] extractOutputHeader() {
        // A cache hit returns the shared array itself, so callers must not modify it.
        if (paramFixed && outputHeaderNames != null) {
            return outputHeaderNames;
        }
        InformationNode[] children = getChildren();
        int length = children.length;
        List<String> list = null;
        try {
            // The list is pooled and returned in finally; the array is copied out first, so the
            // cache never aliases the pooled list.
            list = ResourceContext.getList();
            for (int i = 0; i < length; i++) {
                InformationNode info = children[i];
                if (info instanceof CommonParameterNode) {
                    CommonParameterNode param = (CommonParameterNode) info;

                    // 种类2~6的参数作为输出头
                    switch (param.getParamKind()) {
                    // Worked: children of kinds 1, 2 and 6 give two header entries, their paths in
                    // child order.
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        list.add(param.getParamPath());
                        break;
                    }
                    default:
                        break;
                    }

                }

            }
            outputHeaderNames = list.toArray(new String[list.size()]);
        } finally {
            ResourceContext.recycleList(list);
        }
        // Set only after a successful build, so an exception leaves the cache invalid.
        paramFixed = true;
        return outputHeaderNames;
    }

    public final int getParamType() {
        return getIntegerAttr(COLUMN_TYPE);
    }

    public void setParamType(int paramType) {
        setObjectAttr(COLUMN_TYPE, paramType);
    }

    public final String getParamTypeName() {
        return getStringAttr(COLUMN_TYPE_NAME);
    }

    public void setParamTypeName(String name) {
        setStringAttr(COLUMN_TYPE_NAME, name);
    }

    public String getParamKindName() {
        return getStringAttr(COLUMN_KIND_NAME);
    }

    public void setParamKindName(String paramKindName) {

        setStringAttr(COLUMN_KIND_NAME, paramKindName);

    }

    public final int getParamKind() {
        return getIntegerAttr(COLUMN_KIND);
    }

    public final void setParamKind(int paramKind) {
        // Sets the kind through setObjectAttr, then doParamKindChange recurses, so the whole
        // subtree ends up with this kind.
        setObjectAttr(COLUMN_KIND, paramKind);
        doParamKindChange(paramKind);
    }

    /**
     * 设置格式
     */
    public void setParamFormat(String value) {
        setStringAttr(COLUMN_FORMAT, value);
    }

    /**
     * 取得格式
     */
    public String getParamFormat() {
        return getStringAttr(COLUMN_FORMAT);
    }

    /**
     * 取得取值路径
     */
    public final String getParamPath() {
        // Falls back to getId() when no path attribute is stored.
        return getStringAttr(COLUMN_PATH, getId());
    }

    public final void setParamPath(String paramPath) {
        setStringAttr(COLUMN_PATH, paramPath);
    }

    public void setDefaultValue(String value) {
        // The value passes through ParamConstants.checkLength with 254 before it is stored.
        setStringAttr(DEFAULT_VALUE, ParamConstants.checkLength(value, 254));
    }

    public String getDefaultValue() {
        return getStringAttr(DEFAULT_VALUE);
    }

    /**
     * Plain field rather than an attribute, so the copy constructor and merge do not carry it
     * over.
     */
    ParameterRoot parameterRoot = null;

    /**
     * "总参数"的Root节点
     */

    public final ParameterRoot getParameterRoot() {
        return parameterRoot;
    }

    public final void setParameterRoot(ParameterRoot parameterRoot) {
        this.parameterRoot = parameterRoot;
    }

    /**
     * 参数的种类发生了变化
     */
    protected void doParamKindChange(int paramKind) {

        InformationNode[] array = getChildren();
        int length = array.length;
        CommonParameterNode node;
        for (int i = 0; i < length; i++) {
            // Each child's setParamKind recurses in turn, down to the leaves.
            node = (CommonParameterNode) array[i];
            node.setParamKind(paramKind);
        }

    }

}
