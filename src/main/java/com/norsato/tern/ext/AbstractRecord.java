/*
 * Holds a record's values in a list with one slot per entry of its descriptor, found by the index
 * the descriptor gives for a name. Array descriptors take unnamed values appended at the end.
 * Object descriptors write to named slots and, when the descriptor is an ExtensibleObject, grow it
 * with a new entry for an unknown name. Scalar, text and null values are converted to the entry's
 * declared type on write. Nested records are stored as given and reported to the onValueAdded hook
 * with their schema.
 */
package com.norsato.tern.ext;

import com.norsato.tern.TernEntry;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.exception.TernDataException;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractRecord implements TernRecord {
    protected final TernObject descriptor;
    protected final ArrayList values;

    protected AbstractRecord(final TernObject descriptor) {
        this.descriptor = descriptor;
        this.values = new ArrayList(descriptor.size());
        this.resetValues();
    }

    protected void onValueAdded(TernObject descriptor) {
    }

    protected final boolean isArray() {
        return this.descriptor.isArray();
    }

    /**
     * When the slot count matches the descriptor, the slots are nulled in place. Otherwise the
     * list is rebuilt: a descriptor of 3 entries with 5 slots ends with 3 nulls. An empty
     * descriptor leaves the list empty.
     */
    protected void resetValues() {
        if (this.values.size() > 0) {
            if (this.descriptor.size() == this.values.size()) {
                for (int i = this.values.size() - 1; i >= 0; --i) {
                    this.values.set(i, null);
                }
                return;
            }
            this.values.clear();
        }
        final int size = this.descriptor.size();
        if (size > 0) {
            this.values.ensureCapacity(size);
            for (int i = size; i > 0; --i) {
                this.values.add(null);
            }
            this.values.trimToSize();
        }
    }

    public final TernObject getDescriptor() {
        return this.descriptor;
    }

    public final TernValue getValue(final String name) {
        final int index = this.descriptor.indexOf(name);
        // An unknown name gives TernValue.NULL, not an exception. A known slot that was never set
        // returns null.
        return (index < 0) ? TernValue.NULL : (TernValue)this.values.get(index);
    }

    /**
     * Returns the value a known named slot held before, and null for appends and for newly added
     * entries.
     */
    public TernValue setValue(final String name, final TernValue value) {
        int n;
        TernValue previous = null;
        if (this.descriptor.isArray()) {
            if (name != null) {
                throw new IllegalArgumentException("置入数据项不应该指定名称：" + name);
            }
            // The new element's index is the old list size; a NULL placeholder fills it until the
            // set below.
            n = this.values.size();
            this.values.add(TernValue.NULL);
        }
        else {
            n = this.descriptor.indexOf(name);
            if (n < 0) {
                if (!(this.descriptor instanceof ExtensibleObject)) {
                    throw new TernDataException("没有属性项：" + name);
                }
                final ExtensibleObject extensible = (ExtensibleObject)this.descriptor;
                final TernType type = value.getType();
                // A record value gives its schema as the entry type, and any other value gives its
                // own type. A null is inserted at the returned index, so the slots grow along with
                // the descriptor.
                n = extensible.addEntry(TernEntry.of((TernType.TYPE_OBJECT == type) ? ((TernRecord)value.getObject()).getSchema() : type, name));
                this.values.add(n, null);
            }
            else {
                previous = (TernValue)this.values.get(n);
            }
        }
        if (value.isNull() || value.isScalar() || value.isText()) {
            // The descriptor may have no entry at this index, and then the value is kept
            // unconverted.
            final TernEntry entry = this.descriptor.getEntry(n);
            // convert to the declared type of the entry when it differs
            final TernValue value2 = (entry != null && !entry.getType().equals(value.getType())) ? value.convert(entry.getType()) : value;
            this.values.set(n, value2);
        }
        else {
            final Object object = value.getObject();
            if (!(object instanceof TernRecord)) {
                throw new IllegalArgumentException(String.valueOf(this.descriptor.getName()) + ((name == null) ? ("[" + n + "]") : ("." + name)) + " 不支持的置入类型：" + object.getClass().toString());
            }
            final TernRecord record = (TernRecord)object;
            this.values.set(n, value);
            this.onValueAdded(record.getSchema());
        }
        return previous;
    }

    public final Collection getValues() {
        // The live list is returned, so changes made to it change the record.
        return this.values;
    }

    public final TernObject getSchema() {
        return this.descriptor;
    }

    public final TernValue getField(final String name) {
        return this.getValue(name);
    }

    public final TernValue setField(final String name, final TernValue value) {
        return this.setValue(name, value);
    }

    /**
     * The entry names, in slot order.
     */
    public final Collection listKeys() {
        final ArrayList keys = new ArrayList(this.descriptor.size());
        for (int i = 0; i < this.descriptor.size(); i++) {
            keys.add(this.descriptor.getEntry(i).name);
        }
        return keys;
    }
}
