/*
 * Declares an empty public class with no fields or methods.
 */
package com.welrelor.b.entity;

public class Placeholder
{}
