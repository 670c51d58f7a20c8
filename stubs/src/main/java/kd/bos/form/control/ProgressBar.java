// Stand-in for the platform's ProgressBar: once started, polls its listeners until stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

	private final List<ProgresssListener> listeners = new ArrayList<>();
	private volatile boolean running;
	private int progress;

	public ProgressBar(String key) {
		super(key);
	}

	public void addProgressListener(ProgresssListener listener) {
		listeners.add(listener);
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public int getProgress() {
		return progress;
	}

	/** Host: one poll of the client; the listeners set the progress. */
	public void poll() {
		if (running) {
			ProgressEvent event = new ProgressEvent(this);
			event.setProgress(progress);
			new ArrayList<>(listeners).forEach(listener -> listener.onProgress(event));
			progress = event.getProgress();
		}
	}
}
