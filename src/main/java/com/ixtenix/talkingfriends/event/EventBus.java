package com.ixtenix.talkingfriends.event;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Set;

/**
 * 
 * Posts and fires events. All events are dispatched to listeners on same thread and handler on which
 * this was instantiated.
 */
public class EventBus {

	/**
	 * Not synchronized, so getInstance must be called from a single thread.
	 */
	private static EventBus instance;
	
	private static final String TAG = EventBus.class.getName();

	/** Handler used to dispatch posted calls. */
	private final Handler handler;

	private final EventListenerList listeners;

	/**
	 * Lazily creates the singleton instance.
	 * */
	public static EventBus getInstance() {
		if(instance == null) {
			// new Handler() binds to the calling thread's Looper, so the first caller fixes the
			// dispatch thread for all events.
			instance = new EventBus();
		}
		
		return instance;
	}

	
	/**
	 * Remove all listeners, then set instance to null so that GC can collect the object.
	 * Allows later getInstance() to create a new Singleton.
	 */
	public void destroyInstance() {
		checkThread();
		removeAllListeners();
		// Clears only the static reference; anyone still holding this object can keep using it.
		instance = null;
	}
	
	
	/**
	 * Default constructor.
	 */
	public EventBus() {
		this(new Handler());
	}

	
	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            Handler
	 */
	public EventBus(Handler handler) {
		this.handler = handler;
		this.listeners = new EventListenerList();
	}

	
	/**
	 * Fire event (without data) immediately and in calling thread.
	 * 
	 * @param eventId
	 *            Event ID
	 */
	public void fireEvent(int eventId) {
		fireEvent(eventId, null);
	}

	/**
	 * Fire event immediately.
	 * 
	 * @param eventId
	 *            Event ID
	 * @param data
	 *            Data
	 */
	@SuppressWarnings("unchecked")
	public void fireEvent(int eventId, Object data) {
		// Throws IllegalStateException off the handler thread; other threads must use postEvent.
		checkThread();

		final Set<EventListener> list = listeners.listenersByEvent.get(eventId);
		if(list == null || list.isEmpty()) {
			new StringBuilder("No listeners to fire eventId=").append(eventId).append(" on");
			return;
		}

		new StringBuilder("Firing eventId=").append(eventId).append(" on ").append(list.size()).append(" listeners");
		// A copy lets a listener add or remove listeners during dispatch without
		// ConcurrentModificationException; such changes apply from the next fire.
		ArrayList<EventListener> li = new ArrayList<EventListener>(list);
		for(EventListener l : li) {
			// An exception from a listener skips the remaining listeners and reaches the caller.
			l.onEvent(eventId, data);
		}
	}

	
	/**
	 * Post eventId event (without data).
	 * 
	 * @param eventId
	 *            Event ID
	 */
	public void postEvent(final int eventId) {
		postEvent(eventId, null);
	}

	
	/**
	 * Post event.
	 * 
	 * @param eventId
	 *            Event ID
	 * @param data
	 *            Data
	 */
	public void postEvent(final int eventId, final Object data) {
		// Runs later on the handler's thread, so this may be called from any thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				fireEvent(eventId, data);
			}
		});
	}

	
	/**
	 * Add listener for event.
	 * 
	 * @param eventId
	 *            Event ID
	 * @param l
	 *            EventListener
	 */
	public void addListener(int eventId, EventListener l) {
		checkThread();
		listeners.add(eventId, l);
	}

	
	/**
	 * Post addListener.
	 * 
	 * @param eventId
	 *            Event ID
	 * @param l
	 *            EventListener
	 */
	public void postAddListener(final int eventId, final EventListener l) {
		// Queued behind earlier posts, so it takes effect after events already posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				addListener(eventId, l);
			}
		});
	}

	/**
	 * Remove listener for event.
	 * 
	 * @param eventId
	 *            Event ID
	 * @param l
	 *            EventListener
	 */
	public void removeListener(int eventId, EventListener l) {
		checkThread();
		listeners.remove(eventId, l);
	}

	
	/**
	 * Post removeListener.
	 * 
	 * @param eventId
	 *            Event ID
	 * @param l
	 *            EventListener
	 */
	public void postRemoveListener(final int eventId, final EventListener l) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeListener(eventId, l);
			}
		});
	}

	
	private void checkThread() {
		// Compares with the Looper's thread; with the Handler constructor this may differ from the
		// thread that built the bus.
		if(Thread.currentThread() != handler.getLooper().getThread()) {
			throw new IllegalStateException("Not called from same thread that created "
					+ getClass().getSimpleName());
		}
	}

	
	/**
	 * Remove all listeners
	 */
	public void removeAllListeners() {
		checkThread();
		
		listeners.clear();
	}
	

}
