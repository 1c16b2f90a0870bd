/*
 * Speaks a length-framed binary protocol over one TCP socket. The constructor connects and starts
 * a thread that loops in run, reading each frame, decoding it with parseProtocol and passing the
 * values to handleProtocol, which only logs them. Senders call sendProtocol with a String name
 * followed by Integer or String values. Each value is written with a type tag, buffered in memory
 * and emitted as size, payload and end marker. The input and output streams must be set before the
 * thread starts, because run reads input at once.
 */
package com.talvetro.play;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class Protocol implements Runnable{
	String url;
	int port;
	Socket socket;
	DataInputStream input;
	DataOutputStream output;
	Thread socketThread;
	void writeInt(DataOutputStream dos, int v) throws IOException{
		// Every int value is preceded by TYPE_INT so parseProtocol can tell it from a string.
		dos.writeInt(TYPE_INT);
		dos.writeInt(v);
	}
	static final int TYPE_INT = 1;
	void writeString(DataOutputStream dos, String s) throws IOException{
		// writeUTF adds its own two-byte length, so strings need no separate size field.
		dos.writeInt(TYPE_STRING);
		dos.writeUTF(s);
	}
	static final int TYPE_STRING = 2;
	void sendProtocol(Object... args){
		try {
			sendProtocolArray(args);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	void sendProtocolArray(Object[] args) throws IOException{
		if(args.length < 1) throw new Error("Empty args");
		if(!(args[0] instanceof String)) throw new Error("ProtocolName must be String");
		// The payload is built in memory first because the frame header needs its byte count
		// before any of it is written; for example, args ("move", 3) give 4+2+4 bytes for the
		// string and 4+4 for the int, so the header is 18.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for(Object arg : args){
			if(arg instanceof Integer)
				writeInt(dos, (int)arg);
			else if(arg instanceof String)
				writeString(dos, (String)arg);
			else
				throw new Error("Wrong parameter type");
		}
		closeAndSendProtocol(baos);
	}
	void closeAndSendProtocol(ByteArrayOutputStream baos) throws IOException{
		output.writeInt(baos.size());
		output.write(baos.toByteArray());
		// Every frame ends with this marker, and run rejects a frame whose trailer differs, which
		// exposes a wrong length.
		output.writeInt(0xABCD);
		output.flush();
	}
	public Protocol(String _url, int _port) throws UnknownHostException, IOException{
		url = _url;
		port = _port;
		socket = new Socket(url, port);
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		socketThread = new Thread(this);
		socketThread.start();
	}
	@Override
	public void run() {
		try{
		while(true){
			//read
			int length = input.readInt();
			// The length comes straight from the stream, and readFully blocks until that many
			// bytes have arrived.
			byte[] bytes = new byte[length];
			input.readFully(bytes);
			Vector params = parseProtocol(bytes);
			handleProtocol(params);

			// The marker is checked only after handleProtocol, so a frame is already handled
			// before a bad trailer ends the loop.
			int endFlag = input.readInt();
			if(endFlag != 0xABCD) throw new Error("Error end flag");
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Any exit from the loop, including end of stream, closes the socket, so no further
			// frames are read and later sends fail with an IOException that sendProtocol prints.
			try{ socket.close(); }catch(IOException e){}
		}
			
	}
	private void handleProtocol(Vector params){
		Log.d("Protocol", "receive:" + params);
	}
	private Vector parseProtocol(byte[] bytes) throws IOException{
		Vector params = new Vector();
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		// Decoding stops once the payload is used up; a truncated value makes readInt or readUTF
		// throw EOFException.
		while(bais.available() > 0){
			int type = dis.readInt();
			switch(type){
			case TYPE_INT:
				params.add(dis.readInt());
				break;
			case TYPE_STRING:
				params.add(dis.readUTF());
				break;
			default:
				throw new Error("Wrong protocol");
			}
			
		}
		return params;
	}
}
