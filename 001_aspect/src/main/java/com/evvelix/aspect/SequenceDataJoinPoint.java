package com.evvelix.aspect;

//a recorded call or return call which also carries the execution data: the argument values of
//a call, the return value or exception of a return call, and the start and end times
public class SequenceDataJoinPoint extends StackJoinPoint implements ISequenceDataJoinPoint {
    private static final long serialVersionUID = 1L;

    private String[] argumentValues;
    private String returnValue;
    private String exception;

    public SequenceDataJoinPoint(long index, boolean returnCall, CallSignature callSignature, String thisClass,
                                 String targetClass, String sql, long startTime, long uniqueCallCode,
                                 long endTime, String threadId, int lineNumber, String withinType,
                                 String[] argumentValues, String returnValue, String exception) {
        super(index, returnCall, callSignature, thisClass, targetClass, sql, startTime, uniqueCallCode, endTime,
              threadId, lineNumber, withinType);
        this.argumentValues = argumentValues;
        this.returnValue = returnValue;
        this.exception = exception;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String[] getArgumentValues() {
        return argumentValues;
    }

    public String getReturnValue() {
        return returnValue;
    }

    public String getException() {
        return exception;
    }
}
