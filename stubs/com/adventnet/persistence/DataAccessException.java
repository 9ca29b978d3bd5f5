// Stand-in for the persistence layer's checked exception: a database operation failed.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
