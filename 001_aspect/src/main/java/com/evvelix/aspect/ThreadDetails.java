package com.evvelix.aspect;

//identifies the thread whose calls are held in a JoinPointList. Two objects with the same thread id
//and thread name are equal, so they are the same key of the joinPointMap.
public class ThreadDetails {
    private int threadId;
    private String threadName;

    public ThreadDetails(int threadId, String threadName) {
        this.threadId = threadId;
        this.threadName = threadName;
    }

    public int getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ThreadDetails)) {
            return false;
        }
        ThreadDetails other = (ThreadDetails) obj;
        return threadId == other.threadId
               && (threadName == null ? other.threadName == null : threadName.equals(other.threadName));
    }

    public int hashCode() {
        return threadId * 31 + (threadName == null ? 0 : threadName.hashCode());
    }
}
