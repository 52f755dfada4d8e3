/*
 * A bounded, synchronized double-ended queue over a LinkedList: each offer evicts an element from
 * the opposite end once the size reaches the capacity, so the newest entries are kept.
 */
package com.dormelia.android.downloader;

import java.util.LinkedList;

public class LinkedDeque<E>  implements Deque<E>{

	private LinkedList<E> linkedList  = new LinkedList<E>();
	private int capacity;
	
	public LinkedDeque(int capacity){
		this.capacity = capacity;
	}
	
	@Override
	public synchronized E offerFrist(E e) {
		if (e == null){
			return null;
		}
		// Full deque: offering at the front first drops the last element, e.g. capacity 2 holding
		// [a,b], offerFrist(c) leaves [c,a].
		if (linkedList.size() >= capacity){
			pollLast();
		}
		return linkedList.offerFirst(e) ? e : null;
	}

	@Override
	public synchronized E offerLast(E e) {
		if (e == null){
			return null;
		}
		if (linkedList.size() >= capacity){
			pollFrist();
		}
		return linkedList.add(e) ? e : null;
	}

	@Override
	public synchronized E pollFrist() {
		return linkedList.poll();
	}

	@Override
	public synchronized E pollLast() {
		int number = linkedList.size();
		if (number >= 1){
			E e = linkedList.get(number-1);
			// Both offers reject null, so a stored element is never null and this check passes for
			// any non-empty list.
			if (e != null){
				linkedList.remove(number-1);
				return e;
			}
		}
		return null;
	}

	@Override
	public synchronized E peekFrist() {
		return linkedList.peek();
	}

	@Override
	public synchronized E peekLast() {
		int number = linkedList.size();
		if (number >= 1){
			return linkedList.get(number-1);
		}
		return null;
	}

	@Override
	public synchronized boolean isEmpty() {
		return linkedList.isEmpty();
	}
}
