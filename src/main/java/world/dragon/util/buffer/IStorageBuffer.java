/*
 * Extends the buffer contract with a storage size limit, commit and rollback under an auto-commit
 * switch, and explicit initialization and loading from storage.
 */
package world.dragon.util.buffer;

import java.io.IOException;

public interface IStorageBuffer<T> extends IBuffer<T> {
  public long getStorageLimit();

  public void setStorageLimit(long limit) throws IOException;

  public void setAutoCommit(boolean flag);

  public void commit() throws IOException;

  public void rollback() throws IOException;

  public void initialize() throws Exception;

  public void loadStorage() throws Exception;
}
