package world.dragon.kernel.jmx;

/**
 * 
 * 커널에 생성된 객체들의 JMX관리를 위한 framework 제공 서비스 bean이다.
 */
public interface KernelMBean {
}
