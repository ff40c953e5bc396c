/*
 * holds one call or return call in fields set by the constructor; after construction only
 * matchingJoinPoint can be set, and endTime can be set from the SequenceDataJoinPoint subclass.
 * ExecutionAspect creates these objects, links each call to its return call through close, and
 * stores them in the thread's JoinPointList.
 */
package com.evvelix.aspect;

//a recorded call, or the return call of one, as written to the trace files
public class StackJoinPoint implements ISequenceJoinPoint {
    private static final long serialVersionUID = 1L;

    private long index;
    private boolean returnCall;
    private CallSignature callSignature;
    private String thisClass;
    private String targetClass;
    //the sql statement and its parameters of a database call, otherwise an empty string
    private String sql;
    /**
     * ExecutionAspect passes 0 here when it records without execution data, and
     * ExecutionDataAspect passes System.nanoTime().
     */
    private long startTime;
    /**
     * a call gets its own index here and its return call gets the call's index, so a call at index
     * 7 whose return call is at index 12 shares the code 7 with it.
     */
    private long uniqueCallCode;
    /**
     * protected so that SequenceDataJoinPoint.setEndTime can copy the return call's time onto the
     * call; without execution data it stays 0.
     */
    protected long endTime;
    private String threadId;
    private int lineNumber;
    private String withinType;
    //the return call of a call, or the call of a return call
    private ISequenceJoinPoint matchingJoinPoint;

    public StackJoinPoint(long index, boolean returnCall, CallSignature callSignature, String thisClass,
                          String targetClass, String sql, long startTime, long uniqueCallCode, long endTime,
                          String threadId, int lineNumber, String withinType) {
        this.index = index;
        this.returnCall = returnCall;
        this.callSignature = callSignature;
        this.thisClass = thisClass;
        this.targetClass = targetClass;
        this.sql = sql;
        this.startTime = startTime;
        this.uniqueCallCode = uniqueCallCode;
        this.endTime = endTime;
        this.threadId = threadId;
        this.lineNumber = lineNumber;
        this.withinType = withinType;
    }

    public long getIndex() {
        return index;
    }

    public boolean isReturnCall() {
        return returnCall;
    }

    public CallSignature getCallSignature() {
        return callSignature;
    }

    public String getThisClass() {
        return thisClass;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public String getSql() {
        return sql;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getUniqueCallCode() {
        return uniqueCallCode;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getThreadId() {
        return threadId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getWithinType() {
        return withinType;
    }

    public ISequenceJoinPoint getMatchingJoinPoint() {
        return matchingJoinPoint;
    }

    /**
     * close sets both sides only once the return call exists, so a call that has not returned yet
     * holds null here.
     */
    public void setMatchingJoinPoint(ISequenceJoinPoint matchingJoinPoint) {
        this.matchingJoinPoint = matchingJoinPoint;
    }
}
