package com.evvelix.aspect;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//a map whose keys are compared by identity and held weakly, so that an entry leaves the map
//once its key, such as a jdbc statement, is no longer used by the application
public class WeakIdentityHashMap extends AbstractMap {
    private HashMap map = new HashMap();

    private ReferenceQueue queue = new ReferenceQueue();

    //a weak reference to a key which is equal to another only if both refer to the same object
    private static class IdentityWeakReference extends WeakReference {
        private int hash;

        IdentityWeakReference(Object key, ReferenceQueue queue) {
            super(key, queue);
            hash = System.identityHashCode(key);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof IdentityWeakReference)) {
                return false;
            }
            Object key = get();
            return key != null && key == ((IdentityWeakReference) obj).get();
        }
    }

    //removes the entries whose keys have been garbage collected
    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            map.remove(ref);
        }
    }

    public synchronized Object put(Object key, Object value) {
        expunge();
        return map.put(new IdentityWeakReference(key, queue), value);
    }

    public synchronized Object get(Object key) {
        expunge();
        return map.get(new IdentityWeakReference(key, null));
    }

    public synchronized boolean containsKey(Object key) {
        expunge();
        return map.containsKey(new IdentityWeakReference(key, null));
    }

    //a copy of the entries whose keys are still in use. The keys' own equals and hashCode are not called.
    public synchronized Set entrySet() {
        expunge();
        final ArrayList entries = new ArrayList();
        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Object key = ((IdentityWeakReference) entry.getKey()).get();
            if (key != null) {
                entries.add(new SimpleEntry(key, entry.getValue()));
            }
        }
        return new AbstractSet() {
            public Iterator iterator() {
                return entries.iterator();
            }

            public int size() {
                return entries.size();
            }
        };
    }
}
