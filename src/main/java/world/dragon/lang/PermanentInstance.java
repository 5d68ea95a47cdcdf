package world.dragon.lang;

/**
 * 不会被自动销毁
 */
public interface PermanentInstance {
}
