/*
 * Runs scheduled tasks on one background-priority thread that can be held back: suspend clears a
 * run flag, resume sets it and wakes waiters, and beforeExecute blocks the worker on a condition
 * until the flag is set. A task already running is not stopped; only the next task to start waits.
 */
package com.motorola.blur.service.blur.sync.engine.impl;

import android.os.Process;

import com.motorola.blur.util.concurrent.BlurThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ScheduledThreadPoolExecutor that can be suspended and resumed.
 */
class PausableScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	private static final int CORE_POOL_SIZE = 1;

	private volatile boolean m_isRunning = true;
	private ReentrantLock m_lock = new ReentrantLock();
	private Condition m_run = null;

	/**
	 * Constructor
	 */
	public PausableScheduledThreadPoolExecutor() {
		super(CORE_POOL_SIZE, new BlurThreadFactory(
				PausableScheduledThreadPoolExecutor.class.getSimpleName(),
				Process.THREAD_PRIORITY_BACKGROUND));

		m_run = m_lock.newCondition();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.ScheduledThreadPoolExecutor#beforeExecute(java.lang.Thread, java.lang.Runnable)
	 */
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		
		m_lock.lock();
		try {
			// A loop rather than an if, so a spurious wakeup, or a suspend right after a resume,
			// sends the worker back to waiting.
			while (!m_isRunning) {
				try {
					m_run.await();
				} catch (InterruptedException e) {
					// On interrupt the thread's interrupt status is restored and the wait ends, so
					// the task then runs even though still suspended.
					t.interrupt();
					break;
				}
			}
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Prevent tasks from running.
	 */
	public void suspend() {
		m_lock.lock();
		try {
			m_isRunning = false;
		} finally {
			m_lock.unlock();
		}
	}

	/**
	 * Resume any tasks currently enqueued to run.
	 */
	public void resume() {
		m_lock.lock();
		try {
			m_isRunning = true;
			m_run.signalAll();
		} finally {
			m_lock.unlock();
		}
	}

}
