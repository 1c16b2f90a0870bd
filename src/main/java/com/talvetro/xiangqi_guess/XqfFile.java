/*
 * Parses a game record. readFromByteArray slices a fixed-layout header into raw byte fields and
 * length-prefixed GB2312 strings. readSteps (binary) or readQQSteps (space-separated decimal text)
 * then fills the steps array. currentStep and nextStep walk that array through the shared
 * stepPoint. addStepLog and addComment attach data to steps that already exist, so a step reader
 * must run first.
 */
package com.talvetro.xiangqi_guess;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

class XqfFile {
	byte[] XQ;
	byte version;
	byte[] reserved1;
	byte[] startBoard;
	byte[] reserved2;
	byte result;
	byte[] reserved3;
	byte type;
	byte[] reserved4;
	String title;
	String matchName;
	String matchDate;
	String matchAddress;
	String redPlayer;
	String blackPlayer;
	String timeRule;
	String redTime;
	String blackTime;
	String teacherName;
	String writerName;
	Step[] steps;		
	/**
	 * Copies the half-open range [from, to) into a new array, so from 16 to 48 yields 32 bytes.
	 */
	byte[] readToByteArray(byte[] header, int from, int to)
	{
		byte[] target = new byte[to - from];
		System.arraycopy(header, from, target, 0, to - from);
		return target;
	}
	/**
	 * Keeps a list of candidate moves for one step. The first call seeds the list with the step
	 * itself, so that step counts toward the Board.getMaxHintCount(stage) cap. A candidate with
	 * the same four coordinates as one already listed is skipped, whatever its count. Any
	 * exception, including a bad stepSeq, is swallowed.
	 */
	public void addStepLog(int stepSeq,int count, int x0, int y0,int x1, int y1, int stage)
	{
		
		try
		{
			Step s = steps[stepSeq];
			if (s.stepLog == null) 
			{
				s.stepLog = new Vector<Step>();
				s.stepLog.add(s);
			}
			if (s.stepLog.size() < Board.getMaxHintCount(stage))
			{
				Step ss = new Step();
				ss.x0 = x0;
				ss.y0 = y0;
				ss.x1 = x1;
				ss.y1 = y1;
				ss.count = count;
				boolean add = true;
				for (Step s0 : s.stepLog)
				{
					if (s0.x0 == ss.x0 && s0.y0 == ss.y0 && s0.x1 == ss.x1 && s0.y1 == ss.y1)
					{
						add = false;
						break;
					}
				}
				if (add)s.stepLog.add(ss);
			}
		}catch (Exception e)
		{
			
		}
	}
	/**
	 * Index into steps, shared by currentStep and nextStep.
	 */
	int stepPoint = 0;
	public void readQQSteps(DataInputStream dis)
	{
		byte[] data = readBytesFromStringFormat(dis);
		// The value at index 1 is the move count, and each move takes ten values starting at index
		// 5. Move 1 reads indices 15 to 18. Unlike readSteps, these coordinates are stored without
		// mirroring.
		int stepCount = data[1];
		steps = new Step[stepCount];
		for (int i = 0; i < stepCount; i++)
		{
			Step step = new Step();
			step.x0 = data[i * 10 + 5];
			step.y0 = data[i * 10 + 6];
			step.x1 = data[i * 10 + 7];
			step.y1 = data[i * 10 + 8];
			step.comment = "";
			steps[i] = step;
		}
	}
	private byte[] readBytesFromStringFormat(DataInputStream dis)
	{
		try
		{
			// Treats available() as the rest of the stream and reads all of it. Each
			// space-separated token must parse as a signed byte, or NumberFormatException
			// propagates.
			byte[]  data = new byte[dis.available()];
			dis.readFully(data);
			String s = new String(data);
			String[] ss = s.split(" ");
			byte[] bs = new byte[ss.length];
			for (int i = 0; i < ss.length; i++)
			{
				bs[i] = Byte.parseByte(ss[i]);
			}
			return bs;
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}
	public void addComment(int index, String comment)
	{
		if (steps[index].comment == null) 
		{
			steps[index].comment = "";
		}
		steps[index].comment += comment;
	}

	String readLongString(DataInputStream dis)
	{
		String result = "";
		try
		{
			// Reads a 4-byte big-endian length, then up to that many bytes, decoding them as
			// GB2312. A negative length reads nothing. An early end of stream keeps what was read.
			// Any exception returns "".
			int len = dis.readInt();
			Log.d("readString", ""+len);
			if (len < 0) len = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int remaining = len;
			while (remaining > 0)
			{
				int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
				if (n < 0) break;
				out.write(buffer, 0, n);
				remaining -= n;
			}
			result = new String(out.toByteArray(), "gb2312");			
		}catch(Exception e)
		{
			
		}
		return result;
	}
	
	String readToString(byte[] header, int from)
	{
		// The byte at from holds the length, and the text follows. If from is 80 and the length is
		// 5, bytes 81 to 85 are read.
		int len = header[from];
		byte[] data = readToByteArray(header, from + 1, from + 1 + len);
		String result = "";
		try {
			result = new String(data, "gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}  
		Log.d("readToString", result);
		return result;
	}
	public void readFromByteArray(byte[] header)
	{
		// Every field sits at a fixed offset, so the header must reach past offset 480 plus that
		// string's length.
		XQ = readToByteArray(header, 0, 2);
		version = header[2];
		reserved1 = readToByteArray(header, 3, 16);
		startBoard = readToByteArray(header, 16, 48);
		reserved2 = readToByteArray(header, 48, 51);
		
		result = header[51];
		reserved3 = readToByteArray(header, 52, 64);
		type = header[64];
		reserved4 = readToByteArray(header, 65, 80);
		title = readToString(header, 80);
		matchName = readToString(header, 208);
		matchDate = readToString(header, 272);
		matchAddress = readToString(header, 288);
		redPlayer = readToString(header, 304);
		blackPlayer = readToString(header, 320);

		timeRule = readToString(header, 336);
		redTime = readToString(header, 400);
		blackTime = readToString(header, 416);
		
		teacherName = readToString(header, 464);
		writerName = readToString(header, 480);
		
	}
	public void readSteps(DataInputStream dis)
	{
		Vector<Step> v = new Vector<Step>();
		try
		{
			while(true)
			{
				Step step = new Step();
				byte a = dis.readByte();
				// The source byte is offset by 24, with column = quotient and row = remainder by
				// 10, and both are then mirrored. For example, 58 gives 3,4 and then x0 5, y0 5.
				// The target byte uses offset 32. Two further bytes are skipped before the
				// comment.
				step.x0 = revertX((a - 24) / 10);
				step.y0 = revertY((a - 24) % 10);
				byte b = dis.readByte();
				step.x1 = revertX((b - 32) / 10);
				step.y1 = revertY((b - 32) % 10);
				dis.readByte();
				dis.readByte();
				step.comment = readLongString(dis);
				Log.d("step","x0,y0:" + step.x0 + "," + step.y0);
				Log.d("step","x1,y1:" + step.x1+ "," + step.y1);
				Log.d("step","comment:" + step.comment);
				v.add(step);
			}
		}catch(IOException e)
		{
			// end of stream marks the end of the step list
			steps = getStepArrayFromVector(v);
		}
	}
	private int revertY(int i)
	{
		return 9-i;
	}
	private int revertX(int i)
	{
		return 8-i;
	}
	private Step[] getStepArrayFromVector(Vector<Step> v)
	{
		Step[] result = new Step[v.size()];
		for(int i = 0; i < v.size(); i++)
		{
			result[i] = v.get(i);
		}
		return result;
	}  
	Step nextStep()
	{		
		// Returns the current step, then advances the pointer, clamping it at the last index so
		// that calls at the end keep returning the last step.
		Step result = currentStep();
		stepPoint++;
		 
		if (stepPoint >= steps.length) stepPoint = steps.length - 1;
		return result;
	}
	Step currentStep()
	{
		return steps[stepPoint];
	}
	
	
}
