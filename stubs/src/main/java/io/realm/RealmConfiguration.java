// Stand-in for Realm Java's io.realm.RealmConfiguration (names the file of a Realm).
package io.realm;

import java.io.File;

public class RealmConfiguration {
    File file;
    long schemaVersion;
    boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration() {}

    public static class Builder {
        private final File dir = Realm.context().getFilesDir();
        private final RealmConfiguration c = new RealmConfiguration();
        private String name = "default.realm";

        public Builder name(String name) { this.name = name; return this; }
        /**
         * The version is only recorded; unlike Realm, no schema comparison or migration ever
         * happens.
         */
        public Builder schemaVersion(long version) { c.schemaVersion = version; return this; }
        public Builder deleteRealmIfMigrationNeeded() { c.deleteRealmIfMigrationNeeded = true; return this; }

        public RealmConfiguration build() {
            c.file = new File(dir, name);
            return c;
        }
    }
}
