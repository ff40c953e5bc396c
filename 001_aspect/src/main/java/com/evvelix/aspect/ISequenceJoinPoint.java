package com.evvelix.aspect;

import java.io.Serializable;

//a recorded call or return call. A call and its return call share the unique call code and
//point at each other through getMatchingJoinPoint.
public interface ISequenceJoinPoint extends Serializable {
    long getIndex();

    boolean isReturnCall();

    CallSignature getCallSignature();

    String getThisClass();

    String getTargetClass();

    long getUniqueCallCode();

    String getThreadId();

    int getLineNumber();

    String getWithinType();

    long getEndTime();

    ISequenceJoinPoint getMatchingJoinPoint();
}
