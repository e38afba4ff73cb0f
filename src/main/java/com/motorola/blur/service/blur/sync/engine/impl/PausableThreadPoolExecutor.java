/*
 * Single-thread executor fed from a caller-supplied queue, whose worker can be paused between
 * tasks. suspend clears a run flag under the lock; resume sets it and signals the condition;
 * beforeExecute waits on that condition until the flag is set, so a dequeued task holds its thread
 * instead of starting. Tasks already running are not interrupted.
 */
package com.motorola.blur.service.blur.sync.engine.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ThreadPoolExecutor that can be suspended and resumed.
 * 
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

	private static final int CORE_POOL_SIZE = 1;
	private static final int MAXIMUM_POOL_SIZE = 1;
	private static final long KEEP_ALIVE_TIME = 0;
	
	private volatile boolean m_isRunning = true;
	private ReentrantLock m_lock = new ReentrantLock();
	private Condition m_run = null;

	/**
	 * Constructor
	 */
	public PausableThreadPoolExecutor(BlockingQueue<Runnable> queue) {
		// Core and maximum of 1 give a single worker, so tasks run one at a time in the order the
		// queue hands them out.
		super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, queue);

		m_run = m_lock.newCondition();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.ThreadPoolExecutor#beforeExecute(java.lang.Thread, java.lang.Runnable)
	 */
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		
		m_lock.lock();
		try {
			while (!m_isRunning) {
				try {
					m_run.await();
				} catch (InterruptedException e) {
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
			// signalAll wakes every waiting worker, and each one rechecks the flag in its loop
			// before running its task.
			m_run.signalAll();
		} finally {
			m_lock.unlock();
		}
	}

}
