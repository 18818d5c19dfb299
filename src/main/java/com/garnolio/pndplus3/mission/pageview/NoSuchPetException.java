/*
 * A checked exception type that adds no fields or messages.
 */
package com.garnolio.pndplus3.mission.pageview;

public class NoSuchPetException extends Exception { }
