package com.music.HimmatSandhuSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes, so no two PendingIntents of this process share one.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
