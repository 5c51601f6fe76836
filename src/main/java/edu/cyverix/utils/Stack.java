package edu.cyverix.utils;

/** A last-in first-out stack. */
public class Stack extends java.util.Stack {
}
