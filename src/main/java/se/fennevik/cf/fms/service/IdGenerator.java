/*
 * Hands out ids made of a per-process prefix and a counter from a single shared instance.
 * generateSessionUnique and generateLANUnique therefore draw from the same sequence.
 */
package se.fennevik.cf.fms.service;

import java.util.concurrent.atomic.AtomicLong;

import se.fennevik.util.Base32;

/**
 * Singleton id generator
 */
class IdGenerator {
	
	private static final IdGenerator instance = new IdGenerator();
	
	public static IdGenerator getInstance() {
		return instance;
	}
	
	public static String generateSessionUnique() {
		return instance.nextId();
	}
	
	public static String generateLANUnique() {
		return instance.nextId();
	}
	
	private final AtomicLong nextId = new AtomicLong();
	private final String prefix;
	
	private IdGenerator() {
		long reallyUnique = System.currentTimeMillis();
		// XOR with random bits keeps two processes started in the same millisecond from sharing a
		// prefix. Only the low 35 bits are kept and encoded.
		reallyUnique ^= Double.doubleToLongBits( Math.random());
		long mask = (1L << 35) - 1L; //Mask of 35 bits 
		prefix = Base32.encode( reallyUnique & mask) + ","; // Random prefix + delimiter
	}

	public String nextId() {
		// getAndIncrement makes the first id end in an encoded zero and gives every concurrent
		// caller a different suffix.
		return prefix + Base32.encode( nextId.getAndIncrement());
	}
		
}
