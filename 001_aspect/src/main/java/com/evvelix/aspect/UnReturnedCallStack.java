package com.evvelix.aspect;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

//holds per thread the recorded calls which have not returned yet, the innermost on top
public class UnReturnedCallStack {
    //Thread to the ArrayList of its unreturned calls
    private static Map stacks = new WeakHashMap();

    private static ArrayList getStack() {
        ArrayList stack = (ArrayList) stacks.get(Thread.currentThread());
        if (stack == null) {
            stack = new ArrayList();
            stacks.put(Thread.currentThread(), stack);
        }
        return stack;
    }

    public static synchronized void push(ISequenceJoinPoint call) {
        getStack().add(call);
    }

    //returns the innermost unreturned call of the current thread, or null if there is none
    public static synchronized ISequenceJoinPoint peek() {
        ArrayList stack = getStack();
        return stack.isEmpty() ? null : (ISequenceJoinPoint) stack.get(stack.size() - 1);
    }

    public static synchronized ISequenceJoinPoint pop() {
        ArrayList stack = getStack();
        return stack.isEmpty() ? null : (ISequenceJoinPoint) stack.remove(stack.size() - 1);
    }

    //forgets the unreturned calls of all threads
    public static synchronized void clear() {
        stacks.clear();
    }
}
