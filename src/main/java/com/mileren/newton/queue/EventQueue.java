/*
 * Keeps pending events in a CrudAdapter store, adding them as JSON strings, reading them back in
 * blocks and removing them by key or row id. The queue age runs from the last moment the store was
 * seen empty. When the QueueAgeObserver timer fires, onTimeoutEvent forces the age past the
 * validity time and passes the event on to the callback set through setCallback.
 */
package com.mileren.newton.queue;

import android.content.Context;

import com.mileren.newton.Log;
import com.mileren.newton.exceptions.genericException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class EventQueue implements QueueAgeObserver.IQueAgeObserver
{
	private static String TAG = EventQueue.class.getCanonicalName();

	/**
	 * Static timestamp in milliseconds, shared by every instance. At its start value 0 the age
	 * equals the current epoch time.
	 */
	private static long 	queue_age 						= 0;

	private QueueAgeObserver.IQueAgeObserver callback  	= null;
	private QueueAgeObserver queAgeObserver 		  		= null;
	private long queue_validity_time 						= 0;
	private CrudAdapter crud;

	EventQueue(Context context)
	{
		Log.v(TAG, "INIT");
		if(context == null)
			throw new genericException("Invalid context!");

		crud = new CrudAdapter(context);
		crud.DumpToLog();
		queAgeObserver = new QueueAgeObserver(this);

		// Checking for emptiness also resets the age when the store is empty. The validity time is
		// still 0 at this point, so the observer is started with a zero timeout.
		if(isQueueEmpty() == false)
		{
			Log.v(TAG, "constructor check: queue contains some events to be processed.");
			setObserver();
		}
	}


	@Override
	public void onTimeoutEvent()
	{
		Log.v(TAG, "onTimeoutEvent()");
		if(isQueueDataExpired() == false)
			setDataExpired();

		if(callback != null)
			callback.onTimeoutEvent();
	}


	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		Log.v(TAG, "finalize()");
	}

	void setCallback(QueueAgeObserver.IQueAgeObserver callback)
	{
		this.callback = callback;
	}

	void setQueueValidityTime(long timespanMillisec)
	{
		queue_validity_time = timespanMillisec;
	}

	private long getQueueValidityTime()
	{
		return queue_validity_time;
	}


	private void setDataExpired()
	{
		// Stores a tiny timestamp so the age becomes huge. Example: with a validity of 60000 ms,
		// queue_age is 60100 and getQueueAge returns the current time minus 60100, which is far
		// above 60000.
		queue_age = getQueueValidityTime() + 100;
	}

	void resetQueueAge()
	{
		Log.v(TAG, "resetQueueAge()");
		queue_age = System.currentTimeMillis();
	}


	long getQueueAge()
	{
		return System.currentTimeMillis() - queue_age;
	}


	boolean isQueueDataExpired()
	{
		boolean ret = getQueueAge() > getQueueValidityTime();
		String logstr = String.format(Locale.getDefault(), "isQueueDataExpired(): ret=%s", ret + "");
		Log.v(TAG, logstr);
		return ret;
	}


	int getQueueSize()
	{
		int size = crud.getSize();
		// An empty store restarts the age count from now, so events added later age from this
		// moment.
		if(size < 1)
			resetQueueAge();
		return size;
	}



	boolean isQueueEmpty()
	{
		return getQueueSize() < 1;
	}




	void setObserver()
	{
		// Uses whatever validity time setQueueValidityTime last set, or 0 if it was never called.
		setObserver(getQueueValidityTime());
	}


	void setObserver(long timeout)
	{
		if(queAgeObserver != null)
			queAgeObserver.setObserver(timeout);
		else
			Log.e(TAG, "Cannot setObserver(). Object is null!");
	}


	void stopObserver()
	{
		Log.v(TAG, "stopObserver()");
		if(queAgeObserver != null)
			queAgeObserver.stopObserver();
	}


	boolean hasObserverActive()
	{
		boolean ret = queAgeObserver.isRunning();
		Log.v(TAG, "hasObserverActive(): ret=" + ret);
		return ret;
	}




	boolean add(String key, String data)
	{
		boolean ret = true;
		try
		{
			// Only strings that parse as a JSON object are stored; anything else is logged and
			// makes add return false.
			new JSONObject(data); // sanity check
			crud.addEvent(key, data);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
			ret = false;
		}
		return ret;
	}



	void removeAll()
	{
		crud.remove_all();
	}



	void remove(String key)
	{
		crud.deleteByKey(key);
	}


	private void removeById(String id)
	{
		crud.deleteById(id);
	}


	void incrementRetryCounter(String key)
	{
		crud.incrementRetryCounter(key);
	}


	synchronized List<JSONObject> get_block(int elements)
	{
		// Synchronized so concurrent readers don't fetch and purge the same rows at the same time.
		List<String> block = crud.getBlock(elements);
		return checkBlockIntegrity(block);
	}


	// Each row is "<db row id>,<json>"; rows with invalid JSON are deleted from the store
	private List<JSONObject> checkBlockIntegrity(List<String> block)
	{
		List<JSONObject> ret = new ArrayList<>(block.size());
		String db_row_id;
		for(String data : block)
		{
			int pos = data.indexOf(",");
			db_row_id = data.substring(0, pos);
			String jsonString = data.substring(pos + 1);
			try
			{
				if(Long.parseLong(db_row_id) < 1L)
					Log.e(TAG, "checkBlockIntegrity: id parse failed!");
				JSONObject json = new JSONObject(jsonString);
				ret.add(json);
			}
			catch (JSONException e)
			{
				// Deleting the row keeps a malformed event from coming back in later blocks.
				removeById(db_row_id);
			}
		}
		// Example: 5 rows read with 2 of them holding invalid JSON returns 3 objects and logs
		// "purged 2".
		int difference = block.size() - ret.size();
		if(difference > 0)
		{
			String logstr = String.format(Locale.getDefault(), "checkBlockIntegrity purged %d elements from the block", difference);
			Log.w(TAG, logstr);
		}
		return ret;
	}
}
