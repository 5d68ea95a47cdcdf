/*
 * Keeps a list of server addresses for one NIO connector and connects to each of them when start
 * runs. Addresses can be added or removed at any time. While the connector is running, an added
 * address is connected at once and a removed one is disconnected; before start, these calls only
 * change the list that start walks. An address that is already listed is ignored.
 */
package world.dragon.service.net;

import java.net.SocketAddress;
import java.util.ArrayList;

import world.dragon.net.nio.NioConnector;

public final class ServiceChannel {
	final NioConnector connector;
	final ArrayList<SocketAddress> address = new ArrayList<SocketAddress>();
	final long defaultTimeout;
	long tranTime = System.currentTimeMillis();
	
	/**
	 * A null address array leaves the list empty; the timeout is only stored here.
	 */
	public ServiceChannel(String charset,SocketAddress[] addresses,long timeout){
		defaultTimeout = timeout;
		connector = new NioConnector(charset);
		if(addresses == null)
			return;
		for(SocketAddress addr:addresses)
			this.address.add(addr);
	}
	public final void addSocketAddress(SocketAddress addr){
		synchronized(this.address){
			if(this.address.contains(addr))
				return;
			this.address.add(addr);
			if(this.connector.isStarted())
				this.connector.connect(addr);
		}
	}
	public final void removeSoketAddress(SocketAddress addr){
		synchronized(this.address){
			boolean remove = this.address.remove(addr);
			if(!remove)
				return;
			if(this.connector.isStarted())
				this.connector.disconnect(addr);
		}
	}
	public final void start(){
		this.connector.start();
		for(SocketAddress addr:this.address)
			this.connector.connect(addr);
	}
	public final void stop(){
		this.connector.stop();
	}
}
