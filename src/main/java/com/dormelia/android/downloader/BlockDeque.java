/*
 * Bounded deque over LinkedBlockingDeque that never blocks. When the deque is full, an offer at
 * one end evicts from the opposite end and returns the evicted element; otherwise it returns null.
 */
package com.dormelia.android.downloader;

import java.util.concurrent.LinkedBlockingDeque;

public class BlockDeque<E> implements Deque<E> {
	private LinkedBlockingDeque<E> linkedBlockingDeque;

	public BlockDeque(int size) {
		linkedBlockingDeque = new LinkedBlockingDeque<E>(size);
	}

	@Override
	public E offerFrist(E e) {
		E result = null;
		// Example: capacity 2 holding [a, b]; offerFrist(c) polls b, retries into [c, a] and
		// returns b.
		if (!linkedBlockingDeque.offerFirst(e)) {
			result = linkedBlockingDeque.pollLast();
			offerFrist(e);
		}
		return result;
	}

	@Override
	public E offerLast(E e) {
		E result = null;
		if (!linkedBlockingDeque.offerLast(e)) {
			result = linkedBlockingDeque.pollFirst();
			offerLast(e);
		}
		return result;
	}

	@Override
	public E pollFrist() {
		return linkedBlockingDeque.pollFirst();
	}

	@Override
	public E pollLast() {
		return linkedBlockingDeque.pollLast();
	}

	@Override
	public E peekFrist() {
		return linkedBlockingDeque.peekFirst();
	}

	@Override
	public E peekLast() {
		return linkedBlockingDeque.peekLast();
	}

	@Override
	public boolean isEmpty() {
		return linkedBlockingDeque.isEmpty();
	}

}
