/*
 * Each notify calls the listeners in registration order, synchronously, with an id and optional
 * data; a listener is registered at most once.
 */
package com.priderex.priderex.toolkit;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes numbered messages to every registered listener, on the thread that sends them.
 */
public class Notify {
	public interface Listener {
		void notify(int id, Object data);
	}

	private static Notify instance = null;
	/**
	 * Copy-on-write: a listener may add or remove listeners mid-notify, and the running loop keeps
	 * its snapshot.
	 */
	private CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static synchronized Notify Singleton() {
		if (instance == null)
			instance = new Notify();
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void notify(int id) {
		notify(id, null);
	}

	public void notify(int id, Object data) {
		for (Listener l : listeners)
			l.notify(id, data);
	}
}
