package com.evvelix.aspect;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.TreeMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

//records the executions of the application's methods and constructors as calls and return calls in the
//JoinPointMap. The concrete aspect com.evvelix.inst.J2EEAspect of the aop.xml that the installers write
//defines anyExecution, and excludedPointcut when a database is chosen.
@Aspect
public abstract class ExecutionAspect {
    //the caller of the first call of a thread
    public static final String ACTOR = "Actor";

    //set while a value is turned into a string, so that the executions it causes are not recorded
    private static ThreadLocal renderingValue = new ThreadLocal();

    //set while a statement's execution is recorded, so that the driver's nested executions are not
    private static ThreadLocal executingStatement = new ThreadLocal();

    @Pointcut
    public abstract void anyExecution();

    //the executions which are not recorded as they are, such as those of a database driver
    @Pointcut("")
    public void excludedPointcut() {
    }

    @Around("anyExecution() && !excludedPointcut() && !within(com.evvelix..*)")
    public Object recordExecution(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        return record(thisJoinPoint, thisJoinPoint.getSignature().getDeclaringTypeName(), "");
    }

    //the sql given to a connection is kept with the statement it returns
    @AfterReturning(pointcut = "execution(* java.sql.Connection+.prepare*(String, ..)) && args(sql, ..)",
                    returning = "statement")
    public void keepStatementSQL(String sql, Object statement) {
        if (statement instanceof Statement) {
            JoinPointMap.setStatementSQLPair((Statement) statement, sql);
        }
    }

    @Before("execution(* java.sql.PreparedStatement+.set*(int, *, ..)) && this(statement) && args(index, value, ..)")
    public void keepParameter(PreparedStatement statement, int index, Object value) {
        if (JoinPointMap.getAddJoinPoint()) {
            JoinPointMap.setPreparedStatementParamsPair(statement, JoinPointMap.getCurrentThreadId(), index,
                                                        String.valueOf(value));
        }
    }

    //a statement's execution is recorded once, as a call to the statement's class carrying the sql and its parameters
    @Around("execution(* java.sql.Statement+.execute*(..)) && this(statement)")
    public Object recordStatement(ProceedingJoinPoint thisJoinPoint, Statement statement) throws Throwable {
        if (executingStatement.get() != null) {
            return thisJoinPoint.proceed();
        }
        Object[] args = thisJoinPoint.getArgs();
        String sql = args.length > 0 && args[0] instanceof String ? (String) args[0] : JoinPointMap.getStatementSQL(statement);
        if (statement instanceof PreparedStatement) {
            TreeMap parameters = JoinPointMap.removePreparedStatementParamsForThread((PreparedStatement) statement,
                                                                                    JoinPointMap.getCurrentThreadId());
            if (!parameters.isEmpty()) {
                sql = sql + " " + parameters;
            }
        }
        executingStatement.set(Boolean.TRUE);
        try {
            return record(thisJoinPoint, statement.getClass().getName(), sql);
        }
        finally {
            executingStatement.set(null);
        }
    }

    private Object record(ProceedingJoinPoint thisJoinPoint, String targetClass, String sql) throws Throwable {
        if (!JoinPointMap.getAddJoinPoint() || renderingValue.get() != null) {
            return thisJoinPoint.proceed();
        }
        ISequenceJoinPoint caller = UnReturnedCallStack.peek();
        String thisClass = caller == null ? ACTOR : caller.getTargetClass();
        Signature signature = thisJoinPoint.getSignature();
        CallSignature callSignature = new CallSignature(signature.toLongString(), signature.toString());
        String[] argumentValues = getArgumentValues(thisJoinPoint.getArgs());
        StackJoinPoint call;
        synchronized (JoinPointMap.class) {
            long index = JoinPointMap.getJPIndex();
            call = createJoinPoint(index, false, callSignature, thisClass, targetClass, sql, index,
                                   thisJoinPoint.getSourceLocation().getLine(),
                                   thisJoinPoint.getSourceLocation().getWithinType().getName(), argumentValues, null,
                                   null);
            add(call);
        }
        UnReturnedCallStack.push(call);
        Object result = null;
        Throwable thrown = null;
        try {
            result = thisJoinPoint.proceed();
            return result;
        }
        catch (Throwable t) {
            thrown = t;
            throw t;
        }
        finally {
            //a call which was cleared away while it ran records no return call
            if (UnReturnedCallStack.peek() == call) {
                UnReturnedCallStack.pop();
                if (JoinPointMap.getAddJoinPoint()) {
                    String returnValue = thrown == null ? toValue(result) : null;
                    String exception = thrown == null ? null : toValue(thrown);
                    synchronized (JoinPointMap.class) {
                        StackJoinPoint returnCall = createJoinPoint(JoinPointMap.getJPIndex(), true, callSignature,
                                                                    thisClass, targetClass, "", call.getIndex(),
                                                                    call.getLineNumber(), call.getWithinType(), null,
                                                                    returnValue, exception);
                        close(call, returnCall);
                        add(returnCall);
                    }
                }
            }
        }
    }

    //the call and its return call point at each other
    protected void close(StackJoinPoint call, StackJoinPoint returnCall) {
        returnCall.setMatchingJoinPoint(call);
        call.setMatchingJoinPoint(returnCall);
    }

    //adds the call or return call to the list of the thread and to the merged list of all threads
    private void add(StackJoinPoint jp) {
        List removed = JoinPointMap.getJoinPointList().add(jp);
        addToMergedJPList(jp, removed);
    }

    protected void addToMergedJPList(ISequenceJoinPoint jp, List removedLoopCalls) {
        JoinPointMap.addToMergedJPList(jp);
        JoinPointMap.removeFromMergedJPList(removedLoopCalls);
    }

    //a call without execution data
    protected StackJoinPoint createJoinPoint(long index, boolean returnCall, CallSignature callSignature,
                                             String thisClass, String targetClass, String sql, long uniqueCallCode,
                                             int lineNumber, String withinType, String[] argumentValues,
                                             String returnValue, String exception) {
        return new StackJoinPoint(index, returnCall, callSignature, thisClass, targetClass, sql, 0, uniqueCallCode, 0,
                                  JoinPointMap.getCurrentThreadId(), lineNumber, withinType);
    }

    //the values which the calls carry, none without execution data
    protected String[] getArgumentValues(Object[] args) {
        return null;
    }

    protected String toValue(Object value) {
        return null;
    }

    //turns a value into a string without recording the executions that this causes
    protected static String render(Object value) {
        renderingValue.set(Boolean.TRUE);
        try {
            return String.valueOf(value);
        }
        catch (Throwable t) {
            return value.getClass().getName();
        }
        finally {
            renderingValue.set(null);
        }
    }
}
