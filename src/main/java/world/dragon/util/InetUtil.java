/*
 * Static helpers for IPv4 addresses and sockets: reading dotted text into four bytes, converting
 * between bytes, int and dotted text, checking host names, formatting socket details and opening a
 * connected socket. Scratch byte arrays and StringBuffers come from ResourceContext and are handed
 * back in finally blocks, on normal and exceptional exit alike.
 */
package world.dragon.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import world.dragon.lang.ResourceContext;

/** InetAddressを扱うためのUtilityクラスです。
 * @see InetAddress
 */
public class InetUtil{
	/**
	 * Built from four zero bytes on first call and cached.
	 */
	private static InetAddress PUBLIC_SERVER_ADDRESS = null;
	public static final InetAddress getPublicServerAddress()
	throws UnknownHostException{
		if(PUBLIC_SERVER_ADDRESS == null)
			PUBLIC_SERVER_ADDRESS = InetAddress.getByAddress(new byte[]{0,0,0,0});
		return PUBLIC_SERVER_ADDRESS;
	}
	public static final InetAddress getLocalAddress()
	throws UnknownHostException{
		return InetAddress.getLocalHost();
	}
	/** ドット表記のホストアドレスからInetAddressを作成します。
	 * @param host ドット表記のホスト名
	 * @return InetAddress
	 * @throws UnknownHostException
	 */
	public static final InetAddress getInetAddress(final String host)
	throws UnknownHostException{
		byte[] addr = null;
		try{
		addr = ResourceContext.getByteArray(2);
		// A host copyDigitAddress rejects yields null, not an exception.
		if(!copyDigitAddress(host,addr))return null;
		return InetAddress.getByAddress(addr);
		}finally{
			ResourceContext.recycleByteArray(addr);
			addr = null;
		}
	}
	/** ホストのアドレスを数値形式にして返します。アドレス変換が行えなかった場合は-1を返します。
	 * @param host
	 * @return int アドレス変換に失敗した際は-1
	 */
	public static final int getDigitAddress(final String host){
		byte[] addr = null;
		try{
		addr = ResourceContext.getByteArray(2);
		if(!copyDigitAddress(host,addr))return -1;
		return BitsUtil.getInt(addr, 0);
		}finally{
			ResourceContext.recycleByteArray(addr);
			addr = null;
		}
	}
	public static final boolean copyDigitAddress(final String host,final byte[] addr){
		int idx = 0;
		if(addr == null){
			throw new RuntimeException("target array is null");
		}
		for(int i=0;i<4;i++){
			int value = 0;
			// 各オクテットは最大3桁、4文字目は区切りの'.'のみ許す
			for(int j=0;j<4;j++){
				if(idx >= host.length())break;
				char t = host.charAt(idx++);
				if(t == '.')break;
				if(j == 3 || t < '0' || t > '9')return false;
				value = (value * 10) + (t - '0');
			}
			addr[i] = (byte)(value & 0xFF);
		}
		return true;
	}

	/**
	 * Big-endian read of four bytes at offset; masking stops negative bytes from sign-extending,
	 * so {192,168,0,1} gives 0xC0A80001, a negative int.
	 */
	public static final int getIntegerAddress(final byte[] addr,final int offset){
		int address = 0;
		address  = ((int)(addr[offset + 3]) & 0xFF)      ;
		address |= ((int)(addr[offset + 2]) << 8 & 0xFF00)  ;
		address |= ((int)(addr[offset + 1]) << 16 & 0xFF0000);
		address |= ((int)(addr[offset + 0]) << 24 & 0xFF000000);
		return address;
	}
	/**
	 * Inverse of getIntegerAddress, most significant byte first.
	 */
	public static final void passIntegerAddress(final int address,final byte[] addr,final int offset){
		addr[0 + offset] = (byte)((address >>> 24) & 0xFF);
		addr[1 + offset] = (byte)((address >>> 16) & 0xFF);
		addr[2 + offset] = (byte)((address >>> 8)  & 0xFF);
		addr[3 + offset] = (byte)((address >>> 0)  & 0xFF);
	}
	public static String toDottedQuad(final int iIP){
		byte[] buffer = null;
		try{
		buffer = ResourceContext.getByteArray(2);
        BitsUtil.putInt(buffer, 0, iIP);
        return toDottedQuad(buffer);
		}finally{
			ResourceContext.recycleByteArray(buffer);
			buffer = null;
		}
	}
	public static String toDottedQuad(final byte[] addr){
			StringBuffer buffer = null;
		try{
			buffer = ResourceContext.getAppendable();
			// The mask prints each byte as 0 to 255, e.g. byte -64 as 192.
			buffer.append(String.valueOf(addr[0] & 0xFF)).append('.');
			buffer.append(String.valueOf(addr[1] & 0xFF)).append('.');
			buffer.append(String.valueOf(addr[2] & 0xFF)).append('.');
			buffer.append(String.valueOf(addr[3] & 0xFF));
			return buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/** IPアドレスの形式を数値表現に変換します。簡単バージョン
	 * @param addr
	 * @return byte byte[4]フォーマット
	 */
	public static final byte[] getByteArray(final String addr){
		//不正な場合は考慮しない。
		final byte[] returnValue = new byte[4];
		// Splits at the first three dots and parses each part with Integer.parseInt, keeping its
		// low 8 bits; a missing dot throws RuntimeException with a bundled message, a non-numeric
		// part NumberFormatException. The last part is all text after the third dot, so
		// "1.2.3.4.5" fails on "4.5".
		int idx1 = addr.indexOf(".");
		if(idx1 < 0){
			throw new RuntimeException(ResourceContext.getBundledMessage("address.convert.find.first.index.fail",addr));
		}
		returnValue[0] = (byte)(Integer.parseInt(addr.substring(0, idx1)) & 0xFF);
		idx1++;
		int idx2 = addr.indexOf(".",idx1);
		if(idx2 < 0){
			throw new RuntimeException(ResourceContext.getBundledMessage("address.convert.find.second.index.fail",addr));
		}
		returnValue[1] = (byte)(Integer.parseInt(addr.substring(idx1, idx2)) & 0xFF);
		idx1 = idx2 + 1;
		idx2 = addr.indexOf(".",idx1);
		if(idx2 < 0){
			throw new RuntimeException(ResourceContext.getBundledMessage("address.convert.find.third.index.fail",addr));
		}
		returnValue[2] = (byte)(Integer.parseInt(addr.substring(idx1, idx2)) & 0xFF);
		returnValue[3] = (byte)(Integer.parseInt(addr.substring(idx2+1)) & 0xFF);
		return returnValue;
	}
	/** hostで渡されたアドレスの有効性を返します。
	 * ホスト名をチェックする場合はこちらをお使いください。
	 * @param host
	 * @return boolean
	 */
	public static final boolean isValidHost(final String host){
		// Requires a dot, no leading or trailing dot, no "..", no leading '-', and only ASCII
		// letters, digits, '-', '.' and '_'; an '@' or space at index 0 passes the first checks
		// but fails the character loop. "a-b.c" passes, "localhost" fails.
		if(host.indexOf("@") > 0)return false;
		if(host.indexOf(".") < 0)return false;
		if(host.indexOf(" ") > 0)return false;
		if(host.startsWith("."))return false;
		if(host.endsWith("."))return false;
		if(host.indexOf("..") > 0)return false;
		if(host.startsWith("-"))return false;
		for(int i=0;i<host.length();i++){
			final int ch = host.charAt(i);
			if(!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '-' || ch == '.' || ch == '_'))return false;
		}
		return true;
	}
	/**
	 * @param address
	 * @return String "ipaddr:port"
	 */
	public static final String getSocketAddressInfo(final SocketAddress address){
		StringBuffer buffer = null;
		try{
			buffer = ResourceContext.getAppendable();
			appendSocketAddressInfo(address,buffer);
			return buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}
	public static final void appendSocketAddressInfo(final SocketAddress address,final StringBuffer buffer){
		if (address instanceof InetSocketAddress){
			final InetSocketAddress addr = (InetSocketAddress)address;
			final InetAddress inetaddr = addr.getAddress();
			// An unresolved address has no InetAddress, so its host name is printed instead.
			buffer.append(inetaddr == null ? addr.getHostName() : inetaddr.getHostAddress());
			buffer.append(':');
			buffer.append(String.valueOf(addr.getPort()));
		}else buffer.append(address.toString());
	}
	public static final String getSocketDescription(final Socket sock){
		StringBuffer buffer = null;
		try{
			buffer = ResourceContext.getAppendable();
			appendSocketDescription(sock,buffer);
			return buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}
	public static final void appendSocketDescription(final Socket socket,final StringBuffer buffer){
		buffer.append("addr=");
		// An unconnected socket gives a null address, appended as "null".
		buffer.append(socket.getInetAddress());
		buffer.append(",port=");
		buffer.append(socket.getPort());
		buffer.append(",localport=");
		buffer.append(socket.getLocalPort());
	}
	public static final void appendSocketChannelDescription(final SocketChannel socketChannel,final StringBuffer buffer){
		final Socket socket = socketChannel.socket();
		buffer.append(socketChannel.toString());
		buffer.append(",addr=");
		buffer.append(socket.getInetAddress());
		buffer.append(",port=");
		buffer.append(socket.getPort());
		buffer.append(",localport=");
		buffer.append(socket.getLocalPort());
	}
	public static final Socket createSocket(final String host,final int port,final int timeout)
	throws IOException{
		final Socket soc = new Socket();
		boolean connected = false;
		try{
		final SocketAddress address = new InetSocketAddress(host,port);
		// Local side: any local address, ephemeral port.
		soc.bind(new InetSocketAddress(0));
		// timeout is in milliseconds; 0 means no limit, per Socket.connect.
		soc.connect(address,timeout);
		connected = true;
		return soc;
		}finally{
			// Any exception before the connection is made, including a timeout or unresolved host,
			// leaves connected false, so the socket is closed and not leaked; a failure in close
			// is ignored so the original exception propagates.
			if(!connected){
				try{
					soc.close();
				}catch(IOException e){
				}
			}
		}
	}
}
