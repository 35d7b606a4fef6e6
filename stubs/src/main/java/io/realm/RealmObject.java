// Stand-in for Realm Java's io.realm.RealmObject (base class of the app's model classes).
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** Store holding this object, null when unmanaged or deleted; transient, so never saved. */
    transient RealmStore realmStore;

    public final void deleteFromRealm() {
        RealmStore s = realmStore;
        if (s == null) throw new IllegalStateException("Object is unmanaged or deleted.");
        s.checkWrite();
        s.remove(this);
    }
}
