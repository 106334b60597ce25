/*
 * Shared registry reached through defaultCenter. addObserver looks up a public method taking one
 * NSNotification by the selector's name and stores it. postNotification calls every matching
 * method in registration order, and removeObserver drops all entries for an object.
 */
package net.calromex.ipcamera.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

// 通知中心：观察者按通知名和发送者登记，通知在发送线程上同步分发
public class NSNotificationCenter {
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<Observer>();

	private static class Observer {
		Object observer;
		Method method;
		String name;
		Object sender;
	}

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	/**
	 * A repeat of the same object, method name, notification name and sender is ignored. If no
	 * such public method exists, addObserver throws IllegalArgumentException.
	 */
	public synchronized void addObserver(Object observer, NSSelector selector, String name, Object sender) {
		for (Observer o : observers) {
			if (o.observer == observer && o.method.getName().equals(selector.name()) && o.name.equals(name)
					&& o.sender == sender) {
				return;
			}
		}
		Observer o = new Observer();
		o.observer = observer;
		o.name = name;
		o.sender = sender;
		try {
			o.method = observer.getClass().getMethod(selector.name(), NSNotification.class);
			o.method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
		observers.add(o);
	}

	public void postNotification(String name, Object sender, NSDictionary userInfo) {
		NSNotification notification = new NSNotification(userInfo);
		// Loops over a copy-on-write snapshot, so changes made during dispatch do not affect this
		// loop. A null registered sender matches any sender, and an exception from one observer is
		// printed while the rest still run.
		for (Observer o : observers) {
			if (o.name.equals(name) && (o.sender == null || o.sender == sender)) {
				try {
					o.method.invoke(o.observer, notification);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized void removeObserver(Object observer) {
		for (Observer o : observers) {
			if (o.observer == observer) {
				// Removing inside the loop is allowed because the iterator walks a snapshot.
				observers.remove(o);
			}
		}
	}
}
