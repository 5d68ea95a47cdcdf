/*
 * Defines the integer codes and names for parameter data types, parameter kinds and node types,
 * and converts between them, SQL column type names and java.sql.Types values. Lookups by name or
 * code go through the typeMap and kindMap tables; unknown inputs fall back to a default or a
 * marker value, not an exception. generateParameterRoot builds a ParameterRoot tree from selector
 * rows, finding each row's parent by a dotted path. generateSheet flattens the tree back into a
 * CommonDataSheet of rows, depth first, under the RECORD_HEADER columns.
 */
package world.dragon.service.bpel.param;

import java.sql.Types;

import world.dragon.inf.InformationNode;
import world.dragon.inf.InformationNodeUtil;
import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.ISelector;
import world.dragon.util.SequenceMap;
import world.dragon.util.SimpleStringTokenizer;
import world.dragon.util.StringUtils;
import world.dragon.util.param.CommonDataSheet;

public final class ParamConstants{

    public static final int TYPE_UNKNOWN = 0;

    public static final String DATA_TYPE_UNKNOWN = "UNKNOWN";

    public static final int TYPE_STRING = 1;

    public static final String DATA_TYPE_STRING = "STRING";

    public static final int TYPE_INTEGER = 2;

    public static final String DATA_TYPE_INTEGER = "INTEGER";

    public static final int TYPE_FLOAT = 3;

    public static final String DATA_TYPE_FLOAT = "FLOAT";

    public static final int TYPE_DATE = 4;

    public static final String DATA_TYPE_DATE = "DATE";

    public static final int TYPE_TIME = 5;

    public static final String DATA_TYPE_TIME = "TIME";

    public static final int TYPE_STRUCT = 6;

    public static final String DATA_TYPE_STRUCT = "STRUCT";

    public static final int TYPE_SHEET = 7;

    public static final String DATA_TYPE_SHEET = "SHEET";

    public static final int TYPE_BINARY_STREAM = 8;

    public static final String DATA_TYPE_BINARY_STREAM = "BLOB";

    public static final int TYPE_CHARACTER_STREAM = 9;

    public static final String DATA_TYPE_CHARACTER_STREAM = "CLOB";

    public static final int TYPE_BOOLEAN = 10;

    public static final String DATA_TYPE_BOOLEAN = "BOOL";

    public static final int TYPE_LONG = 11;

    public static final String DATA_TYPE_LONG = "LONG";

    public static final int TYPE_DOUBLE = 12;

    public static final String DATA_TYPE_DOUBLE = "DOUBLE";

    public static final int TYPE_BIG_DECIMAL = 13;

    public static final String DATA_TYPE_BIG_DECIMAL = "BIG_DECIMAL";

    public static final int TYPE_NULL = 99;

    public static final String DATA_TYPE_NULL = "BLANK";

    public static final int TYPE_BEFORE_LIKE_STRING = 101;

    public static final String DATA_TYPE_BEFORE_LIKE_STRING = "LK_STR";

    public static final int TYPE_AFTER_LIKE_STRING = 102;

    public static final String DATA_TYPE_AFTER_LIKE_STRING = "STR_LK";

    public static final int TYPE_BOTH_LIKE_STRING = 103;

    public static final String DATA_TYPE_BOTH_LIKE_STRING = "LK_STR_LK";

    public static final int TYPE_UNMATCHED = Integer.MAX_VALUE;

    public static final int CURSOR = -10;

    /**
     * Both names mark node types that can hold nested members.
     */
    public static final String[] STRUCT_DATA_TYPES = new String[] { DATA_TYPE_STRUCT, DATA_TYPE_SHEET };

    /**
     * The array index is the type's sequence number used by getFieldTypeSequence, so reordering
     * entries changes those numbers. UNKNOWN and CURSOR are in typeMap but not here.
     */
    public static final String[] DataType = new String[] {
        DATA_TYPE_STRING, DATA_TYPE_INTEGER, DATA_TYPE_FLOAT, DATA_TYPE_DATE, DATA_TYPE_TIME,
        DATA_TYPE_STRUCT, DATA_TYPE_SHEET, DATA_TYPE_BINARY_STREAM, DATA_TYPE_CHARACTER_STREAM,
        DATA_TYPE_BOOLEAN, DATA_TYPE_LONG, DATA_TYPE_DOUBLE, DATA_TYPE_BIG_DECIMAL, DATA_TYPE_NULL,
        DATA_TYPE_BEFORE_LIKE_STRING, DATA_TYPE_AFTER_LIKE_STRING, DATA_TYPE_BOTH_LIKE_STRING };

    /**
     * Two-way table: get maps a name to its code, and getKey maps a code back to its name. It is
     * filled by the static block below, which also registers "CURSOR" with code -10.
     */
    private static final ArrayMap<String,Integer> typeMap = new ArrayMap<String,Integer>();

    /**
     * Taken from typeMap at field initialisation, before the static block below has put any
     * entries into typeMap.
     */
    public static final SequenceMap<String,Integer> EXPORT_TYPE_MAP = typeMap.getGhostMap();

    static{
        typeMap.put(DATA_TYPE_STRING, Integer.valueOf(TYPE_STRING));
        typeMap.put(DATA_TYPE_UNKNOWN, Integer.valueOf(TYPE_UNKNOWN));
        typeMap.put(DATA_TYPE_INTEGER, Integer.valueOf(TYPE_INTEGER));
        typeMap.put(DATA_TYPE_FLOAT, Integer.valueOf(TYPE_FLOAT));
        typeMap.put(DATA_TYPE_DATE, Integer.valueOf(TYPE_DATE));
        typeMap.put(DATA_TYPE_TIME, Integer.valueOf(TYPE_TIME));
        typeMap.put(DATA_TYPE_STRUCT, Integer.valueOf(TYPE_STRUCT));
        typeMap.put(DATA_TYPE_SHEET, Integer.valueOf(TYPE_SHEET));
        typeMap.put(DATA_TYPE_BINARY_STREAM, Integer.valueOf(TYPE_BINARY_STREAM));
        typeMap.put(DATA_TYPE_CHARACTER_STREAM, Integer.valueOf(TYPE_CHARACTER_STREAM));
        typeMap.put(DATA_TYPE_BOOLEAN, Integer.valueOf(TYPE_BOOLEAN));
        typeMap.put(DATA_TYPE_LONG, Integer.valueOf(TYPE_LONG));
        typeMap.put(DATA_TYPE_DOUBLE, Integer.valueOf(TYPE_DOUBLE));
        typeMap.put(DATA_TYPE_BIG_DECIMAL, Integer.valueOf(TYPE_BIG_DECIMAL));
        typeMap.put(DATA_TYPE_NULL, Integer.valueOf(TYPE_NULL));
        typeMap.put(DATA_TYPE_BEFORE_LIKE_STRING, Integer.valueOf(TYPE_BEFORE_LIKE_STRING));
        typeMap.put(DATA_TYPE_AFTER_LIKE_STRING, Integer.valueOf(TYPE_AFTER_LIKE_STRING));
        typeMap.put(DATA_TYPE_BOTH_LIKE_STRING, Integer.valueOf(TYPE_BOTH_LIKE_STRING));
        typeMap.put("CURSOR", Integer.valueOf(CURSOR));
    }

    public static SequenceMap<String,Integer> getTypeMap(){
        return EXPORT_TYPE_MAP;
    }

    /**
     * Reverse lookup by code, falling back to "STRING". For example, 99 gives "BLANK", while 42 or
     * TYPE_UNMATCHED give "STRING".
     */
    public static final String getFieldTypeName(int nodeIntType){
        String name = typeMap.getKey(nodeIntType);

        if(name == null){
            return ParamConstants.DATA_TYPE_STRING;
        }else{
            return name;
        }
    }

    /**
     * An unregistered name yields TYPE_STRING (1). Only the literal "UNKNOWN" yields TYPE_UNKNOWN
     * (0).
     */
    public static final int getFieldTypeValue(String dataType){
        Integer value = typeMap.get(dataType);

        if(value == null){
            return ParamConstants.TYPE_STRING;
        }else{
            return value.intValue();
        }
    }

    /**
     * Linear search of DataType by the node's type name. A name not in the array returns 0, the
     * same as "STRING". For example, "DATE" returns 3.
     */
    public static final int getFieldTypeSequence(CommonParameterNode node){
        for(int i = 0;i < DataType.length;i++){
            if(DataType[i].equals(node.getParamTypeName())){
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns -1 for anything that is not a CommonParameterNode, including null, so the
     * isComplexNode and isSimpleNode checks give false for such objects.
     */
    public static final int getNodeType(Object obj){
        if(obj instanceof CommonParameterNode){
            return ((CommonParameterNode)obj).getNodeType();
        }else{
            return -1;
        }
    }

    /**
     * Complex 型であるかどうかを判断する
     * @param obj 対象のオブジェクト
     * @return Complex 型の場合のみ true
     */
    public static final boolean isComplexNode(Object obj){
        return (getNodeType(obj) == NODE_TYPE_COMPOSITE);
    }

    /**
     * Simple 型であるかどうかを判断する
     * @param obj 対象のオブジェクト
     * @return Simple 型の場合のみ true
     */
    public static final boolean isSimpleNode(Object obj){
        return (getNodeType(obj) == NODE_TYPE_LEAF);
    }

    /**
     * @return the kindMap
     */
    public static SequenceMap<String,Integer> getKindMap(){
        return kindMap.getGhostMap();
    }

    /**
     * Kind codes are stored as numbers, so the text is parsed directly. Non-numeric text throws
     * NumberFormatException, and no fallback is applied here.
     */
    public static final int getFieldKindValueFromDB(String kindName){
        return Integer.parseInt(kindName);
    }

    /**
     * A null or unregistered kind name defaults to KIND_INPUT.
     */
    public static final int getFieldKindValue(String paramKindName){
        Integer value = kindMap.get(paramKindName);
        if(value == null){
            return KIND_INPUT;
        }else{
            return value.intValue();
        }
    }

    /**
     * Index into KindTypeV, which lines up with KindType. For example, KIND_RESULT (4) returns 3.
     * KIND_SKIP is not in the array, so it returns 0, the same as KIND_INPUT.
     */
    public static final int getFieldKindSequence(CommonParameterNode node){
        for(int i = 0;i < KindTypeV.length;i++){
            if(node.getParamKind() == KindTypeV[i]){
                return i;
            }
        }

        return 0;
    }

    /**
     * kindMap has no entry for KIND_SKIP, so 0 and any other unregistered code give "~".
     */
    public static final String getFieldKindName(int paramKindInt){
        String obj = kindMap.getKey(paramKindInt);

        if(obj == null){
            return "~";
        }else{
            return obj;
        }
    }

    /**
     * Null becomes an empty string. A length exactly equal to maxLength passes, and one character
     * more throws.
     */
    public static final String checkLength(String paramName,int maxLength){
        if(paramName == null){
            return Constant.BLANK_STRING;
        }else if(paramName.length() > maxLength){
            throw new RuntimeException(paramName + " is exceed " + maxLength + " or null");
        }else{
            return paramName;
        }
    }

    public static final String getBusinessId(CommonParameterNode node){
        return getParameterRoot(node).getBusinessId();
    }

    /**
     * The search starts at the node's parent, not the node itself, and stops at the first ancestor
     * that carries a ParameterRoot, normally the delegator. Calling it on the delegator itself
     * finds no parent and throws.
     */
    public static final ParameterRoot getParameterRoot(CommonParameterNode node){
        for(InformationNode parent = node.getParent();parent != null;parent = parent.getParent()){
            if(parent instanceof CommonParameterNode && ((CommonParameterNode)parent).getParameterRoot() != null){
                return ((CommonParameterNode)parent).getParameterRoot();
            }
        }

        throw new RuntimeException("parent node not found:" + node);
    }

    /**
     * Each row is attached as soon as it is read, so a row naming a parent path must come after
     * the row that creates that parent; otherwise searchLoadParentNode throws.
     */
    public static final void generateParameterRoot(ParameterRoot root, ISelector paramSheet) throws Exception{
        paramSheet.open();
        while(paramSheet.next()){
            CommonParameterNode parentNode = searchLoadParentNode(root, paramSheet);
            CommonParameterNode node = createNode(parentNode, paramSheet);

            parentNode.addChild(node);
        }

        paramSheet.endRead();
    }

    /**
     * Resolves the row's COLUMN_PARENT path from the delegator downward. For example, "a.b" moves
     * from the root to child "a" and then to "a"'s child "b".
     */
    private static CommonParameterNode searchLoadParentNode(ParameterRoot root, ISelector paramSheet){
        CommonParameterNode parent = root.getDelegator();

        String parentUri = paramSheet.getParameter("COLUMN_PARENT");
        // Parsed before the blank-path check, so a non-numeric COLUMN_KIND fails even for
        // top-level rows. Children are matched by both name and this kind.
        int paramKind = Integer.parseInt(paramSheet.getParameter("COLUMN_KIND"));

        // A parent path that StringUtils.isNull treats as empty attaches the row directly under
        // the delegator.
        if(StringUtils.isNull(parentUri, true)){
            return parent;
        }else{
            String[] splitUri = SimpleStringTokenizer.toStringArray(parentUri, ".", true, false);
            for(String nodeName : splitUri){
                CommonParameterNode tmpParentNode = parent.getChildrenByName(nodeName, paramKind);
                if(tmpParentNode == null){
                    throw new RuntimeException("cannot find parent node");
                }

                // Only composite nodes may hold children. A path segment that resolves to a leaf
                // fails the whole load.
                switch(tmpParentNode.getNodeType()){
                case ParamConstants.NODE_TYPE_COMPOSITE:
                    parent = tmpParentNode;
                    break;
                default:
                    throw new RuntimeException("invalid parent node");
                }
            }

            return parent;
        }
    }

    /**
     * The constructor receives both the parent and the current row. generateParameterRoot still
     * calls addChild separately to link the new node into the parent's children.
     */
    private static final CommonParameterNode createNode(CommonParameterNode parent, ISelector paramSheet){
        return new CommonParameterNode(parent, paramSheet);
    }

    /**
     * The delegator itself is not written as a row; output starts at its children.
     */
    public static final CommonDataSheet generateSheet(ParameterRoot root){
        CommonDataSheet sheet = new CommonDataSheet();
        sheet.setHeaders(RECORD_HEADER,RECORD_HEADER.length);
        InformationNode[] children = root.getDelegator().getChildren();
        appendParameterNode(root, sheet, children);
        return sheet;
    }

    /**
     * Pre-order walk: each node's row is written before its descendants' rows. Every row holds 12
     * values whose order must match RECORD_HEADER.
     */
    static final void appendParameterNode(ParameterRoot root ,CommonDataSheet newSheet, InformationNode[] children){
        for(int i = 0,nodeCount = children.length;i < nodeCount;i++){
            // A child that is not a CommonParameterNode throws ClassCastException here.
            CommonParameterNode node = (CommonParameterNode)children[i];
            switch(node.getNodeType()){
                case NODE_TYPE_LEAF:
                    // The true and false forms of generateUri fill the COLUMN_URI and
                    // COLUMN_PARENT columns respectively. COL_SEQ is the node's
                    // InformationNodeUtil.getSequence value plus one.
                    newSheet.addRecords(new Object[]{
                        root.getBusinessId(),
                        InformationNodeUtil.generateUri(node, true),
                        node.getId(),
                        InformationNodeUtil.generateUri(node, false),
                        node.getName(),
                        node.getParamTypeName(),
                        node.getParamKind(),
                        node.getDefaultValue(),
                        InformationNodeUtil.getDepth(node),
                        node.getParamFormat(),
                        node.getParamPath(),
                        Integer.valueOf(InformationNodeUtil.getSequence(node) + 1)
                    });
                    break;
                case NODE_TYPE_COMPOSITE:
                    newSheet.addRecords(new Object[]{
                        root.getBusinessId(),
                        InformationNodeUtil.generateUri(node, true),
                        node.getId(),
                        InformationNodeUtil.generateUri(node, false),
                        node.getName(),
                        node.getParamTypeName(),
                        node.getParamKind(),
                        Constant.BLANK_STRING, //complex type は特に定義がないため、空白で設定される
                        InformationNodeUtil.getDepth(node),
                        node.getParamFormat(),
                        node.getParamPath(),
                        Integer.valueOf(InformationNodeUtil.getSequence(node) + 1)
                    });

                    InformationNode[] grandChildren = node.getChildren();
                    // Recursion keeps a composite node's subtree directly after its own row.
                    appendParameterNode(root, newSheet, grandChildren);
                    break;
                default:
                    //Root不可能
            }
        }
    }

    /**
     * Each list wraps its names in brackets, so a lookup for "[NAME]" matches whole names only.
     * For example, "[CHAR]" does not match inside "[VARCHAR]".
     */
    static final String STRING_TYPE_INDEXES = "[STRING][VARCHAR][VARCHAR2][NVARCHAR][NVARCHAR2][CHAR][NCHAR]";
    static final String INTEGER_TYPE_INDEXES = "[INTEGER][SMALLINT][INT][BIG_DECIMAL]";
    static final String NUMBER_TYPE_INDEXES = "[NUMERIC][REAL][NUMBER]";
    static final String BINARY_TYPE_INDEXES = "[BLOB][LONG RAW]";
    /**
     * "LONG" maps to the character-stream type here, while "LONG RAW" is caught by the binary list
     * checked just before.
     */
    static final String CHARACTER_TYPE_INDEXES = "[CLOB][LONG]";
    static final String DATE_TYPE_INDEXES = "[DATE][TIME][DATETIME]";
    static final String STRUCT_TYPE_INDEXES = "[STRUCT][ORA_STRUCT]";
    static final String BOOLEAN_TYPE_INDEXES = "[BOOLEAN][BOOL]";
    static final String SHEET_TYPE_INDEXES = "[CURSOR][SHEET]";

    /**
     * Drops any size suffix, trims and upper-cases the name, then checks the lists in a fixed
     * order. For example, " varchar2(100) " becomes "[VARCHAR2]" and gives TYPE_STRING. A name
     * found in no list gives TYPE_UNMATCHED. A null argument throws NullPointerException.
     */
    public static final int getGeneralColumnType(String columnType){
        int position = columnType.indexOf('(');
        String elm;
        if(position < 0){
            elm = columnType.trim().toUpperCase();
        }else{
            elm = columnType.substring(0,position).trim().toUpperCase();
        }

        String target = "[" + elm + "]";
        if(STRING_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_STRING;
        }else if(INTEGER_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_INTEGER;
        }else if(NUMBER_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_FLOAT;
        }else if(BINARY_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_BINARY_STREAM;
        }else if(CHARACTER_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_CHARACTER_STREAM;
        }else if(DATE_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_DATE;
        }else if(STRUCT_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_STRUCT;
        }else if(SHEET_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_SHEET;
        }else if(BOOLEAN_TYPE_INDEXES.indexOf(target) >= 0){
            return ParamConstants.TYPE_BOOLEAN;
        }else{
            return ParamConstants.TYPE_UNMATCHED;
        }
    }

    /**
     * Covers the codes getGeneralColumnType can return. Every other code, including
     * TYPE_UNMATCHED, TIME and LONG, maps to "STRING".
     */
    public static final String getGeneralColumnTypeName(int generalTypeInt){
        switch(generalTypeInt){
        case ParamConstants.TYPE_STRING:
            return ParamConstants.DATA_TYPE_STRING;
        case ParamConstants.TYPE_INTEGER:
            return ParamConstants.DATA_TYPE_INTEGER;
        case ParamConstants.TYPE_FLOAT:
            return ParamConstants.DATA_TYPE_FLOAT;
        case ParamConstants.TYPE_BINARY_STREAM:
            return ParamConstants.DATA_TYPE_BINARY_STREAM;
        case ParamConstants.TYPE_SHEET:
            return ParamConstants.DATA_TYPE_SHEET;
        case ParamConstants.TYPE_CHARACTER_STREAM:
            return ParamConstants.DATA_TYPE_CHARACTER_STREAM;
        case ParamConstants.TYPE_DATE:
            return ParamConstants.DATA_TYPE_DATE;
        case ParamConstants.TYPE_STRUCT:
            return ParamConstants.DATA_TYPE_STRUCT;
        case ParamConstants.TYPE_BOOLEAN:
            return ParamConstants.DATA_TYPE_BOOLEAN;
        default:
            return ParamConstants.DATA_TYPE_STRING;
        }
    }

    /**
     * All three LIKE string variants bind as VARCHAR, and SHEET maps to the CURSOR value -10.
     * TIME, LONG, DOUBLE, BIG_DECIMAL, NULL and UNKNOWN reach the default branch, log a warning
     * and return -1.
     */
    public static final int getNormalTypeToJDBCType(int normalType){
        switch(normalType){
            case ParamConstants.TYPE_STRING:
            case ParamConstants.TYPE_BEFORE_LIKE_STRING:
            case ParamConstants.TYPE_AFTER_LIKE_STRING:
            case ParamConstants.TYPE_BOTH_LIKE_STRING:
                return Types.VARCHAR;
            case ParamConstants.TYPE_INTEGER:
                return Types.BIGINT;
            case ParamConstants.TYPE_FLOAT:
                return Types.NUMERIC;
            case ParamConstants.TYPE_DATE:
                return Types.DATE;
            case ParamConstants.TYPE_STRUCT:
                return Types.JAVA_OBJECT;
            case ParamConstants.TYPE_SHEET:
                return ParamConstants.CURSOR;
            case ParamConstants.TYPE_BINARY_STREAM:
                return Types.BLOB;
            case ParamConstants.TYPE_CHARACTER_STREAM:
                return Types.CLOB;
            case ParamConstants.TYPE_BOOLEAN:
                return Types.BOOLEAN;
            default:
                CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.column.type.occur",String.valueOf(normalType)));
        }
        return -1;
    }

    /**
     * Types that are not listed, such as NCHAR or NVARCHAR, are logged and return -1. Structured
     * JDBC types all map to TYPE_SHEET, so TYPE_STRUCT becomes JAVA_OBJECT and then comes back as
     * TYPE_SHEET, not TYPE_STRUCT.
     */
    public static final int getJDBCTypeToNormalType(int jdbcType){
        switch(jdbcType){
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NULL:
                return ParamConstants.TYPE_STRING;
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return ParamConstants.TYPE_INTEGER;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                return ParamConstants.TYPE_FLOAT;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return ParamConstants.TYPE_DATE;
            case Types.BIT:
            case Types.BOOLEAN:
                return ParamConstants.TYPE_BOOLEAN;
            case Types.OTHER:
            case Types.REF:
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.DATALINK:
            case Types.DISTINCT:
            case Types.JAVA_OBJECT:
            case ParamConstants.CURSOR:
                return ParamConstants.TYPE_SHEET;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return ParamConstants.TYPE_BINARY_STREAM;
            case Types.CLOB:
                return ParamConstants.TYPE_CHARACTER_STREAM;
            default:
                CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.column.type.occur",String.valueOf(jdbcType)));
        }
        return -1;
    }

    /**
     * CURSOR is handled first because it is checked before the Types-based table is consulted. Any
     * other value that the table cannot map back gives a text such as "UNKNOWN:12345".
     */
    public static final String getJdbcTypeName(long typeValue){
        if(typeValue == CURSOR){
            return "CURSOR";
        }

        ArrayMap<String,Long> typeMap = FIELD_TYPE_ENTRY.getMap();

        String key = typeMap.getKey(typeValue);
        if(key == null){
            return "UNKNOWN:" + typeValue;
        }else{
            return key;
        }
    }

    /**
     * Table built from the java.sql.Types class and used by getJdbcTypeName for reverse lookup of
     * type names.
     */
    static final ClassConstantsMap FIELD_TYPE_ENTRY = new ClassConstantsMap(Types.class, null);

    public static final int STMT_SELECT = 1;

    public static final int STMT_UPDATE = 2;

    public static final int STMT_INSERT = 3;

    public static final String RESULT_TYPE_INDEX = "RESULT";

    public static final String UPDATE_TYPE_INDEX = "AFFECT_CNT";

    public static final String EXECUTE_ERROR_STACK_NAME = "ERROR_STACK";

    /**
     * 入力を表す文字列
     */
    public static final String INPUT = "IN";

    /**
     * 出力を表す文字列
     */
    public static final String OUTPUT = "OUT";

    /**
     * 結果を表す文字列
     */
    public static final String RESULT = "RESULT";

    /**
     * 影響レコード数を表す文字列
     */
    public static final String AFFECT_COUNT = "AFFECT_CNT";

    /**
     * ソースコピーを表す文字列
     */
    public static final String SOURCE_COPY = "SOURCE_COPY";

    /**
     * 入出力両用を表す文字列
     */
    public static final String INOUT = "INOUT";

    /**
     * Index-aligned with KindTypeV; both arrays must keep the same order.
     */
    public static final String[] KindType = new String[] {
        INPUT, OUTPUT, AFFECT_COUNT, RESULT, SOURCE_COPY, INOUT };

    public static final int KIND_SKIP = 0;

    public static final int KIND_INPUT = 1;

    public static final int KIND_OUTPUT = 2;

    public static final int KIND_AFFECT_COUNT = 3;

    public static final int KIND_RESULT = 4;

    public static final int KIND_SOURCE_COPY = 5;

    public static final int KIND_INOUT = 6;

    public static final int[] KindTypeV = new int[] {
        KIND_INPUT, KIND_OUTPUT, KIND_AFFECT_COUNT, KIND_RESULT, KIND_SOURCE_COPY, KIND_INOUT };

    /**
     * Maps kind names to codes. KIND_SKIP has no name, which is why getFieldKindName reports it as
     * "~".
     */
    private static final ArrayMap<String,Integer> kindMap = new ArrayMap<String,Integer>();

    static{
        kindMap.put(INPUT,Integer.valueOf(KIND_INPUT));
        kindMap.put(OUTPUT,Integer.valueOf(KIND_OUTPUT));
        kindMap.put(AFFECT_COUNT,Integer.valueOf(KIND_AFFECT_COUNT));
        kindMap.put(RESULT,Integer.valueOf(KIND_RESULT));
        kindMap.put(SOURCE_COPY,Integer.valueOf(KIND_SOURCE_COPY));
        kindMap.put(INOUT,Integer.valueOf(KIND_INOUT));
    }

    /**
     * Root ノードを指す
     */
    public static final int NODE_TYPE_ROOT = 0;

    /**
     * Leaf ノードを指す
     */
    public static final int NODE_TYPE_LEAF = 1;

    /**
     * The only node type that searchLoadParentNode accepts as a parent and that
     * appendParameterNode descends into.
     */
    public static final int NODE_TYPE_COMPOSITE = 2;

    /**
     * Column order of the sheet written by appendParameterNode. COLUMN_PARENT and COLUMN_KIND are
     * also the column names that searchLoadParentNode reads when loading rows.
     */
    private static final String[] RECORD_HEADER = new String[]{
        "BUSINESS_ID",
        "COLUMN_URI",
        "COLUMN_NAME",
        "COLUMN_PARENT",
        "COLUMN_DESC",
        "COLUMN_TYPE_NAME",
        "COLUMN_KIND",
        "DEFAULT_VALUE",
        "COLUMN_DEPTH",
        "COLUMN_FORMAT",
        "COLUMN_PATH",
        "COL_SEQ"
    };
}
