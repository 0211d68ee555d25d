package com.obnoria.erp.notify;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide broadcaster of NotifierMessage codes to registered listeners.
 */
public class SystemNotifier {

	
	public static interface Listener {
		
		void message(int what, Object... params);
	
	}
	
	private final static SystemNotifier instance = new SystemNotifier();
	private final List<Listener> listeners = new ArrayList<SystemNotifier.Listener>();
	
	public static SystemNotifier getInstance() {
		return instance;
	}
	
	private SystemNotifier() {}
	
	public synchronized void registerListener(Listener listener) {
		this.listeners.add(listener);
	}
	
	public synchronized void unregisterListener(Listener listener) {
		this.listeners.remove(listener);
	}
	
	public void sendMessage(int what, Object... params) {
		// Copies the listener list so a listener may register or unregister during delivery
		// without a ConcurrentModificationException. The copy is made under the lock.
		List<Listener> recipients;
		synchronized (this) {
			recipients = new ArrayList<SystemNotifier.Listener>(listeners);
		}
		for(Listener listener : recipients) {
			listener.message(what, params);
		}
	}

}
