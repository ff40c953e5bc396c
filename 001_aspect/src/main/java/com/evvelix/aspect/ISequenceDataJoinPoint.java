package com.evvelix.aspect;

//marks a joinpoint which carries execution data: argument values, the return value or exception
//and the start and end times
public interface ISequenceDataJoinPoint extends ISequenceJoinPoint {
}
