/*
 * Wraps one blocking java.net.Socket, plain or TLS, held in the public mSocket field that every
 * method shares. Each public method packs its arguments into a small Command object, converts the
 * timeout from seconds to milliseconds, and passes it to a private worker that acts on mSocket.
 * connectToHost must run first, because it creates the socket; reads, writes, flushes and file
 * sends check that it is connected, and disconnect closes it. Failures are written to the log
 * through Logger and reported as false, except writeData, which returns nothing.
 */
package com.dalvolor.mfp;

import com.dalvolor.logger.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TcpSocket {
	/**
	 * Chunk size, 1 MiB, used by sendFileAndFlush to read the file and write it to the socket.
	 */
	protected static final int READ_BUFF_SIZE = 1048576;
	private static final String SSL_PROTOCOL = "TLS";

	// asyncSocket callback
	private static int KMPF_ASYNCSOCKET_CONNECT_SUCCESS = 0;
	private static int KMPF_ASYNCSOCKET_CONNECT_FAIL = 1;
	private static int KMPF_ASYNCSOCKET_WRITE_SUCCESS = 2;
	private static int KMPF_ASYNCSOCKET_WRITE_FAIL = 3;
	private static int KMPF_ASYNCSOCKET_READ_SUCCESS = 4;
	private static int KMPF_ASYNCSOCKET_READ_FAIL = 5;
	private static int KMPF_ASYNCSOCKET_WRITEFILE_SUCCESS = 6;
	private static int KMPF_ASYNCSOCKET_WRITEFILE_FAIL = 7;
	private static int KMPF_ASYNCSOCKET_CLOSE_SUCCESS = 8;
	private static int KMPF_ASYNCSOCKET_CLOSE_FAIL = 9;
	private static int KMPF_ASYNCSOCKET_CONNECT_CANCEL = 10;

	/**
	 * Caps each read call in receive at 64 KiB, even when a larger total is asked for.
	 */
	private static final int MAX_READ_SIZE = 64 * 1024;

	enum CommandType {
		TYPE_CONNECT, TYPE_SEND, TYPE_RECEIVE, TYPE_FLUSH, TYPE_SENDFILEANDFLUSH
	}


	/**
	 * Each subclass sets mType in its constructor, so getCommandType names the operation without
	 * an instanceof check.
	 */
	class Command{
		protected CommandType mType;
		public CommandType getCommandType(){
			return mType;
		}
	}
	class SendCommand extends Command{
		byte[] data;
		int timeout;
		int tag;
		public SendCommand(){
			mType = CommandType.TYPE_SEND;
		}
	}
	class ReceiveCommand extends Command{
		int timeout;
		int tag;
		byte[] output;
		int length;
		public ReceiveCommand(){
			mType = CommandType.TYPE_RECEIVE;
		}
	}
	class ConnectCommand extends Command{
		int timeout;
		String remoteHost;
		int remotePort;
		boolean ssl;
		public ConnectCommand(){
			mType = CommandType.TYPE_CONNECT;
		}
	}
	class FlushCommand extends Command{
		public FlushCommand(){
			mType = CommandType.TYPE_FLUSH;
		}
	}
	/**
	 * Holds its tag as a long, unlike the int tags of the other commands.
	 */
	class SendFileAndFlushCommand extends Command{
		long tag;
		String filePath;
		int timeout;
		public SendFileAndFlushCommand(){
			mType = CommandType.TYPE_SENDFILEANDFLUSH;
		}
	}

	public class DummyTrustManager implements X509TrustManager {

		public DummyTrustManager(){}

		@Override
		public void checkClientTrusted(X509Certificate[] cert, String authType)
				throws CertificateException {	}

		@Override
		public void checkServerTrusted(X509Certificate[] cert, String authType)
				throws CertificateException {		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
	public boolean isSsl = false;
	public boolean isCancelled = false;

	/**
	 * Builds a new socket on each call and assigns it to mSocket, replacing any earlier one. The
	 * same millisecond timeout bounds the connect and later blocking reads. The result is true
	 * only when socket creation, connect and getOutputStream all succeed. If the TLS setup fails,
	 * getSocket returns null, mSocket becomes null and the result is false.
	 */
	private boolean connect(ConnectCommand cmd){
		int sCode = KMPF_ASYNCSOCKET_CONNECT_FAIL;
		InetSocketAddress addr;
		try {
			addr = new InetSocketAddress(cmd.remoteHost, cmd.remotePort);
			mSocket = getSocket(cmd.ssl);
			if (mSocket != null) {
				try {
					mSocket.setSoTimeout(cmd.timeout);
					mSocket.connect(addr, cmd.timeout);
					mSocket.getOutputStream();
					sCode = KMPF_ASYNCSOCKET_CONNECT_SUCCESS;
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
			        Logger.logErrorMessage("SocketTimeoutException at connect()");
				} catch (IOException e) {
					e.printStackTrace();
			        Logger.logErrorMessage("IOException at connect()");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sCode == KMPF_ASYNCSOCKET_CONNECT_SUCCESS ? true: false;
	}


	/**
	 * Returns an unconnected socket; connect opens it afterwards.
	 */
	private Socket getSocket(boolean ssl) throws IOException {
		if (!ssl) {
			return new Socket();
		} else {
			return getSSLSocket();
		}
	}

	/**
	 * Initialises a TLS context with DummyTrustManager as its single trust manager and no key
	 * managers. It returns null if the context cannot be created or initialised, and connect
	 * treats that as a failure.
	 */
	private Socket getSSLSocket() throws IOException {
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance(SSL_PROTOCOL);

			TrustManager trustManager[] = new TrustManager[1];
			trustManager[0] = new DummyTrustManager();

			sc.init(null, trustManager, null);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
	        Logger.logErrorMessage("NoSuchAlgorithmException at connect()");
			return null;
		} catch (KeyManagementException e) {
			e.printStackTrace();
	        Logger.logErrorMessage("KeyManagementException at connect()");
			return null;
		}

	    SSLSocketFactory socketFactory = sc.getSocketFactory();
		return  socketFactory.createSocket();
	}

	/**
	 * Shared by every method and replaced by each connectToHost; it stays null until the first
	 * connect.
	 */
	public Socket mSocket = null;

	/**
	 * Timeout is in seconds, so 5 becomes 5000 ms and is applied to both the connect and the
	 * socket read timeout.
	 */
	public boolean connectToHost(String remoteHost, int remotePort, int timeout, boolean ssl){
		ConnectCommand cmd = new ConnectCommand();
		cmd.remoteHost = remoteHost;
		cmd.remotePort = remotePort;
		cmd.timeout = timeout * 1000;
		cmd.ssl = ssl;
		return connect(cmd);
	}

	/**
	 * Fills output from index 0 until exactly cmd.length bytes have arrived, issuing reads of at
	 * most 64 KiB. For length 150000 with full reads, the requests are 65536, 65536 and then
	 * 18928. Short reads just leave more to request. The timeout applies to each read, not to the
	 * whole call. Length 0 succeeds at once, because the zero-length read returns 0. output must
	 * hold at least length bytes.
	 */
	private boolean receive(ReceiveCommand cmd, byte[] output){
		int sCode = KMPF_ASYNCSOCKET_READ_FAIL;
		int numRead = 0;
		if (mSocket != null
				&& mSocket.isConnected()) {
			try {
				InputStream is;
				mSocket.setSoTimeout(cmd.timeout);
				is = mSocket.getInputStream();
				int sumRead = 0;
				int needLengthLeft = cmd.length;
				int toRcvLen = 0;
				if (is != null && output != null) {
					// In practice the loop ends through one of the breaks: a timeout, an I/O
					// error, end of stream, or the full length received.
					while(mSocket.isConnected()){
						if(needLengthLeft > MAX_READ_SIZE){
							toRcvLen = MAX_READ_SIZE;
						}else{
							toRcvLen = needLengthLeft;
						}
						try {
							numRead = is.read(output, sumRead,
									toRcvLen);
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
					        Logger.logErrorMessage("SocketTimeoutException at receive()");
							break;
						} catch (IOException e) {
							e.printStackTrace();
					        Logger.logErrorMessage("IOException 2 at receive()");
							break;
						}
						// the peer closed the stream before the requested length arrived
						if (numRead < 0) {
					        Logger.logErrorMessage("end of stream at receive()");
							break;
						}
						// sumRead is also the write offset into output for the next read.
						needLengthLeft -= numRead;
						sumRead += numRead;
						if (needLengthLeft <= 0) {
							sCode = KMPF_ASYNCSOCKET_READ_SUCCESS;
							break;
						}
					}
				} else {
			        Logger.logErrorMessage("inputStream or outputat is null at receive()");
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
		        Logger.logErrorMessage("IOException 1 at receive()");
			}

		} else {
	        Logger.logErrorMessage("error not connected at receive()");
		}
		return sCode == KMPF_ASYNCSOCKET_READ_SUCCESS ? true: false;
	}

	/**
	 * The tag is stored in the command; the timeout is converted from seconds to milliseconds.
	 */
	public boolean readDataToLength(int length, int timeout, int tag, byte[] output){
		ReceiveCommand cmd = new ReceiveCommand();
		cmd.length = length;
		cmd.tag = tag;
		cmd.timeout = timeout * 1000;
		return receive(cmd, output);
	}

	/**
	 * Writes the whole array in one call. Errors are only logged, so the result is not passed back
	 * to the caller.
	 */
	private void send(SendCommand cmd){
		if (mSocket != null
				&& mSocket.isConnected()) {
			OutputStream os;
			try {
				os = mSocket.getOutputStream();
				os.write(cmd.data, 0, cmd.data.length);
			} catch (IOException e) {
				e.printStackTrace();
		        Logger.logErrorMessage("IOException at send()");
			}
		} else {
	        Logger.logErrorMessage("error not connected at send()");
		}
	}

	public void writeData(byte[] data, int timeout, int tag){
		SendCommand cmd = new SendCommand();
		cmd.data = data;
		cmd.tag = tag;
		cmd.timeout = timeout * 1000;
		send(cmd);
	}

	/**
	 * Streams the file to the socket in 1 MiB chunks until end of file, then returns true. An
	 * empty file writes nothing and still returns true. A missing or unreadable file raises an
	 * IOException and gives false. try-with-resources closes the file streams on every path.
	 */
	private boolean sendFileAndFlush(SendFileAndFlushCommand cmd){
		if (mSocket != null
				&& mSocket.isConnected()) {
			try (FileInputStream finp = new FileInputStream(cmd.filePath);
					BufferedInputStream bdata = new BufferedInputStream(finp)) {
				OutputStream os = mSocket.getOutputStream();
				int sLength = READ_BUFF_SIZE;
				byte[] sptr = new byte[sLength];
				while (true) {
					int nread = bdata.read(sptr, 0, sLength);
					if (nread == -1) {
						return true;
					} else {
						os.write(sptr, 0, nread);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				Logger.logErrorMessage("IOException at sendFileAndFlush()");
				return false;
			}
		} else {
			Logger.logErrorMessage("error not connected at sendFileAndFlush()");
			return false;
		}
	}

	public boolean writeFileAndFlush(String filePath, int timeout, long tag){
		SendFileAndFlushCommand cmd = new SendFileAndFlushCommand();
		cmd.filePath = filePath;
		cmd.timeout = timeout * 1000;
		cmd.tag = tag;
		return sendFileAndFlush(cmd);
	}

	/**
	 * Returns false and logs when no socket was ever created. Otherwise it returns
	 * Socket.isConnected, which stays true once a connection has been made.
	 */
	public boolean isConnected() {
		boolean connected = false;
		if (mSocket != null) {
			connected = mSocket.isConnected();
		} else {
	        Logger.logErrorMessage("mSocket is null at isConnected()");
		}

		return connected;
	}

	/**
	 * Pushes any bytes buffered in the socket's output stream to the network. It returns true only
	 * when the flush completes without an exception.
	 */
	private boolean flush(FlushCommand cmd){
		if (mSocket != null
				&& mSocket.isConnected()) {
			OutputStream os;
			try {
				os = mSocket.getOutputStream();
				os.flush();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
		        Logger.logErrorMessage("IOException at flush()");
			}
		} else {
	        Logger.logErrorMessage("error not connected at flush()");
		}
		return false;
	}
	public boolean writeFlush()
	{
		FlushCommand cmd = new FlushCommand();
		return flush(cmd);
	}

	/**
	 * Closes mSocket and returns true. It returns false if the socket is null, never connected, or
	 * throws while closing. mSocket is not reset, so the next connectToHost simply replaces it.
	 */
	public boolean disconnect() {
		if (mSocket != null
				&& mSocket.isConnected()) {
			try {
				mSocket.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
		        Logger.logErrorMessage("IOException at disconnect()");
			}
		} else {
	        Logger.logErrorMessage("error not connected at disconnect()");
		}
		return false;
	}

	/**
	 * Sets the public isCancelled field.
	 */
	public void setCancelFlag(boolean flag) {
		isCancelled = flag;
	}

	public void TcpSocket() {}
}
