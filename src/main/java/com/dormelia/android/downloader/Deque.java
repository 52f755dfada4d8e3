/*
 * Small deque contract; BlockDeque's offer methods return the element evicted to make room, or
 * null.
 */
package com.dormelia.android.downloader;

public interface Deque<E> {
	public E offerFrist(E e);

	public E offerLast(E e);

	public E pollFrist();

	public E pollLast();

	public E peekFrist();

	public E peekLast();

	public boolean isEmpty();
}
