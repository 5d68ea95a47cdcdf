/*
 * Builds proxy models and looks up what they need for each model interface: a ModelEntry, the
 * handler named by its ProxyHandler annotation, its accepted attribute-name fields, and an
 * AttributeEntry for each field. Each of these comes from getInstance on a HashedObjectContainer,
 * whose make override builds the value. createInstance checks the type, gets its entry, wraps the
 * entry in a JDK dynamic proxy backed by DefaultInvocationHandler, and calls create() before
 * returning it. getInvocationHandler lets method filters get that handler back from a proxy, and
 * getContext exposes the one shared instance.
 */
package world.dragon.util.model;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.HashedObjectContainer;

public final class ProxyModelContext extends HashedObjectContainer<Class,ModelEntry> implements PackageConstant {
	private static final ProxyModelContext	context = new ProxyModelContext();
	/**
	 * 	取得全局代理上下文.
	 * 	<br>
	 * 	<br>
	 * @return
	 */
	public static final ProxyModelContext	getContext(){ return context; }
	/**
	 * 	取得默认的调用执行器.<br>
	 * 	<br>
	 * @param	proxy
	 * 
	 * @return	默认的调用执行器.
	 */
	static final DefaultInvocationHandler	getInvocationHandler(Object proxy){
								// Proxy.getInvocationHandler throws IllegalArgumentException when
								// the argument is not a proxy instance.
								InvocationHandler	handler = Proxy.getInvocationHandler(proxy);
							
								// The filters in ProxyModel call attribute and listener methods on
								// DefaultInvocationHandler, so a proxy backed by any other handler
								// is rejected with a RuntimeException.
								if (handler instanceof DefaultInvocationHandler)
									//最常用
									return	(DefaultInvocationHandler) handler;
								else
									//应该不会出现
									throw new RuntimeException(ResourceContext.getBundledMessage("invalid.handler.type", handler.getClass().getName()))	; 
							}
	/**
	 * The private constructor keeps the static context field as the only instance.
	 */
	private ProxyModelContext(){ }
	/**
	 * 	创建代理模型实例.<br>
	 * 	<br>
	 * @param type
	 * @return
	 */
	public final <T extends ProxyModel> T createInstance(Class<T> type){
								// A non-null reason is thrown before any entry is looked up, so an
								// invalid type never reaches make.
								RuntimeException	rte = getInvalidReason(type);
								
								if (rte != null)
									throw	rte;
								else{
									ModelEntry	 			entry = getInstance(type);
									
									return createInstance(type, entry);
								}
							}//end createInstance
	/**
	 * 	使用指定的模型条目创建代理实例并调用{@link ProxyModel#create()}.<br>
	 * 	<br>
	 * @param type
	 * @param entry
	 * @return
	 */
	public final <T extends ProxyModel> T createInstance(Class<T> type, ModelEntry entry){
									// The proxy implements only entry.getInterface() and is
									// defined in ProxyModelHandler's class loader; the type
									// argument only drives the unchecked cast.
									T	value = (T) Proxy.newProxyInstance(
										ProxyModelHandler.class.getClassLoader(), 
										new Class[]{entry.getInterface()}, 
										new DefaultInvocationHandler(entry)
									);

									// create() runs through the proxy before the value is
									// returned, so a caller always receives a model that has
									// already been created.
									value.create();
									
									return value;
								}//end createInstance
	/**
	 * 	为接口类型创建模型条目，非接口类型抛出异常.
	 * */
	protected final ModelEntry	make(Class key) throws Throwable{
									// Only interfaces can back a JDK proxy, so a class key fails
									// here with InvalidProxyClassException.
									if (key.isInterface())
										return	new ModelEntry(key);
									else
										throw	new InvalidProxyClassException(ResourceContext.getBundledMessage("invalid.proxy.interface", key.getName()));
								}//end make
	/**
	 * 	取得主处理器.<br>
	 * 	<br>
	 * @param modelType
	 * @return
	 */
	public final ProxyModelHandler	lookupProxyModelHandler(Class modelType){ return handlerContainer.getInstance(modelType); }
	private final HashedObjectContainer<Class, ProxyModelHandler>	handlerContainer = new HashedObjectContainer<Class, ProxyModelHandler>(){
								protected ProxyModelHandler make(Class key) throws Throwable {
									ProxyHandler 	annotation = ReflectUtil.extractTypeAnnotation(key, ProxyHandler.class, null);
									
									// getDeclaredMethods counts only the methods declared by this
									// interface itself. An unannotated interface that declares
									// methods is rejected, while one that declares none falls
									// through and gets a null handler.
									if (annotation == null){
										//声明了方法的接口必须包含注解
										Method[]	methods = key.getDeclaredMethods();
										
										if (methods != null && methods.length > 0)
											throw new InvalidProxyClassException(ResourceContext.getBundledMessage("method.declare.interface.must.have.handler.annotation", key.getName()));
									}else{
										Class<? extends ProxyModelHandler> 
														clazz = annotation.handler();
										// newInstance needs an accessible no-argument constructor.
										// setType then records which interface this handler
										// serves.
										ProxyModelHandler
														handler = clazz.newInstance();
										
										handler.setType(key);
										
										return	handler;
									}
									return null;
								}
							};//end handlerContainer
	/**
	 * 	取得缓存字段.<br>
	 * 	<br>
	 * @param	type
	 * 
	 * @return 符合定义要求的变量
	 */
	public final Field[]	lookupProxyFieldList(Class type){
									return	attrFieldsContainer.getInstance(type);
								}
	private final HashedObjectContainer<Class,Field[]> attrFieldsContainer = new HashedObjectContainer<Class,Field[]>(){
									protected Field[] make(Class type) {
										// Candidate fields are the ones ReflectUtil collects for
										// the ProxyAttribute annotation. The list is then cleared
										// and reused to hold only the accepted fields.
										ArrayList<Field>	list = new ArrayList<Field>();
										//extract from annotation
										ReflectUtil.extractAnnotationMemberFields(type, ProxyAttribute.class, list);
										
										Field[]				fields = list.toArray(new Field[list.size()]);
										list.clear();

										int					modifier;
										
										for (Field field1 : fields){
											//只接受public static final的String字段
											modifier = field1.getModifiers();
											
											// Only public static final String fields are kept. Any
											// other field, such as a public static final int, is
											// logged as fatal and dropped without an exception.
											if (						String.class.equals(field1.getType()) 
													&&				Modifier.isPublic(modifier) 
													&&				Modifier.isStatic(modifier) 
													&&				Modifier.isFinal(modifier)
													)
												list.add(field1);
											else
												CommonLogGW.fatal(ResourceContext.getBundledMessage("invalid.model.interface", field1.toString()));
										}//for
										
										return	list.toArray(new Field[list.size()]);
									}
								};//end attrFieldsContainer
	/**
	 * 	取得字段对应的属性创建器.<br>
	 * 	<br>
	 * @param	field
	 * @return	字段对应的属性创建器.
	 */
	public final AttributeEntry
							lookupProxyAttributeEntry(Field field){
								return	attrEntryContainer.getInstance(field);
							}//end lookupProxyAttributeEntry
	private final HashedObjectContainer<Field, AttributeEntry>	
							attrEntryContainer = new HashedObjectContainer<Field,AttributeEntry>(){
								protected AttributeEntry make(Field field) {
									// If construction fails, the error goes to
									// ExceptionGW.filterThrowable and make returns null instead of
									// throwing.
									try{
										return new AttributeEntry(field);
									}catch (Throwable thw){
										ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("model.attribute.create.error", field.toString()), thw);
										
										return	null;
									}
								}
							};//end attrEntryContainer
}//end ProxyModelContext
