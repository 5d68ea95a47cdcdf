/*
 * Keeps one process-wide cache that maps each model class to ModelInfoEntryImpl metadata, which
 * make builds for that class. It also keeps a per-thread registry of listeners for inspect events.
 * fireInspectEvent sends an event to the listener registered on the calling thread, or to a
 * default that reports it through ExceptionGW. Registration and removal act only on the calling
 * thread.
 */
package world.dragon.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.HashedObjectContainer;

/**
 * モデルインスタンスの構造情報を保持するコンテキストインタフェース<br />
 * 指定されたモデルインスタンスの構造を管理する{@link ModelInfoEntry}オブジェクトを提供
 * デフォルト実装は{@link HashedObjectContainer}を継承している
 *
 */
public final class ModelContext extends
		HashedObjectContainer<Class, ModelInfoEntry> {
	/*-------------------
	 * 管理オブジェクトマップ
	 -------------------*/
	private static final ModelContext context = new ModelContext();

	public static final ModelContext getContext() {
		return context;
	}

	private ModelContext() {
	}

	@Override
	protected ModelInfoEntry make(Class clazz) {
		return new ModelInfoEntryImpl(clazz);
	}

	/**
	 * モデルの遅延読み込み処理のイベント通知受け取るリスナ
	 *
	 */
	private static final Map<Thread, ModelInspectEventListener> loaderMap = Collections
			.synchronizedMap(new HashMap<Thread, ModelInspectEventListener>());
	/**
	 * Used whenever the current thread has no listener of its own.
	 */
	private static final ModelInspectEventListener defaultListener = new ModelInspectEventListener() {
		@Override
		public void event(ModelInspectEvent event) {
			ExceptionGW.filterMessage(
					327679,
					ResourceContext.getBundledMessage("inspect.event", event
							.toString()));
		}
	};

	public static final void fireInspectEvent(ModelInspectEvent event) {
		ModelInspectEventListener listener = loaderMap.get(Thread
				.currentThread());
		if (listener == null) {
			listener = defaultListener;
		}
		listener.event(event);
	}

	public static final void registCurrentInspectEventListener(
			ModelInspectEventListener loader) {
		Thread current = Thread.currentThread();
		loaderMap.put(current, loader);
	}

	/**
	 * Must be called on the thread that registered the listener, since entries are keyed by Thread
	 * and stay in the map until removed.
	 */
	public static final void rejectCurrentInspectEventListener() {
		Thread current = Thread.currentThread();
		loaderMap.remove(current);
	}
}
