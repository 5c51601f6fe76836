package edu.cyverix.io;

/** Identifies a request so that it can be canceled. */
public class RequestToken {
}
