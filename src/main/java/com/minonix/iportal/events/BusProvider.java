/*
 * Holds one static bus created when the class loads and hands that same instance to every caller,
 * so all registrations and posts share one subscriber registry.
 */
package com.minonix.iportal.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 应用唯一的事件总线. 从后台线程发出的事件在主线程交给订阅者.
 */
public class BusProvider {

	private static final Bus BUS = new MainThreadBus();

	public static Bus getInstance() {
		return BUS;
	}

	private static class MainThreadBus extends Bus {

		MainThreadBus() {
			// ANY turns off Otto's own thread check, so register and unregister may also run off
			// the main thread; only post is rerouted.
			super(ThreadEnforcer.ANY);
		}

		@Override
		public void post(final Object event) {
			// On the main thread, subscribers run before post returns. From another thread, the
			// event is queued and post returns at once.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.post(event);
			} else {
				// A new Handler bound to the main looper is made for each post. Events posted from
				// one thread this way arrive in the order they were sent.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MainThreadBus.super.post(event);
					}
				});
			}
		}
	}
}
