// Stand-in for Realm Java's RealmPrimaryKeyConstraintException (duplicate primary key).
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends IllegalArgumentException {
    public RealmPrimaryKeyConstraintException(String message) { super(message); }
}
