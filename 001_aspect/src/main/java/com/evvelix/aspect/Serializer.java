package com.evvelix.aspect;

//holds the flag that JoinPointMap.stopTracing reads
public class Serializer {
    public static boolean o;
}
