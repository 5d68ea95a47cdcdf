/*
 * Model is an abstract attribute container that keeps every value in an ArrayMap whose listener
 * runs checkActive on each get, put and remove, and turns puts and removes into change
 * notifications. Writes go from setAttribute or loadAttribute to updateAttribute, which has the
 * per-class ModelInfoEntry check and convert the value, then replaces the stored value or merges
 * into it. Reads fall back to getDefaultAttribute and store any non-null default in the map.
 * Notifications pass through fireModelChanged to the info entry and to registered listeners.
 * serialize and deserialize write and read a count followed by key/value pairs, filtered by
 * isSerializeKey. The activate, sync and dummyModel flags are shared state that gate these paths.
 */
package world.dragon.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

import world.dragon.annotation.ValidationMethod;
import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.io.SerializeCodecs;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.AttributeInstanceEventListener;
import world.dragon.util.ListUtilities;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.UniqueKey;

public abstract class Model extends ModelFoundationImpl implements
		AttributeModel {
	/**
	 * Looked up once per concrete class in the constructor; checks, defaults, inspection,
	 * validation and change fan-out all delegate to it.
	 */
	protected final ModelInfoEntry infoEntry;

	/**
	 * load context resource
	 * 
	 * @param attrs
	 */
	public final static void load(Attributes attrs) {
		// Registers the AttributeModel XML codec with the shared XMLDigestCodecFactory; attrs is
		// not read.
		XMLDigestCodecFactory.getFactory().registXMLDecoder(
				AttributeModelXMLCodec.getCodec());

	}

	// fixed attribute collection
	protected final List<String> fixedAttributes = new ArrayList<String>();

	/**
	 * Holds every attribute; the listener set in the constructor reaches the raw storage through
	 * the underscore-prefixed _get, _put and _remove methods.
	 */
	private final ArrayMap<String, Object> valueMap;

	/**
	 * When true, inspect, syncAttributeRelation and validateModel return at once, and
	 * fireModelChanged skips the info entry while still calling registered listeners.
	 */
	private boolean dummyModel = false;

	public final boolean isDummyModel() {
		return dummyModel;
	}

	public final void setDummyModel(boolean dummyModel) {
		this.dummyModel = dummyModel;
	}

	/**
	 * Runs before every valueMap access from the listener; an inactive model is reported through
	 * ExceptionGW. destroy forces the flag true around its own cleanup so this check passes.
	 */
	private final void checkActive() {
		if (this.activate) {
			return;
		}
		ExceptionGW.filterMessage(131071,
				ResourceContext.getBundledMessage("unable.to.handle.deactivate.model"));
	}

	protected Model() {
		// Set before the map exists, so any attribute access made during construction passes
		// checkActive.
		this.activate = true;
		this.valueMap = new ArrayMap<String, Object>();
		this.valueMap.setListener(new ArrayMap.Listener<String, Object>() {
			protected Object get(ArrayMap<String, Object> map, Object key) {
				Model.this.checkActive();
				return map._get(key);
			}

			protected Object put(ArrayMap<String, Object> map, String key,
					Object value) {
				Model.this.checkActive();
				Object old = null;
				// put(key, null) removes the key instead of storing null, so a null lookup result
				// always means the key is absent.
				if (value == null) {
					old = map._remove(key);
				} else {
					old = map._put(key, value);
				}
				// No event is fired when nothing changed, either both null or equal values; e.g.
				// putting "x" over "x" returns "x" silently.
				if (value == null && old == null || value != null && old != null
						&& value.equals(old))
					return old;
				// While startSync is in effect, puts are stored but fire no change event.
				if (!Model.this.isSynch()) {
					Model.this.fireModelChanged(key,
							1, value, null, old,
							null);
				}
				return old;
			}

			protected Object remove(ArrayMap<String, Object> map, Object key) {
				Model.this.checkActive();
				Object old = map._remove(key);
				// Unlike put, this notifies regardless of the sync flag; old carries the removed
				// value.
				Model.this.fireModelChanged(key.toString(),
						2, null, null, old,
						null);
				return old;
			}
		});
		// modelCreate runs after the listener is installed, so attribute writes it makes go
		// through checkActive and notification.
		this.infoEntry = ModelContext.getContext().getInstance(this.getClass());
		this.infoEntry.modelCreate(this);
	}

	public final ModelInfoEntry getInfoEntry() {
		return this.infoEntry;
	}

	// target reflect attribute
	public String getTargetClassName() {
		// reflect-target defaults to this class's name. A concrete class name is returned as is;
		// for an interface, a registered ModelHandler may map it to another name. Any failure,
		// such as a class that cannot be loaded, falls back to the raw name.
		String name = this.getReflectTarget();
		try {
			Class clazz = this.getClass().getClassLoader().loadClass(name);
			if (!clazz.isInterface())
				return name;
			ModelHandler handler = ModelInfoEntry.lookupModelHandler(clazz);
			if (handler == null)
				return name;
			return handler.getTargetClassName(name);
		} catch (Throwable thw) {
			return name;
		}

	}

	public final void setReflectTarget(Class clazz) {
		this.setReflectTarget(clazz.getName());
	}

	public final void setReflectTarget(String className) {
		this.setAttribute("reflect-target", className);
	}

	public final String getReflectTarget() {
		return this.getStringAttribute("reflect-target");
	}

	private world.dragon.util.AttributeInstanceEventDelegator listenerList = null;

	/**
	 * The delegator is created on first registration; fireModelChanged forwards to it only once it
	 * exists.
	 */
	public final synchronized void registEventListener(
			AttributeInstanceEventListener listener) {
		if (this.listenerList == null)
			this.listenerList = new world.dragon.util.AttributeInstanceEventDelegator(this);
		this.listenerList.registEventListener(listener);
	}

	public final synchronized void removeEventListener(
			AttributeInstanceEventListener listener) {
		if (this.listenerList == null)
			return;
		this.listenerList.removeEventListener(listener);
	}

	public final String getId() {
		return this.getStringAttribute("model-id");
	}

	public final void setId(String id) {
		this.setAttribute("model-id", id);
	}

	private static final StreamSerializer serializer = StreamSerializer
			.getSerializer();

	/**
	 * Digest initialize methods run first, then pairs are decoded and passed to loadAttribute, so
	 * existing collections and nested models are merged rather than replaced. A decode failure is
	 * routed to ExceptionGW and returns before the validation methods run.
	 */
	public final void deserialize(InputStream in) throws IOException {
		/**
		 * execute digest initialize method
		 */
		DigestUtil.executeInitializeMethods(this);

		/**
		 * execute deserialize routine
		 */
		int size = SerializeCodecs.decodeInteger(in);
		try {
			for (int i = 0; i < size; i++) {
				// Both parts of a pair are read even when the key is skipped, keeping the stream
				// aligned with the next entry.
				Object key = serializer.decode(in);
				Object value = serializer.decode(in);
				//check key affect
				if (this.infoEntry.isSerializeKey(key.toString()))
					this.loadAttribute(key.toString(), value);
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("map decode fail", thw);
			return;
		}

		/**
		 * execute digest validation method
		 */
		DigestUtil.executeValidationMethods(this);
	}

	/**
	 * Makes two passes over the map in index order: the first counts serializable keys to write
	 * the header, the second writes each such key and value. E.g. keys a, b, c with only a and c
	 * serializable writes 2, then a and its value, then c and its value.
	 */
	public final void serialize(OutputStream out) throws IOException {
		ArrayMap<String, Object> map = this.valueMap;
		int size = map.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			String key = (String) map.getKeyByIndex(i);
			// check key affect
			if (this.infoEntry.isSerializeKey(key.toString()))
				count++;
		}
		SerializeCodecs.encodeInteger(count, out);
		for (int i = 0; i < size; i++) {
			String key = (String) map.getKeyByIndex(i);
			Object value = map.getValueByIndex(i);
			// check key affect
			if (this.infoEntry.isSerializeKey(key.toString())) {
				// A key or value that is the map object itself is written as a placeholder string.
				if (map.equals(key))
					serializer.encode(out, "<key itself>");
				else
					serializer.encode(out, key);
				if (map.equals(value))
					serializer.encode(out, "<skip entry>");
				else
					serializer.encode(out, value);
				count--;
			}
		}
		// count reaches zero when every announced entry was written; a positive remainder means
		// the second pass wrote fewer entries than the header announced.
		if (count > 0)
			throw new RuntimeException("encode result count different!!");
	}

	/**
	 * With flag false, nulls in the source model are copied too, clearing this model's value for
	 * that attribute.
	 */
	public final void syncFromModel(AttributeModel model) {
		Map<String, Object> map = model.getValueMap();
		this._syncFromMap(map, false);
	}

	/**
	 * With flag true, null or missing entries in map leave the current values untouched.
	 */
	public final void syncFromMap(Map<String, Object> map) {
		this._syncFromMap(map, true);
	}

	/**
	 * Walks the declared attributes rather than the source map, so undeclared keys in map are
	 * ignored.
	 */
	private final void _syncFromMap(Map<String, Object> map, boolean flag) {
		ModelAttrEntry[] attrs = this.infoEntry.getAttrs();
		int length = attrs.length;
		for (int i = 0; i < length; i++) {
			ModelAttrEntry attr = attrs[i];
			Object value = map.get(attr.getFieldValue());
			// For other values that differ by identity, the new value is put directly and the
			// displaced value is handed to ObjectFinalizer._finalize.
			Object own = this.valueMap.get(attr.getFieldValue());
			// own List/Map values take the other's content, not the other's instance
			if (own != value && (own instanceof List && value instanceof List || own instanceof Map && value instanceof Map))
				this.mergeTarget(attr.getFieldValue(), own, value);
			else if ((!flag || value != null) && own != value)
				ObjectFinalizer
						._finalize(this.valueMap.put(attr.getFieldValue(),
								value));
		}

		// Attribute relations are resynchronised once, after all values are copied.
		this.syncAttributeRelation();
	}

	public final java.lang.Class[] getInterfaces() {
		return this.infoEntry.getInterfaces();
	}

	/**
	 * Returns the live backing map, so writes made through it still pass checkActive and fire
	 * events.
	 */
	public final Map<String, Object> getValueMap() {
		return this.valueMap;
	}

	/**
	 * update attribute of map , the operation
	 * @see #fixedAttributes
	 * 
	 * @param key
	 * @param value
	 */
	public final void setAttribute(String key, Object value) {
		// Only setAttribute refuses fixed attributes; loadAttribute skips this check, so
		// deserialize can still fill them.
		if (this.isFixedAttribute(key)) {
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("fixed.attribute.cannot.be.update", key));
			return;
		}
		// merge false: the checked value replaces the current one through the listener.
		this.updateAttribute(key, value, false);
	}
	
	public final void loadAttribute(String key, Object value) {
		this.updateAttribute(key, value, true);
	}

	/**
	 * An existing collection or map is cleared first and then refilled from value, so a null value
	 * leaves it empty instead of removing it. A null value with any other old value changes
	 * nothing. A null old value, or mismatched types, puts value in place and finalizes the
	 * displaced value.
	 */
	private final void mergeTarget(String key, Object old, Object value) {
		if (old instanceof java.util.Collection)
			((java.util.Collection) old).clear();
		else if (old instanceof Map)
			((Map) old).clear();

		if (value == null)
			return;

		if (old == null) {
			ObjectFinalizer._finalize(this.valueMap.put(key, value));
		} else if (old instanceof java.util.Collection
				&& value instanceof java.util.Collection) {
			((java.util.Collection) old).addAll((java.util.Collection) value);
		} else if (old instanceof Map && value instanceof Map) {
			((Map) old).putAll((Map) value);
		} else if (old instanceof AttributeModel
				&& value instanceof AttributeModel) {
			// The nested model keeps its instance and copies the other model's values, nulls
			// included.
			AttributeModel model = (AttributeModel) old;
			model.syncFromModel((AttributeModel) value);
		} else {
			ObjectFinalizer._finalize(this.valueMap.put(key, value));
		}
	}

	public void inspect() {
		// inspect internal status
		if (this.dummyModel)
			return;
		this.infoEntry.modelInspect(this);

	}

	public void syncAttributeRelation() {
		if (this.dummyModel)
			return;
		this.infoEntry.syncAttributeRelation(this);
	}

	public void destroy() {
		// Forces activate true so attribute access during modelDestroy and the clear passes
		// checkActive, even on a deactivated model, then restores it before the superclass
		// destroy.
		boolean tmp = this.activate;
		this.activate = true;
		this.infoEntry.modelDestroy(this);
		this.valueMap.clear();
		this.activate = tmp;
		super.destroy();
	}

	private boolean activate;

	public final boolean isActivate() {
		return this.activate;
	}

	/**
	 * active
	 */
	public final synchronized void activate() {
		// A second activate is reported and returns without calling infoEntry.activate.
		if (this.activate) {
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("already.activate.state", this.toString()));
			return;
		}
		this.activate = true;
		this.infoEntry.activate(this);
	}

	/**
	 * deactive model
	 */
	public final synchronized void deactivate() {
		if (!this.activate) {
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("already.deactivate.state", this.toString()));
			return;
		}
		// The flag is cleared only after infoEntry.deactivate, just as activate sets it before
		// infoEntry.activate, so the info entry runs while attributes are still reachable.
		this.infoEntry.deactivate(this);
		this.activate = false;
	}

	/**
	 * checkUpdate validates and converts the value before either branch. The method holds the same
	 * instance lock as activate, deactivate and listener registration.
	 */
	private final synchronized void updateAttribute(String key, Object value, boolean merge) {
		Object convert = this.infoEntry.checkUpdate(this, key, value);
		if (merge) {
			Object old = this.valueMap.get(key);
			this.mergeTarget(key, old, convert);
		} else
			this.valueMap.put(key, convert);
	}

	/**
	 * Re-announces key with its current value under code 0, e.g. after an in-place change the map
	 * listener could not see.
	 */
	public final void fireModelChanged(String key) {
		this.fireModelChanged(key, 0, this.valueMap
				.get(key), null, null, null);
	}

	/**
	 * Only the listed codes and code 1 go on; any other code returns without notifying. For code
	 * 1, equal target and add values are dropped.
	 */
	public final void fireModelChanged(String key, int type,
			Object targetValue, Object targetOption, Object addValue,
			Object addOption) {
		switch (type) {
		case 0:
		case 10:
		case 11:
		case 20:
		case 21:
		case 22:
		case 31:
			break;
		case 1:
			// skip when the new value equals the old one
			if (targetValue != null && addValue != null
					&& targetValue.equals(addValue))
				return;
			break;
		default:
			return;
		}
		if (!this.isDummyModel()) {
			this.infoEntry.valueChanged(this, key, type, targetValue,
					targetOption, addValue, addOption);
		}

		if (this.listenerList != null) {
			this.listenerList.valueChanged(key, type, targetValue, targetOption,
					addValue, addOption);
		}
	}

	// export attribute read-only map
	private transient Map<String, Object> exportMap = null;

	/**
	 * Wrapped once and cached; the unmodifiable view reflects later changes to valueMap.
	 */
	public final Map<String, Object> getExportMap() {
		if (this.exportMap == null) {
			this.exportMap = Collections.unmodifiableMap(this.valueMap);
		}
		return this.exportMap;
	}

	/**
	 * Returns defaultValue only when the lookup and the declared default both give null.
	 */
	public Object getAttribute(String property, Object defaultValue) {
		Object object = this.getAttribute(property);
		return object == null ? defaultValue : object;
	}

	public final Object getAttribute(String property) {
		return this.getAttribute(property, false);
	}

	/**
	 * A missing value falls back to getDefaultAttribute, and a non-null default is stored, which
	 * can fire a change event; e.g. the first getId generates a "model-" key and later calls
	 * return that same key. With check true, a value with no default is reported through
	 * ExceptionGW.
	 */
	public final Object getAttribute(String property, boolean check) {
		Object value = this.valueMap.get(property);
		if (value == null) {
			value = this.getDefaultAttribute(property);
			if (value != null)
				ObjectFinalizer._finalize(this.valueMap.put(property, value));
			else if (check) {
				this.getDefaultAttribute(property);
				ExceptionGW.filterMessage(131071,
						ResourceContext.getBundledMessage("attribute.missing", property));
			}
		}
		return value;
	}

	// process attribute
	public Object getMapAttributeEntry(String attr, Object key) {
		// nullCheck true, so a missing map attribute is reported.
		return this.getMapAttribute(attr, true).get(key);
	}

	public boolean containMapAttributeEntry(String attr, Object key) {
		return this.getMapAttribute(attr, true).containsKey(key);
	}

	/**
	 * The event fires with code 10 in finally, so it is sent even when put throws, with old then
	 * null.
	 */
	public final Object setMapAttributeEntry(String attr, Object key,
			Object value) {
		Object old = null;
		try {
			old = this.getMapAttribute(attr, true).put(key, value);
		} finally {
			this.fireModelChanged(attr, 10,
					value, key, old, key);
		}
		return old;
	}

	/**
	 * Like setMapAttributeEntry, but fires code 11 in finally with a null target and the removed
	 * value.
	 */
	public Object removeMapAttributeEntry(String attr, Object key) {
		Object old = null;
		try {
			old = this.getMapAttribute(attr, true).remove(key);
		} finally {
			this.fireModelChanged(attr, 11, null,
					key, old, key);
		}
		return old;
	}

	/**
	 * <p>
	 * Get attribute value , {@link List} instance
	 * </p>
	 * 
	 * @param property
	 * @param nullCheck
	 * @return
	 */
	public final List getListAttribute(String property, boolean nullCheck) {
		// A non-List value is reported and null returned.
		Object value = this.getAttribute(property, nullCheck);
		if (value == null)
			return null;
		if (value instanceof List)
			return (List) value;
		ExceptionGW.filterMessage(131071,
				ResourceContext.getBundledMessage("invalid.list.instance", value.getClass().getName()));
		return null;
	}

	/**
	 * Index -1 selects the append branch.
	 */
	public int addListAttribute(String attr, Object obj) {
		/**
		 * push last add to list
		 */
		return this.addListAttribute(attr, obj, -1);
	}

	/**
	 * add attribute value to list attribute , single thread mode only
	 * 
	 * @param attr
	 * @param obj
	 * @param index
	 */
	public final int addListAttribute(String attr, Object obj, int index) {
		// A negative index appends and returns indexOf(obj), which for a duplicate is its earlier
		// position; e.g. adding x to [x] returns 0. Code 20 fires in finally with the requested
		// index, -1 for an append.
		List list = this.getCheckedListAttribute(attr, index);
		try {
			if (index < 0) {
				if (list.add(obj))
					return list.indexOf(obj);
				ExceptionGW.filterMessage(131071,
						ResourceContext.getBundledMessage("list.attr.add.obj.fail", attr, obj.toString()));
				return -1;
			} else {
				list.add(index, obj);
				return index;
			}
		} finally {
			this.fireModelChanged(attr, 20, obj,
					Integer.valueOf(index), null, null);
		}
	}

	/**
	 * set attribute value to list attribute , single thread mode only
	 * 
	 * @param attr
	 * @param obj
	 * @param index
	 */
	public final Object setListAttribute(String attr, Object obj, int index) {
		// The index must be non-negative. Since the range check allows index == size, that case
		// appends and old becomes the Boolean result of add; e.g. with size 3, index 3 appends,
		// while index 2 replaces and returns the displaced element.
		this.checkListIndex(attr, index);
		Object old = null;
		try {
			List list = this.getCheckedListAttribute(attr, index);
			old = index < list.size() ? list.set(index, obj) : Boolean
					.valueOf(list.add(obj));
			return old;
		} finally {
			this.fireModelChanged(attr, 20, obj,
					Integer.valueOf(index), old, Integer.valueOf(index));
		}
	}

	public boolean containListAttribute(String attr, Object key) {
		List list = this.getCheckedListAttribute(attr, -1);
		return list.contains(key);
	}

	/**
	 * remove object which known index in list attribute value
	 * 
	 * @param attr
	 * @param index
	 * @return
	 */
	public final Object removeListAttribute(String attr, int index) {
		// Code 21 fires in finally with the index and the removed element.
		this.checkListIndex(attr, index);
		Object old = null;
		try {
			old = this.getCheckedListAttribute(attr, index).remove(index);
			return old;
		} finally {
			this.fireModelChanged(attr, 21,
					null, Integer.valueOf(index), old, Integer.valueOf(index));
		}
	}

	/**
	 * remove object which unknown index in list attribute value
	 * 
	 * @param attr
	 * @param obj
	 * @return
	 */
	public Object removeListAttribute(String attr, Object obj) {
		Object old = null;
		int index = 0;
		try {
			// Index 0 passes the range check for any list. An absent obj gives index -1 and
			// removes nothing, but the event still fires with a null old value.
			List list = this.getCheckedListAttribute(attr, 0);
			index = list.indexOf(obj);
			// remove self entry
			old = index < 0 ? null : list.remove(index);
			return old;
		} finally {
			this.fireModelChanged(attr, 21,
					obj, null, old, Integer.valueOf(index));
		}
	}

	/**
	 * Reports a negative index through ExceptionGW.
	 */
	private final void checkListIndex(String attr, int index) {
		if (index < 0) {
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("cannot.set.negative.index",
			attr, String.valueOf(index)));
		}
	}

	/**
	 * move list index to target
	 * 
	 * @param attr
	 * @param obj
	 * @param amount
	 * @return
	 * @throws RuntimeException
	 *             , no-target exception
	 */
	public final int changeListIndex(String attr, Object obj, int amount) {
		// amount is a relative offset clamped to the list bounds; MIN_VALUE and MAX_VALUE jump to
		// the start and end, and the MAX_VALUE case keeps from + amount from overflowing. E.g.
		// with size 5 and from 1, amount 10 gives 4, and amount -3 gives 0.
		List list = this.getCheckedListAttribute(attr, -1);
		int from = list.indexOf(obj);
		if (from < 0) {
			// throw exception , no contain target object
			throw new RuntimeException(
					ResourceContext.getBundledMessage("cannot.find.target.child.object", this.toString(), obj.toString()));
		}
		// set target index
		int to = -1;
		switch (amount) {
		case Integer.MIN_VALUE:
			to = 0;
			break;
		case Integer.MAX_VALUE:
			to = list.size() - 1;
			break;
		default:
			to = amount > 0 ? Math.min(from + amount, list.size() - 1) : Math
					.max(from + amount, 0);
			break;
		}

		// move index
		ListUtilities.moveIndex(list, from, to);

		// Code 22 fires only after a successful move, carrying obj with from and to.
		this.fireModelChanged(attr, 22, obj,
				Integer.valueOf(from), obj, Integer.valueOf(to));

		return to;//return target index
	}

	/**
	 * A negative index skips the range check. Indexes up to size inclusive pass, so size itself
	 * means append; a larger index is reported and null returned.
	 */
	public final List getCheckedListAttribute(String attr, int index) {
		List list = this.getListAttribute(attr, true);
		// check set index range
		if (index >= 0 && index > list.size()) {
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("list.attr.range.check.fail",
			this.getClass().getName(), attr, String.valueOf(index),
			String.valueOf(list.size())));
			return null;
		}
		return list;
	}

	// model extends operation
	public synchronized void registFixedAttribute(String key) {
		// Keeps the list free of duplicates.
		if (this.isFixedAttribute(key))
			return;
		this.fixedAttributes.add(key);
	}

	public synchronized void removeFixedAttribute(String key) {
		if (!this.isFixedAttribute(key))
			return;
		this.fixedAttributes.remove(key);
	}

	public synchronized boolean isFixedAttribute(String key) {
		// Only declared attribute keys are considered; an undeclared key is reported through
		// ExceptionGW, so setAttribute also rejects keys the class does not declare.
		if (this.infoEntry.isAttributeKey(key)) {
			// return key exist status
			return this.fixedAttributes.contains(key);
		} else {
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("cannot.regist.undefine.attribute", key));
			return false;
		}
	}

	// default attribute initialze
	final public Object getDefaultAttribute(String key) {
		// Generates a new unique key on each call; getAttribute stores the first one, so it stays
		// stable.
		if ("model-id".equals(key)) //$NON-NLS-1$
			return "model-" + UniqueKey.getInstance().generate(); //$NON-NLS-1$
		if ("reflect-target".equals(key)) { //$NON-NLS-1$
			return this.getClass().getName();
		}

		// look-up informationable-model process
		Object objSuper = this.infoEntry.getDefaultAttribute(this, key);
		if (objSuper != null)
			return objSuper;

		return null;
	}

	final public String getStringAttribute(String property) {
		Object value = this.getAttribute(property);
		return value == null ? null : value.toString();
	}

	/**
	 * Null gives Constant.DEFAULT_NUMBER; a Number is returned as is; anything else is parsed as a
	 * long. E.g. "42" gives 42L, while "4.2" fails to parse, is logged as a warning and gives
	 * DEFAULT_NUMBER.
	 */
	final public Number getNumericAttribute(String property) {
		Object value = this.getAttribute(property);
		if (value == null) {
			return Constant.DEFAULT_NUMBER;
		} else if (value instanceof Number) {
			return (Number) value;
		} else {
			try {
				return Long.parseLong(value.toString());
			} catch (Throwable thw) {
				CommonLogGW.warn(
						ResourceContext.getBundledMessage("numeric.convert.error", value.toString()),
						thw);
				return Constant.DEFAULT_NUMBER;
			}
		}
	}

	final public Map getMapAttribute(String property, boolean nullCheck) {
		Object value = this.getAttribute(property, nullCheck);
		if (value == null)
			return null;
		if (value instanceof Map)
			return (Map) value;

		ExceptionGW.filterMessage(131071,
				ResourceContext.getBundledMessage("invalid.map.instance", value.getClass().getName()));
		return null;
	}

	final public boolean getBooleanAttribute(String property) {
		Object value = this.getAttribute(property);
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();

		// Parses the text, so only "true" in any case gives true; e.g. "yes" gives false.
		return Boolean.parseBoolean(value.toString());
	}

	/**
	 * transfer attribute value to target type
	 * 
	 * @param property
	 * @param type
	 * @return
	 */
	@SuppressWarnings("unchecked")
	final public <T> T getTypedAttribute(String property, Class<T> type) {
		Object value = this.getAttribute(property);
		try {
			// Any conversion failure is reported through ExceptionGW with the property, source
			// type, target type and model, and null is returned.
			return TypeConvertUtil.convert(value, type, true);
		} catch (Throwable thw) {
			ExceptionGW.filterMessage(
							131071,
							ResourceContext.getBundledMessage("invalid.typed.attribute",
				property, value.getClass().getName(), type.getName(),
				toString()));
			return null;
		}
	}

	/**
	 * validation method
	 */
	@ValidationMethod
	public final void validateModel() {
		// Skipped for dummy models; a failure from the info entry's check is routed through
		// ExceptionGW with the model's description.
		if (this.isDummyModel())
			return;

		try {
			this.infoEntry.modelValdate(this);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(131071,
					ResourceContext.getBundledMessage("model.validation.error", this.toString()),
					thw);
		}
	}

	public String toString() {
		return this.getDescription();
	}

	// start/end sync process
	private boolean sync = false;

	public final void startSync() {
		// Between startSync and endSync, puts through the map listener fire no event; removals and
		// the list and map helpers still fire.
		this.sync = true;
	}

	public final void endSync() {
		this.sync = false;
	}

	public final boolean isSynch() {
		return this.sync;
	}
}
