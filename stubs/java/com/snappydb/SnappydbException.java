// Stand-in for SnappyDB's exception (the served snappydb-lib needs an Android-only native
// library).
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }
}
