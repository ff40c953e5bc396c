/*
 * Calls the static methods of com.evvelix.aspect.JoinPointMap through reflection, so the aspect
 * jar is not needed at compile time. The class is looked up again on every call. Each wrapper
 * prints a message on failure and falls back to a default instead of throwing.
 */
package com.evvelix.ltw;

import java.lang.reflect.Method;

/**
 * Calls static methods of com.evvelix.aspect.JoinPointMap by reflection, so this class loads
 * even when that jar is absent. Every failure is printed, and the method falls back to a default.
 */
public class JoinPointMapReflector{

    /**
     * Returns null when the class cannot be loaded; every caller checks for null before using it.
     */
    private static Class getJoinPointMap(){
        Class jointPointMapClass = null;
        try{
            jointPointMapClass = Class.forName("com.evvelix.aspect.JoinPointMap");
        }
        catch(ClassNotFoundException e){
            System.out.println("Fatal error. Did you verify the installation of EvveLix? EvveLixAspect.jar should be in classpath.");
        }

        return jointPointMapClass;
    }

    public static void setAddJoinPoint(boolean b){
        Class jointPointMapClass = getJoinPointMap();
        if(jointPointMapClass == null)
            return;

        try{
            Method m = jointPointMapClass.getMethod("setAddJoinPoint", new Class[]{boolean.class});
            // The receiver is null because the target method is static, and the flag is boxed to
            // match the boolean parameter type.
            m.invoke(null, new Object[]{new Boolean(b)});
        }
        catch(Exception e){
            System.out.println("Fatal error. Error calling JoinPointMapReflector.setAddJoinPoint(boolean)");
        }
    }

    public static String[][] writeToFile(String name){
        // Default result is an empty two-dimensional array, returned when the class is missing or
        // the call fails, including a result that cannot be cast.
        String[][] jps = new String[][]{};

        Class jointPointMapClass = getJoinPointMap();
        if(jointPointMapClass == null)
            return jps;

        try{
            Method m = jointPointMapClass.getMethod("writeToFile", new Class[]{String.class});
            Object result = m.invoke(null, new Object[]{name});
            jps = (String[][])result;
        }
        catch(Exception e){
            System.out.println("Fatal error. Error calling JoinPointMapReflector.writeToFile(String)");
        }
        return jps;
    }

    public static boolean isEmpty(){
        // Defaults to true, so a missing class or a failed call reports the map as empty.
        boolean b = true;

        Class jointPointMapClass = getJoinPointMap();
        if(jointPointMapClass == null)
            return b;

        try{
            Method m = jointPointMapClass.getMethod("isEmpty", new Class[]{});
            Object result = m.invoke(null, (Object[])null);
            b = ((Boolean)result).booleanValue();
        }
        catch(Exception e){
            System.out.println("Fatal error. Error calling JoinPointMapReflector.isEmpty()");
        }
        return b;
    }

    public static void clear(){
        Class jointPointMapClass = getJoinPointMap();
        if(jointPointMapClass == null)
            return;

        try{
            Method m = jointPointMapClass.getMethod("clear", new Class[]{});
            m.invoke(null, (Object[])null);
        }
        catch(Exception e){
            System.out.println("Fatal error. Error calling JoinPointMapReflector.clear()");
        }
    }

    /**
     * Runs each wrapper once, in order, with a placeholder file name.
     */
    public static void main(String[] args)throws Exception{
        JoinPointMapReflector.setAddJoinPoint(true);
        JoinPointMapReflector.clear();
        JoinPointMapReflector.isEmpty();
        JoinPointMapReflector.writeToFile("fileName");
    }
}
