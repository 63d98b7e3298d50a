/*
 * Hands out per-topic counter values from SequenceGenerator objects kept in an ObjectCache,
 * creating a generator the first time a topic is asked for. The constructor publishes itself in
 * the static instance field. Both public methods are synchronized, so the lookup-then-create step
 * in getCounter cannot run twice at once.
 */
package com.welrelor.freedom.query;

import com.welrelor.util.ObjectCache;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.sequence.SequenceGenerator;
import com.welrelor.util.sequence.SequenceSource;

/**
 * Keeps counters on server, one sequence generator per topic.
 */
public class CounterCache {

	public static CounterCache instance;

	private ObjectCache cache;

	public CounterCache(TypedProperties tp) throws Exception {
		instance = this;
		this.cache = new ObjectCache(5000);
	}

	/**
	 * The cache key is the topic id alone. idUser only reaches the allocator when the generator is
	 * first built, so later callers with another user for the same topic share that generator.
	 */
	private SequenceSource getCounter(long idUser, long idTopic) throws Exception {
		Long key = new Long(idTopic);
		SequenceGenerator gen = (SequenceGenerator) cache.get(key);
		if (gen == null) {
			SequenceRangeAllocator tmpAllocator = new SequenceRangeAllocator(10, idUser, idTopic);
			gen = new SequenceGenerator(tmpAllocator);
			cache.put(key, gen, 1);
		}
		return gen;
	}

	public synchronized long getCount(long idUser, long idTopic) throws Exception {
		return getCounter(idUser, idTopic).peek();
	}

	public synchronized long getTotal(long idUser, long idTopic) throws Exception {
		return getCounter(idUser, idTopic).nextValue();
	}
}
