/*
 * Reuses objects of a type that each subclass builds. objects tracks every instance the pool has
 * made, and freeObjects holds the ones ready to hand out. acquire takes from freeObjects or builds
 * a new one, and release returns an instance to freeObjects or, once past the cap, stops tracking
 * it.
 */
package com.norlaren.android.advisor.states;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectPool<T> implements Pools.Pool<T> {
    private List<T> objects;
    private List<T> freeObjects;
    private int maxSize;

    public ObjectPool(int initialSize, int maxSize) {
        objects     = new ArrayList<>(initialSize);
        freeObjects = new ArrayList<>(initialSize);
        this.maxSize = maxSize;

        for(int i = 0; i != initialSize; ++i) {
            T obj = createInstance();
            objects.add(obj);
            freeObjects.add(obj);
        }
    }

    protected abstract T createInstance();

    @Override
    public T acquire() {
        // With nothing free, a new instance is built and tracked but not put in freeObjects; it
        // joins freeObjects only when released.
        if (freeObjects.size() == 0) {
            T obj = createInstance();
            objects.add(obj);
            return obj;
        }
        T obj = freeObjects.get(freeObjects.size() - 1);
        freeObjects.remove(freeObjects.size() - 1);
        return obj;
    }

    @Override
    public boolean release(T instance) {
        // The cap counts all tracked objects, not free ones: with maxSize 5 and six tracked, the
        // released instance is dropped from tracking.
        if (objects.size() > maxSize)
            return objects.remove(instance);
        freeObjects.add(instance);
        return true;
    }
}
