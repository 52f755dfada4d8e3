package com.dormelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dormelia.android.database.MessageWorker;
import com.dormelia.android.downloader.LinkedDeque;
import com.dormelia.android.downloader.URLConnectionDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Rules of the core classes that the screens do not reach.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/** The where text of onSelectPage carries an ORDER BY; unread rows first, then newest. */
	@Test
	public void messageWorkerDedupesOnTidAndOrdersUnreadFirst() {
		MessageWorker worker = new MessageWorker(RuntimeEnvironment.getApplication());
		worker.onInsert("u1", "t1", "##background_big_01", "first");
		worker.onInsert("u1", "t2", "##background_big_02", "second");
		worker.onModifyStatus("u1", "t2");
		// A second insert with tid t1 adds no row and keeps "first" as the content. The count of 3
		// and the last assert rely on that.
		worker.onInsert("u1", "t1", "##background_big_03", "again");
		worker.onModifyStatus("u1", "t1");
		// Only t3 is left unread, so it comes first. t2 then sorts before t1, so the repeated t1
		// insert did not make t1 newer.
		worker.onInsert("u1", "t3", "##background_big_04", "it's third");
		Cursor cursor = worker.onSelectPage("u1");
		try {
			assertEquals(3, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("t3", cursor.getString(cursor.getColumnIndex(MessageWorker.M_TID)));
			cursor.moveToNext();
			assertEquals("t2", cursor.getString(cursor.getColumnIndex(MessageWorker.M_TID)));
			cursor.moveToNext();
			assertEquals("first", cursor.getString(cursor.getColumnIndex(MessageWorker.M_CONTENT)));
		} finally {
			cursor.close();
		}
		// After onDeleteAll, u1 has no rows. The worker is closed only after the last select.
		worker.onDeleteAll();
		Cursor empty = worker.onSelectPage("u1");
		assertEquals(0, empty.getCount());
		empty.close();
		worker.onClose();
	}

	/** offerFrist puts the element at the head; when the deque is full the tail gives way. */
	@Test
	public void linkedDequeOffersFirstAtTheHead() {
		// Capacity 2. After b and a the deque is full, so offering z at the head drops b at the
		// tail. That is why only z and a come back.
		LinkedDeque<String> deque = new LinkedDeque<String>(2);
		deque.offerLast("b");
		deque.offerFrist("a");
		assertEquals("a", deque.peekFrist());
		deque.offerFrist("z");
		assertEquals("z", deque.pollFrist());
		assertEquals("a", deque.pollFrist());
		assertTrue(deque.isEmpty());
	}

	/** A Range request that the server honours resumes; length() is the whole file. */
	@Test
	public void downloaderResumesWithRange() throws Exception {
		final byte[] file = "0123456789abcdef".getBytes("UTF-8");
		// Port 0 binds a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f.apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// "bytes=10-" gives 10. With the header the handler answers 206 and the bytes from
			// there; without it, 200 and all 16.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
			exchange.sendResponseHeaders(from == 0 ? 200 : 206, file.length - from);
			OutputStream out = exchange.getResponseBody();
			out.write(file, from, file.length - from);
			out.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.apk";
			URLConnectionDownloader downloader = new URLConnectionDownloader();
			// Starting at byte 10 of 16 yields "abcdef". length() must still report 16, the whole
			// file, not the 6 bytes sent.
			InputStream in = downloader.download(url, 10);
			assertEquals(206, downloader.code());
			assertEquals(file.length, downloader.length());
			assertTrue(downloader.isSupportRange());
			assertEquals("abcdef", new String(in.readAllBytes(), "UTF-8"));
			// The download is released before the same downloader is used again. Without an offset
			// no Range is sent, so the reply is 200.
			downloader.relase();
			in = downloader.download(url);
			assertEquals(200, downloader.code());
			assertEquals("0123456789abcdef", new String(in.readAllBytes(), "UTF-8"));
			downloader.relase();
		} finally {
			server.stop(0);
		}
	}
}
