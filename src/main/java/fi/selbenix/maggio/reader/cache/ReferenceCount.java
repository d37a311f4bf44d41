package fi.selbenix.maggio.reader.cache;

/**
 * Counts the holders of a shared object. It starts with one reference, the creator's; when the
 * last holder releases it, onZeroReferences frees the object.
 */
public class ReferenceCount<T> {
    private final T mObject;
    private int mCount = 1;

    public ReferenceCount(T object) {
        mObject = object;
    }

    public T getObject() {
        return mObject;
    }

    public synchronized void retain() {
        mCount++;
    }

    public void release() {
        boolean free;
        synchronized (this) {
            free = --mCount == 0;
        }
        if (free) {
            onZeroReferences(mObject);
        }
    }

    protected void onZeroReferences(T object) {
    }
}
