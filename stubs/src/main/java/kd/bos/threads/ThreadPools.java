// Stand-in for the platform's ThreadPools: thread pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {

	public static ThreadPool newFixedThreadPool(String name, int size) {
		return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
			Thread thread = new Thread(task, name);
			thread.setDaemon(true);
			return thread;
		}));
	}

	public static void executeOnce(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}
}
