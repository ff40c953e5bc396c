package com.evvelix.aspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//the calls and return calls of one thread in the order in which they were recorded.
//Calls with execution data are also written in chunks of JoinPointMap.MAX_JPS_IN_MEMORY
//to the temp file of the thread.
public class JoinPointList {
    private ThreadDetails threadDetails;

    private ArrayList jpList = new ArrayList();

    //the number of calls at the start of jpList which have already been written to the temp file
    private int writtenCount = 0;

    public JoinPointList(ThreadDetails threadDetails) {
        this.threadDetails = threadDetails;
    }

    public ArrayList getJpList() {
        return jpList;
    }

    public ISequenceJoinPoint get(int index) {
        return (ISequenceJoinPoint) jpList.get(index);
    }

    public boolean isEmpty() {
        return jpList.isEmpty();
    }

    public void clear() {
        jpList.clear();
        writtenCount = 0;
    }

    //adds a call or a return call. If the return call ends a call which, with its nested calls, repeats
    //the sibling call just before it, that call is removed with its nested calls when loop calls are
    //removed. Returns the removed calls.
    public List add(ISequenceJoinPoint jp) {
        jpList.add(jp);
        List removed = Collections.EMPTY_LIST;
        if (jp.isReturnCall() && JoinPointMap.getRemoveLoopCalls()) {
            removed = removeLoopCall(jp);
        }
        if (jp instanceof ISequenceDataJoinPoint && jpList.size() - writtenCount >= JoinPointMap.MAX_JPS_IN_MEMORY) {
            writeChunk();
        }
        return removed;
    }

    //writes the calls which are not in the temp file yet
    public void writeLastChunk() {
        if (jpList.size() > writtenCount) {
            writeChunk();
        }
    }

    private void writeChunk() {
        TempFileWriter.writeChunk(threadDetails, new ArrayList(jpList.subList(writtenCount, jpList.size())));
        writtenCount = jpList.size();
    }

    private List removeLoopCall(ISequenceJoinPoint returnCall) {
        //find the call, calls already written in a chunk stay
        int callPosition = -1;
        for (int i = jpList.size() - 1; i >= writtenCount; i--) {
            if (jpList.get(i) == returnCall.getMatchingJoinPoint()) {
                callPosition = i;
                break;
            }
        }
        int length = jpList.size() - callPosition;
        int previousStart = callPosition - length;
        if (callPosition == -1 || previousStart < 0
            || get(callPosition - 1).getMatchingJoinPoint() != jpList.get(previousStart)) {
            return Collections.EMPTY_LIST;
        }
        for (int i = 0; i < length; i++) {
            ISequenceJoinPoint previous = get(previousStart + i);
            ISequenceJoinPoint current = get(callPosition + i);
            if (previous.isReturnCall() != current.isReturnCall()
                || !previous.getCallSignature().getLongName().equals(current.getCallSignature().getLongName())
                || !previous.getTargetClass().equals(current.getTargetClass())
                || !previous.getThisClass().equals(current.getThisClass())) {
                return Collections.EMPTY_LIST;
            }
        }
        List loopCall = jpList.subList(callPosition, jpList.size());
        List removed = new ArrayList(loopCall);
        loopCall.clear();
        return removed;
    }
}
