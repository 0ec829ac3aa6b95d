/*
 * Base for persisted objects that carry an id and a dirty bit in flags, and that reach their
 * PersistenceEvent through the MetaProvider for their own class. markDirty triggers a save only
 * when the dirty bit was clear, then sets it. clearDirty or resetFlags make the next mark save
 * again. handle assigns a new id when none is set.
 */
package com.norsato.tern.ext;

import com.norsato.tern.EventHandler;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.UniteId;

/**
 * 持久化对象实现参考类。
 */
public abstract class AbstractPersistent implements Persistent, EventHandler {
    private final MetaProvider metaProvider;
    private volatile int flags;
    protected UniteId id;

    protected AbstractPersistent(final MetaProvider metaProvider) {
        this.metaProvider = metaProvider;
        this.flags = 0x10000000;
    }

    /**
     * The id is parsed from the string for this class. When a provider is present, an empty local
     * id is logged and replaced by a newly created one.
     */
    protected AbstractPersistent(final MetaProvider metaProvider, final String s) {
        this.metaProvider = metaProvider;
        this.id = UniteId.valueOf(s).forClass(this.getClass());
        if (this.metaProvider != null && this.id.getLocalId().length() == 0) {
            com.norsato.tern.cache.StringUtil.LOG.warn("忽略构造传入的无效ID:" + s);
            this.id = this.persistenceEvent().createId();
        }
        this.flags = 0x10000000;
    }

    public final UniteId getUniteId() {
        return this.id;
    }

    /**
     * 同步数据到持久化源
     */
    public final void flush() {
        this.persistenceEvent().flush(this);
    }

    /**
     * 如果状态已经发生变化后同步数据到持久化源
     */
    protected final void saveIfChanged() {
        if (this.metaProvider != null) {
            if (0x20000000 != (this.flags & 0x20000000)) {
                this.persistenceEvent().save(this);
            }
        }
    }

    /**
     * Needs a non-null meta provider; otherwise the dereference throws NullPointerException.
     */
    private PersistenceEvent persistenceEvent() {
        return this.metaProvider.getPersistence(this.getClass());
    }

    public final MetaProvider getMetaProvider() {
        return this.metaProvider;
    }

    /**
     * Marks the state changed: the first mark after a write hands the object to a delayed save.
     */
    public final void markDirty() {
        // The save check runs before the bit is set, so only the first mark after a clear reaches
        // the persistence event; later marks see the bit and skip.
        this.saveIfChanged();
        this.flags |= 0x20000000;
    }

    public final void resetFlags() {
        this.flags = 0;
    }

    public final void clearDirty() {
        // Clears only the dirty bit and keeps any other flag bits.
        this.flags &= 0xDFFFFFFF;
    }

    public void handle(final PersistenceEvent persistenceEvent) {
        if (UniteId.isEmpty(this.id)) {
            if (!UniteId.isEmpty(this.id)) {
                throw new UnsupportedOperationException("不能重复初始化ID：" + this.id);
            }
            this.id = this.persistenceEvent().createId();
        }
    }
}
