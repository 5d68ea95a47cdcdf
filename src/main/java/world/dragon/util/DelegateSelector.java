/*
 * Wraps another ISelector and forwards every query, cursor and update call to it. getInstance
 * returns the source itself unless asNew is set. The wrapper holds no data of its own, so the
 * source and the wrapper always show the same contents.
 */
package world.dragon.util;

import java.io.IOException;
import java.util.Map;

/**
 * 다른 {@link ISelector} 에 위임하는 셀렉터. close 해도 원래 셀렉터는 닫지 않는다.
 */
public final class DelegateSelector extends AbstractSelector {
	public static final ISelector getInstance(ISelector source, boolean asNew) {
		return asNew ? new DelegateSelector(source) : source;
	}

	private final ISelector source;

	private DelegateSelector(ISelector source) {
		super(true);
		this.source = source;
	}

	public boolean containKey(String key) {
		return source.containKey(key);
	}

	public Object getObject(String key, Object defaultValue) {
		return source.getObject(key, defaultValue);
	}

	/**
	 * These protected hooks of the base class route to the source's public removeObject and
	 * setObject, passing force on unchanged.
	 */
	protected Object removeObjectDel(String key) {
		return source.removeObject(key);
	}

	protected void setObjectDel(String key, Object value, boolean force) {
		source.setObject(key, value, force);
	}

	public int getParameterLength() {
		return source.getParameterLength();
	}

	public String[] getParameterList() {
		return source.getParameterList();
	}

	/**
	 * open, hasNext, next, rewind and endRead all move the source's cursor, so reading through the
	 * wrapper and reading the source share one position.
	 */
	public void open() throws IOException {
		source.open();
	}

	public boolean hasNext() throws IOException {
		return source.hasNext();
	}

	public boolean next(Map<String, Object> queueMap) throws IOException {
		return source.next(queueMap);
	}

	public SequenceMap<String, Object> getCurrentAsMap() {
		return source.getCurrentAsMap();
	}

	public void rewind() throws IOException {
		source.rewind();
	}

	public void endRead() {
		source.endRead();
	}

	public int size() {
		return source.size();
	}
}
