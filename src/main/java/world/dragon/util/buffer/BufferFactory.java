/*
 * Static entry points create buffers by delegating to one swappable factory instance. The default
 * instance builds DefaultBuffer objects, and their constructor flags choose queue or stack order,
 * the size limit and duplicate rejection. Subclasses implement the four in-memory hooks and may
 * override the two storage hooks, which otherwise throw a RuntimeException. setFactory replaces
 * the instance used by every later static call, so it should run before buffers are requested.
 */
package world.dragon.util.buffer;

import java.io.File;

import world.dragon.io.StreamSerializableStub;

/**
 * Bufferクラスを生成するFactoryクラス。<br>
 * 
 */
public abstract class BufferFactory {
  /*
   * 以下、デフォルトの実装クラス。
   */

  private static final BufferFactory DEFAULT_FACTORY = new BufferFactory() {
    @Override
    protected IBuffer _getQueue(final int size) {
      // Queue order with the given limit and duplicates allowed; the unique variants below pass
      // true as the third flag to reject duplicates.
      return new DefaultBuffer(true, size, false);
    }

    @Override
    protected IBuffer _getStack(final int size) {
      return new DefaultBuffer(false, size, false);
    }

    @Override
    protected IBuffer _getUniqueQueue(final int size) {
      return new DefaultBuffer(true, size, true);
    }

    @Override
    protected IBuffer _getUniqueStack(final int size) {
      return new DefaultBuffer(false, size, true);
    }
  };

  /**
   * このインスタンスはアプリケーション共通の外部からのアクセスポイントです。<br>
   * 特定のタイプのBufferをアプリケーションごとに変更できます。
   */
  private static BufferFactory factory = DEFAULT_FACTORY;

  /*
   * 外部のアクセスポイントとなるファクトリ・メソッド。
   * 
   * これ以降はfinalとして拡張できないようにする。
   */

  public static final void setFactory(final BufferFactory _factory) {
    // There is no null check, so passing null makes every later static factory call fail with a
    // NullPointerException.
    factory = _factory;
  }

  public static final BufferFactory getFactory() {
    return factory;
  }

  public static final IBuffer getQueue(final int size) {
    return factory._getQueue(size);
  }

  public static final IBuffer getStack(final int size) {
    return factory._getStack(size);
  }

  public static final IBuffer getUniqueQueue(final int size) {
    return factory._getUniqueQueue(size);
  }

  public static final IBuffer getUniqueStack(final int size) {
    return factory._getUniqueStack(size);
  }

  public static final IStorageBuffer getStorageQueue(final StreamSerializableStub stub, final File file, final long storageLimit) throws Exception {
    return factory._getStorageQueue(stub, file, storageLimit);
  }

  public static final IStorageBuffer getStorageStack(final StreamSerializableStub stub, final File file, final long storageLimit) throws Exception {
    return factory._getStorageStack(stub, file, storageLimit);
  }

  /*
   * 実装用のフック・メソッド。
   */

  protected abstract IBuffer _getQueue(final int size);

  protected abstract IBuffer _getStack(final int size);

  protected abstract IBuffer _getUniqueQueue(final int size);

  protected abstract IBuffer _getUniqueStack(final int size);

  /**
   * This is the default for factories without storage support, the default factory among them;
   * override it to return a storage-backed buffer.
   */
  protected IStorageBuffer _getStorageQueue(final StreamSerializableStub stub, final File file, final long storageLimit) throws Exception {
    throw new RuntimeException("storage queue is not unsupported");
  }

  protected IStorageBuffer _getStorageStack(final StreamSerializableStub stub, final File file, final long storageLimit) throws Exception {
    throw new RuntimeException("storage stack is not unsupported");
  }
}
