package com.evvelix.aspect;

import java.util.List;

import org.aspectj.lang.annotation.Aspect;

//records the calls as ExecutionAspect does, with their execution data: the argument values, the return
//value or exception, and the start and end times. The threads' calls are written in chunks to temp files
//and merged when the trace files are written, so there is no merged list.
@Aspect
public abstract class ExecutionDataAspect extends ExecutionAspect {

    protected void addToMergedJPList(ISequenceJoinPoint jp, List removedLoopCalls) {
    }

    protected StackJoinPoint createJoinPoint(long index, boolean returnCall, CallSignature callSignature,
                                             String thisClass, String targetClass, String sql, long uniqueCallCode,
                                             int lineNumber, String withinType, String[] argumentValues,
                                             String returnValue, String exception) {
        long time = System.nanoTime();
        SequenceDataJoinPoint jp = new SequenceDataJoinPoint(index, returnCall, callSignature, thisClass, targetClass,
                                                             sql, time, uniqueCallCode, returnCall ? time : 0,
                                                             JoinPointMap.getCurrentThreadId(), lineNumber,
                                                             withinType, argumentValues, returnValue, exception);
        return jp;
    }

    //the call ends with its return call
    protected void close(StackJoinPoint call, StackJoinPoint returnCall) {
        super.close(call, returnCall);
        ((SequenceDataJoinPoint) call).setEndTime(returnCall.getEndTime());
    }

    protected String[] getArgumentValues(Object[] args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = render(args[i]);
        }
        return values;
    }

    protected String toValue(Object value) {
        return render(value);
    }
}
