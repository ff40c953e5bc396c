/*
 * Declares an empty public class with no fields or methods.
 */
package com.evvelix.ltw;

public class InstallData {

}
