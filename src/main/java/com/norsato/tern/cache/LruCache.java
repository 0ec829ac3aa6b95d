/*
 * Keeps key-value pairs in a hash table of singly linked chains and also in a doubly linked
 * recency list between head and tail sentinels; hits move to the front and eviction takes from the
 * tail. On a miss, a value comes from the discard list of weakly held evicted values, or else from
 * create. maxCapacity packs the entry limit in its low 29 bits: 0x80000000 turns off registry
 * cleanup and discards, 0x40000000 turns discards on. The public mutating methods take one
 * ReentrantLock and call the helpers inside it.
 */
package com.norsato.tern.cache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;

import org.apache.commons.logging.LogFactory;

public class LruCache implements CleanupRegistry.Cleanable {

	public static final Log LOG = LogFactory.getLog(LruCache.class);
	public static final boolean traceEnabled = LOG.isTraceEnabled(); 
	public static final boolean debugEnabled = LOG.isDebugEnabled(); 
	public static final boolean infoEnabled = LOG.isInfoEnabled(); 
	public static final boolean warnEnabled = LOG.isWarnEnabled(); 

	/**
	 * Each entry sits in two structures: a hash chain linked by next, and the recency list linked
	 * by before and after. A new entry links to itself until it is inserted.
	 */
	public static class CacheEntry {
		/**
		 * The hash code for this entry.
		 */
		private final int hash;

		/**
		 * Because next is final, unlinking an entry from its chain means copying the entries ahead
		 * of it, as evict and resize do.
		 */
		@SuppressWarnings("unchecked")
		private final CacheEntry next;

		/**
		 * The key is stored without a WeakReference.
		 */
		public final Object key;

		/**
		 * The value is stored without a WeakReference.
		 * 
		 */
		public volatile Object value;

		
		private volatile CacheEntry before;
		private volatile CacheEntry after;

		@SuppressWarnings("unchecked")	
		protected CacheEntry(final int hash, final CacheEntry next, final Object key, final Object value) {
			this.hash = hash;
			this.next = next;
			this.key = key;
			this.value = value;
			this.before = this;
			this.after = this;
		}

		/**
		 * The null checks let an entry that was already removed be removed again.
		 */
		protected final void remove(){
			if(this.before != null) this.before.after = this.after;
			if(this.after != null) this.after.before = this.before;
			this.before = null;
			this.after = null;
		}
		
		/**
		 * Links this entry directly after the given entry in the after direction; given head, it
		 * becomes the most recently used one.
		 */
		@SuppressWarnings("unchecked")
		/**
		 * 插入以entry为头的队列。 
		 * @param entry
		 */
		protected final void insertBefore(final CacheEntry entry){
			this.before = entry;
			this.after = entry.after;
			
			if(this.before != null) {
				this.before.after = this;
			}
			
			if(this.after != null){
				this.after.before = this;
			}
		}
		
		protected final void clear(){
			remove();
			value = null;
		}
	}
			
	private static final CacheEntry[] EMPTY_TABLE = new CacheEntry[0];
	
	/**
	 * Entries between these sentinels run from the most recent, after head, to the least recent,
	 * before tail.
	 */
	protected final transient CacheEntry head;
	protected final transient CacheEntry tail;
	protected final short loadFactor;

	/**
	 * Holds the initial table length; cleanup trims only once size exceeds it.
	 */
	private final int sizeLimit;
	private volatile CacheEntry[] table;

	private volatile int size;
	protected volatile int threshold;

	/**
	 * max capacity.(use high 3 bit for autoClean("80...") and discardEnable("40..."))
	 */
	protected volatile int maxCapacity;
	private String name;
	
	protected final transient ReentrantLock lock;
	/**
	 * Holds weak references to evicted values, kept only when 0x40000000 is set and 0x80000000 is
	 * clear; null otherwise.
	 */
	private final List discards;

	public LruCache(){
		this(16, 1 << 28, "Cache-"+StringUtil.formatDate(new Date()));
	}

	public LruCache(final int initialCapacity, final int max, final String name){
		if(initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		}
		this.maxCapacity = max;
		// The low 29 bits are the limit, capped at 1<<28, and the top three bits are kept as
		// flags. For max 0x40000100 the limit is 256, with the discard flag set.
		int cacheLimit = (this.maxCapacity & 0x1fffffff);
		cacheLimit = (cacheLimit > 1<<28)? 1<<28 : cacheLimit;
		this.maxCapacity = (this.maxCapacity & 0xe0000000) | cacheLimit;
		
		final int capacity = (cacheLimit<initialCapacity)? cacheLimit : initialCapacity;
		this.loadFactor = 75;
		this.lock = new ReentrantLock();
		
		int tableCapacity = 0;
		if(capacity == 0) {
			this.table = EMPTY_TABLE;
			this.threshold = 0;
		} else {
			// Rounds up to a power of two so that hash & (length-1) picks a slot; a capacity of 20
			// gives 32 slots and a threshold of 24.
			for(tableCapacity = 1; tableCapacity < capacity; tableCapacity <<= 1);
			this.table = new CacheEntry[tableCapacity];
			// At the limit the threshold equals the length, so inserts evict rather than resize.
			if(this.table.length == cacheLimit)
				this.threshold = this.table.length;
			else
				this.threshold = this.table.length * this.loadFactor / 100;
		}
		sizeLimit = tableCapacity;

		// head.before == head and tail.after == tail mark the ends that evict and clear test for.
		this.head = new CacheEntry(0, null, null, null);
		this.tail = new CacheEntry(0, null, null, null);
		this.head.after = this.tail;
		this.head.before = this.head;
		this.tail.before = this.head;
		this.tail.after = this.tail;
		
		this.name = name;
		
		if(0x80000000 != (this.maxCapacity & 0x80000000)
		 && 0x40000000 == (this.maxCapacity & 0x40000000)){
			discards = new ArrayList(0);
		} else {
			discards = null;
		}
		
		// Skipped when 0x80000000 is set, which also makes cleanup return at once.
		if(0x80000000 != (this.maxCapacity & 0x80000000)) {
			CleanupRegistry.register(this);
		}
	}
	
	/**
	 * Lets callers hold the lock across several calls; it is reentrant, so the locking methods
	 * still work inside.
	 */
	public final Lock getLock(){
		return this.lock;
	}

	/**
	 * @return 数据项数量。
	 */
	public final int size() {
		return this.size;
	}

	public final Object getOrCreate(final Object key) {
		final Lock lock = this.lock;
		lock.lock();
		try {
			// Inserts on a miss, so the entry exists afterwards even when no value was found;
			// create runs while the lock is held.
			final CacheEntry entry = lookup(key, true);
			// A null value is left where it is rather than promoted.
			if(entry.value != null) moveToHead(entry);
			return entry.value;
		} finally {
			lock.unlock();
		}
	}

	
	@Override
	public final void cleanup() {
		// Trims only registered caches that have outgrown their initial table: with sizeLimit 16
		// and size 40, the 20 least recently used entries are evicted.
		if(0x80000000 == (this.maxCapacity & 0x80000000)
			|| this.size <= this.sizeLimit) return;
		
		final Lock lock = this.lock;
		lock.lock();
		try {
			final int before = this.size;
			evict(this.size / 2);
			if(traceEnabled) {
				LOG.trace("cleanup cache entry:(" + this.name + ")" + this.size + "/" + before);
			}
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Moves every value to the discard list and empties the cache.
	 */
	public void clear() {
		final Lock lock = this.lock;
		lock.lock();
		try {
			CacheEntry entry = this.head.after;
			while(entry.after != entry){
				this.shouldRemove(entry);
				
				this.addDiscard(entry);
				entry.value = null;
				entry = entry.after;
			}
			
			this.removeAll();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Resets table, size and list to empty; resize then allocates 16 slots with threshold 12, so
	 * the cache is usable at once.
	 */
	public final void removeAll() {
		this.lock.lock();
		try {
			this.table = EMPTY_TABLE;
			this.threshold = 0;
			this.size = 0;
			this.head.after = this.tail;
			this.head.before = this.head;
			this.tail.before = this.head;
			this.tail.after = this.tail;
			resize();
		}finally{
			this.lock.unlock();
		}
	}

	/**
	 * Evicts up to num least recently used entries.
	 */
	private void evict(final int num){
		CacheEntry entry;
		for(int i=0;i<num;i++){
			// The list is empty once tail.before is head, whose before is itself.
			if(this.tail.before == this.tail.before.before) return;

			this.shouldRemove(this.tail.before);
			this.addDiscard(this.tail.before);
			
			entry = this.tail.before;
			
			// Rebuilds the chain without entry: entries ahead of it are copied onto entry.next,
			// which reverses their order. For a chain A, B, entry, C, the slot ends as B', A', C.
			final CacheEntry[] table = this.table;
			final int hash = entry.hash;
			final int index = hash & (table.length - 1);
			CacheEntry first = table[index];
			if(first != null){
				CacheEntry le = entry.next;
				CacheEntry e = first;
				while(e != entry){
					// The chain ended without meeting entry, so entry is unlinked from the list
					// and the loop stops.
					if(e == null) {

						entry.clear();
						LOG.warn("Notfind entry(" + this.name + ".2): " + entry.key + "(" + index + "/" + hash + ")");
						break;
					}
					
					le = newEntry(e.hash, le, e.key, e.value);
					le.insertBefore(e);

					e.clear();
					e = e.next;
				}
				
				table[index] = le;
				this.size -= 1;

				entry.clear();
				
			} else {
				entry.clear();
				LOG.warn("Notfind entry(" + this.name + ".1): " + entry.key + "(" + index + "/" + hash + ")");
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected final CacheEntry lookup(final Object key, final boolean retrieveValue){ 
		// Mixes the high bits of hashCode into the low bits used for the slot index; a null key
		// fails here with NullPointerException.
		final int hashCode = key.hashCode();
		int h = hashCode;
		h += ~(h << 9);
		h ^= (h >>> 14);
		h += (h << 4);
		int hash = h ^ (h >>> 10);

		// A cache made with capacity 0 starts with the empty table; its first insert resizes it.
		CacheEntry[] currentTable = this.table;
		CacheEntry e = currentTable.length == 0 ? null : currentTable[(currentTable.length-1) & hash];
		while(e != null && (e.hash != hash || !key.equals(e.key))) e = e.next;
		
		if(e == null) {
			if(retrieveValue) {
				
				final Object returnVal;

				// Evicted values that are still weakly reachable are reused before create is
				// called. A matching slot is nulled, and dead slots at the end of the list are
				// dropped as the scan passes them.
				if(discards != null) {
					reserveCheck:{
						for(int i=discards.size()-1; i>=0; i--){
							DiscardRef ref = (DiscardRef)discards.get(i);
							if(ref != null && key.equals(ref.key)){
								returnVal = ref.get();
								discards.set(i,null);
								if(traceEnabled){
									if(returnVal != null)
										LOG.trace("retrieve element from discards:" + key.toString());
									else
										LOG.trace("too late,element be GC:" + key.toString());
								}
								//尝试最后一个数据删除操作。
								if(i+1 == discards.size()){
									discards.remove(i);
									if(traceEnabled){
										LOG.trace("Remove last element at discards: " + ref.key.toString());
									}
								}

								break reserveCheck;
							}
							if((ref == null || ref.get() == null)
								&& (i+1 == discards.size())){
								discards.remove(i);
								if(traceEnabled){
									LOG.trace("Remove last <null> element at discards");
								}
							}
						}
						returnVal = null;
					}
				} else {
					returnVal = null;
				}

				final Object value = (returnVal == null) ? create(key): returnVal;
				e = insertEntry(currentTable, hash, key);
				e.value = value;
			} else {
				e = insertEntry(currentTable, hash, key);
			}
		}
		
		return e;
	}

	@SuppressWarnings("unchecked")
	private CacheEntry insertEntry(CacheEntry[] currentTable, final int hash, final Object key){
			
		// At the limit, div is zero or negative, so the 8 least recently used entries are evicted
		// and the table does not grow.
		final int cacheLimit = this.maxCapacity & 0x1fffffff;
		if(this.size >= cacheLimit){
			final int div = cacheLimit-this.size;
			evict((div >= 8)?div:8);
		} else if(this.size >= this.threshold){
			currentTable = resize();
		}
		
		int index = hash&(currentTable.length-1);
		CacheEntry e = newEntry(hash, currentTable[index], key, null);
		currentTable[index] = e;
		this.size+=1;
		
		e.insertBefore(this.head);
		
		return e;
	}
	

	@SuppressWarnings("unchecked")
	protected final void moveToHead(CacheEntry entry) {
		entry.remove();
		entry.insertBefore(this.head);
		
	}
	
	@SuppressWarnings("unchecked")
	private CacheEntry[] resize(){
		final CacheEntry[] oldTable = this.table;
		final int oldCapacity = oldTable.length;
		
		if(oldCapacity >= 1<<28) return oldTable;
		
		// An empty table grows to 16 slots and others double; 16 slots become 32, with threshold
		// 24.
		final int newCapacity = oldCapacity <= 0 ? 16 : oldCapacity <<1;
		final CacheEntry[] newTable = new CacheEntry[newCapacity <= 1<<28? newCapacity : 1<<28];
		this.threshold = newTable.length * this.loadFactor / 100;
		
		final int mask = newTable.length - 1;
		for(int i=0; i<oldCapacity; i++){
			CacheEntry e2,e = oldTable[i];
			if(e == null) continue;
			e2 = e.next;
			int oldIndex = e.hash & mask;
			if(e2 == null){
				newTable[oldIndex]=e;
				continue;
			}
			// Finds the last run of the chain whose entries all land in one new slot, and that run
			// moves as it is. With mask 31, entries from old slot 5 land at 5 or 21.
			CacheEntry lastNotSameHashCode = e;
			while(e2 != null) {
				int newIndex = e2.hash & mask;
				if(newIndex != oldIndex) {
					lastNotSameHashCode = e2;
					oldIndex = newIndex;
				}
				
				e2 = e2.next;
			}
			
			newTable[oldIndex] = lastNotSameHashCode;
			
			// Entries ahead of the run are copied, because next is final, and each copy takes its
			// original's place in the recency list so the order is kept.
			while(e != lastNotSameHashCode){
				oldIndex = e.hash & mask;
				CacheEntry n = newTable[oldIndex];
				newTable[oldIndex] = newEntry(e.hash, n, e.key, e.value);
				newTable[oldIndex].insertBefore(e);
				e.clear();
				e = e.next;
			}
		} // for i
		
		this.table = newTable;
		
		return newTable;
	}

	@SuppressWarnings("unchecked")
	protected CacheEntry newEntry(int hash, CacheEntry n, Object key, Object value) {
		return new CacheEntry(hash, n, key, value);
	}

	/**
	 * Called on each entry before evict or clear drops it.
	 */
	protected boolean shouldRemove(CacheEntry entry) {
		return true;
	}

	/**
	 * Returns null by default, so a miss with nothing in discards stores a null value.
	 */
	protected Object create(Object key) {
		return null;
	}

	@Override
	public String toString(){
		return name == null ? super.toString() : name;
	}
	
	/**
	 * Keeps a weak reference to an evicted non-null value; a value already listed is skipped.
	 */
	private void addDiscard(final CacheEntry entry){
		if(discards == null) return;

		if(entry.value == null) return;
		
		final Object val = entry.value;
		int swapIdx = -1;
		// The downward scan leaves swapIdx at the lowest null or cleared slot, which is reused
		// before the list grows.
		for(int i=discards.size()-1; i>=0; i--){
			DiscardRef ref = (DiscardRef)discards.get(i);
			if(ref != null){
				if(ref.get() == val) {
					if(warnEnabled){
						LOG.warn("discard element(exist at " + i + "):" + entry.key.toString());
					}
					return;
				}

				if(ref.get() == null) {
					swapIdx = i;
					discards.set(i,null);	// clear null element
				}
			} else {
				swapIdx = i;
			}
		}
		
		if(-1 == swapIdx){
			// The list grows to at most 1<<17 + 1 slots; beyond that the value is dropped with a
			// warning.
			if(discards.size() <= 1<<17){
				discards.add(new DiscardRef(entry.key, val));
				if(traceEnabled){
					LOG.trace("discard element(add at " + discards.size() + "):" + entry.key.toString());
				}
			} else {
				LOG.warn("discard list oversize: " + discards.size());
			}
		} else {
			discards.set(swapIdx, new DiscardRef(entry.key,val));
			if(traceEnabled){
				LOG.trace("discard element(replace at " + swapIdx + "):" + entry.key.toString());
			}
		}
	}
	
	/**
	 * Holds the key strongly and the value weakly, so a discarded value can be collected while its
	 * key stays searchable.
	 */
	private final static class DiscardRef extends WeakReference {
		public final Object key;
		
		public DiscardRef(final Object key, final Object value){
			super(value);
			this.key = key;
		}
	}
}
