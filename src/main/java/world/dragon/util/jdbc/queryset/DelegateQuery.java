/*
 * Holds one configured SQL statement as a set of named attributes and runs it on a connection
 * taken from its provider. At validation, a parse listener stores one of two outcomes on the
 * model: the converted prepared-statement text with a list of parameter descriptors, or the parse
 * error. The model then registers itself with DelegateQueryContext. At run time
 * executeDelegateQuerySetModel prepares the converted text, binds each descriptor's value from the
 * selector and executes it. It returns either a sheet or an update count, and executeQuery and
 * executeUpdate reject the kind of result they did not expect.
 */
package world.dragon.util.jdbc.queryset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.service.bpel.param.ParamConstants;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.FinalFieldMap;
import world.dragon.util.ISelector;
import world.dragon.util.ISheet;
import world.dragon.util.jdbc.PreparedQueryParseListener;

/**
 * 交换SQL查询语句模型,外层模型.
 */
public final class DelegateQuery extends AttrBaseModel{
	private static final long serialVersionUID = 7276182319094433940L;
	public static final String DELEGATE_ID = "delegate-id";//可选项,DataBase:OracleTest1
	public static final String DELEGATE_CONNECTION_PROVIDER = "delegate-connection-privider";
	public static final String DELEGATE_QUERY = "delegate-query";
	public static final String DELEGATE_QUERY_BRACE_START = "delegate-query-brace-start";
	public static final String DELEGATE_QUERY_BRACE_END = "delegate-query-brace-end";
	public static final String DELEGATE_CONVERT_QUERY = "delegate-convert-query";//正确解析才会产生
	public static final String DELEGATE_CONVERT_ERROR = "delegate-convert-error";//解析错误才会产生
	public static final String DELEGATE_PARAMETER_LIST = "delegate-parameter-list";//正确解析才会产生
	
	/* (non-Javadoc)
	 * @see world.dragon.util.AttrBaseModel#isValidAttrName(java.lang.String)
	 */
	@Override
	protected boolean isValidAttrName(String name) {
		// Only names held in FIELD_TYPE_ENTRY are accepted as attribute names.
		return FIELD_TYPE_ENTRY.containConstantValue(name);
	}
	
	/**
	 * Supplies values for attributes that were never set. The parameter list is a new empty list
	 * on each call, and the brace markers {[ and ]} are passed to the query parser. Every other
	 * key falls back to null.
	 */
	public final Object getDefaultAttribute(String key){
		if(DELEGATE_PARAMETER_LIST.equals(key)){
			return new ArrayList();
		}else if(DELEGATE_QUERY_BRACE_START.equals(key)){
			return "{[";
		}else if(DELEGATE_QUERY_BRACE_END.equals(key)){
			return "]}";
		}
		
		return null;
	}
	
	public final String toString(){
		StringBuffer buffer = null;
		try{
			// The buffer is borrowed from ResourceContext and handed back in finally, even when
			// appending throws.
			buffer = ResourceContext.getAppendable();
			buffer.append("ID:");
			buffer.append(getStringAttribute(DELEGATE_ID));
			buffer.append("\r\n");
			buffer.append("QUERY:");
			buffer.append(getStringAttribute(DELEGATE_QUERY));
			return buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}
	
	public final world.dragon.util.ISheet executeQuery(world.dragon.util.ISelector selector){
		Object obj = null;
		try{
			// If the statement was an update, extractResultSet reports the mismatch instead of
			// returning a sheet.
			obj = executeDelegateQuerySetModel(selector);
			return extractResultSet(obj);
		}catch(Throwable thw){
			// On any failure the result obtained so far is finalized and the error is reported
			// with this model's ID and query, then null is returned if reporting returns.
			world.dragon.lang.ObjectFinalizer._finalize(obj);
			ExceptionGW.filterThrowable(-1, ResourceContext
					.getBundledMessage("execute.query.error", toString()), thw);
			return null;
		}
	}
	
	public final int executeUpdate(ISelector selector){
		Object obj = null;
		try{
			obj = executeDelegateQuerySetModel(selector);
			// Mirrors executeQuery. A sheet result is reported as the wrong kind, and -1 stands
			// for failure.
			return extractAffectCount(obj);
		}catch(Throwable thw){
			world.dragon.lang.ObjectFinalizer._finalize(obj);
			ExceptionGW.filterThrowable(-1, ResourceContext
					.getBundledMessage("execute.update.error", toString()), thw);
			return -1;
		}
	}
	
	public final Object executeDelegateQuerySetModel(ISelector selector) {
		DelegateQueryConnectionProvider provider = getTypedAttribute(
				DELEGATE_CONNECTION_PROVIDER, DelegateQueryConnectionProvider.class);
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ISheet sheet = null;
		try {
			// The provider receives this model and may choose a connection per model.
			conn = provider.getConnection(this);
			ps = createStatement(conn);
			if (selector != null) {
				setParameter(ps, selector);
			}
			// execute returns true when the first result is a result set; otherwise the update
			// count is read instead.
			if (ps.execute()) {
				rs = ps.getResultSet();
				// The sheet is built while rs is still open, because rs is closed in finally
				// before the sheet is returned.
				sheet = world.dragon.util.jdbc.ResultSetTransferTableWrapper
						.getInstanceFromResultSet(null, rs);
				commitIfManual(conn);
				return sheet;
			} else {
				int count = ps.getUpdateCount();
				commitIfManual(conn);
				return count;
			}
		} catch (Throwable thw) {
			// A sheet that was already built is closed so a failed call does not leak it.
			world.dragon.lang.ObjectFinalizer.close(sheet);
			ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage(
					"execute.queryset.error",
					getStringAttribute(DELEGATE_CONVERT_QUERY)), thw);
			return null;
		} finally {
			world.dragon.lang.ObjectFinalizer.close(rs);
			world.dragon.lang.ObjectFinalizer.close(ps);
			
			// On success commitIfManual has already committed, so this rollback only discards work
			// left after the commit. On failure it drops the uncommitted changes. The connection
			// is released in every path afterwards.
			if (conn != null) {
				try{
					if(!conn.getAutoCommit()) {
						conn.rollback();
					}
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
			
			provider.releaseConnection(conn);
		}
	}
	
	/**
	 * When auto-commit is on, the driver has already committed and nothing is done here.
	 */
	private static void commitIfManual(Connection conn) throws SQLException {
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}
	
	final int extractAffectCount(Object obj){
		if(obj instanceof Integer){
			return ((Integer)obj).intValue();
		}
		
		ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage(
				"target.result.is.select.type", obj.getClass().getName()));
		return -1;
	}
	
	final world.dragon.util.ISheet extractResultSet(Object obj){
		if(obj instanceof world.dragon.util.ISheet){
			return (world.dragon.util.ISheet)obj;
		}
		
		ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage(
				"target.result.is.update.type", obj.getClass().getName()));
		return null;
	}
	
	/**
	 * A null converted query means parsing failed at validation, so the stored parse error is
	 * reported instead of preparing anything.
	 */
	final PreparedStatement createStatement(Connection conn) throws Exception{
		String convertQuery = getStringAttribute(DELEGATE_CONVERT_QUERY);
		if(convertQuery == null){
			Throwable thw = getTypedAttribute(DELEGATE_CONVERT_ERROR, Throwable.class);
			ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage(
					"convert.error.query.set", getStringAttribute(DELEGATE_QUERY)), thw);
			return null;
		}
		
		return conn.prepareStatement(convertQuery);
	}
	
	/**
	 * Binds one statement parameter for each descriptor, in list order, using the extractor the
	 * context chooses for this statement.
	 */
	final void setParameter(PreparedStatement ps, ISelector selector) throws Exception{
		world.dragon.util.jdbc.extractor.ColumnValueExtractor extractor 
			= world.dragon.util.jdbc.extractor.ColumnValueExtractorContext
			.getContext().lookupBaseOnInstance(ps);
		List<InnerElement> params = getTypedAttribute(
				DELEGATE_PARAMETER_LIST, List.class);
		final int length = params.size();
		for(int i=0; i<length; i++){
			InnerElement elm = params.get(i);
			Object originalValue = selector.getObject(elm.mappingIndex);
			// mappingIndex is the key looked up in the selector. When the selector has no value
			// for it, the descriptor's default string is used instead.
			Object convertValue = originalValue == null ? elm.defaultIndex : originalValue;
			// Types 101 to 103 wrap the value for LIKE matching. For example, value abc with type
			// 103 becomes %abc%, and any other type binds the value unchanged.
			switch(elm.type){
			case 101:{// like: wildcard before the value
				convertValue = "%".concat(convertValue.toString());
				break;
			}
			case 102:{// like: wildcard after the value
				convertValue = convertValue.toString().concat("%");
				break;
			}
			case 103:{// like: wildcard on both sides
				convertValue = "%".concat(convertValue.toString()).concat("%");
				break;
			}
			}
			// The position is i+1 because JDBC parameters count from 1. typeIndex selects the
			// column handler, for example 1 for strings.
			extractor.setStatement(ps, i+1, elm.typeIndex, convertValue);
		}
	}
	
	@world.dragon.annotation.ValidationMethod
	private final void validateDelegateQuery(){
		// Parsing runs before registration, so the registered model already carries either its
		// converted query or its parse error.
		InnerPreparedQueryParseListener listener = new InnerPreparedQueryParseListener(this);
		world.dragon.util.jdbc.CommonJdbcUtil.loadParameterInfoFromQuery(
			listener, getStringAttribute(DELEGATE_QUERY), 
				getStringAttribute(DELEGATE_QUERY_BRACE_START), 
				getStringAttribute(DELEGATE_QUERY_BRACE_END)
		);
		DelegateQueryContext.getContext().registQuerySet(this);//receiver model ID.
	}
	
	/**
	 * Collects descriptors between start and finish and then writes the outcome onto the model.
	 * start clears the list so the listener can be reused.
	 */
	private static class InnerPreparedQueryParseListener implements PreparedQueryParseListener{
		private final List<InnerElement> list = new ArrayList<InnerElement>();
		final DelegateQuery model;
		
		InnerPreparedQueryParseListener(DelegateQuery model){
			this.model = model;
		}
		
		/* (non-Javadoc)
		 * @see world.dragon.util.jdbc.PreparedQueryParseListener#start()
		 */
		public void start() {
			list.clear();
		}
		
		/* (non-Javadoc)
		 * @see world.dragon.util.jdbc.PreparedQueryParseListener#addParameter(int, java.lang.String, java.lang.String, java.lang.String)
		 */
		public final void addParameter(int type, String mappingIndex, String defaultIndex
				, String typeIndex) {
			list.add(new InnerElement(type, mappingIndex, defaultIndex, typeIndex));
		}
		
		/* (non-Javadoc)
		 * @see world.dragon.util.jdbc.PreparedQueryParseListener#finishWithError(java.lang.Throwable)
		 */
		public final void finishWithError(Throwable thw) {
			// Clearing the converted query is what makes createStatement report this error later.
			model.setAttribute(DELEGATE_CONVERT_ERROR, thw);
			model.setAttribute(DELEGATE_CONVERT_QUERY, null);
			model.setAttribute(DELEGATE_PARAMETER_LIST, null);
		}
		
		/* (non-Javadoc)
		 * @see world.dragon.util.jdbc.PreparedQueryParseListener#finishWithResult(java.lang.String)
		 */
		public final void finishWithResult(String query) {
			model.setAttribute(DELEGATE_CONVERT_QUERY, query);
			// The listener's own list instance becomes the model's parameter list.
			model.setAttribute(DELEGATE_PARAMETER_LIST, list);
			model.setAttribute(DELEGATE_CONVERT_ERROR, null);
		}
	}
	
	static class InnerElement {
		public final int type;
		public final String mappingIndex;
		public final String defaultIndex;
		public final int typeIndex;
		
		public InnerElement(int type, String mappingIndex, String defaultIndex
				, String typeIndex){
			this.type = type;
			this.mappingIndex = mappingIndex;
			this.defaultIndex = defaultIndex;
			// The type name from the query is turned into the numeric column type that the
			// extractor switches on.
			this.typeIndex = ParamConstants.getGeneralColumnType(typeIndex);
		}
	}
	
	final static FinalFieldMap<String> FIELD_TYPE_ENTRY = new FinalFieldMap<String>(
			DelegateQuery.class, DelegateQuery.class.getSimpleName().replace(
			"Query", "_").toUpperCase(), true);
}
