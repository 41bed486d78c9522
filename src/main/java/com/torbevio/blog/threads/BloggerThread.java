/*
 * Base thread that holds a Context and a Handler and gives subclasses helpers to report results to
 * the handler's thread, either as exception text or as plain message codes, plus a stop flag they
 * can poll.
 */
package com.torbevio.blog.threads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BloggerThread extends Thread 
{
	public static final int BASIC_MESSAGE_SUCCESS = 100;
	public static final int BASIC_MESSAGE_FAILURE = 200;

	/**
	 * Only set by stopThread(); nothing here interrupts the thread, so subclasses must check it
	 * themselves.
	 */
	protected boolean isStopped;
	
	protected Context context;
	private Handler handler;
	
	public BloggerThread(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
		this.isStopped = false;
	}
	
	protected void packAndSendException(Exception e)
	{
		// The message's what stays 0, so receivers tell an exception apart by the "exception" key
		// in its data.
		Message m = new Message();
		Bundle data = new Bundle();
		data.putString("exception", e.getLocalizedMessage());
		m.setData(data);
		handler.sendMessage(m);
	}
	
	protected void sendMessage(Message m)
	{
		handler.sendMessage(m);
	}
	
	protected void sendBasicMessage(int message)
	{
		handler.sendEmptyMessage(message);
	}

	protected void stopThread()
	{
		isStopped = true;
	}
}
