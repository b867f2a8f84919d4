package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmConfiguration: names a Realm (default "default.realm") and the
 * optional asset file that fills it when it is first opened in the process (see Realm for the
 * file's format). deleteRealmIfMigrationNeeded changes nothing: the stand-in's store has no schema
 * versions to migrate.
 */
public class RealmConfiguration {
    String name = "default.realm";
    String assetFile;

    public static class Builder {
        private final RealmConfiguration configuration = new RealmConfiguration();

        /**
         * A null or empty name is accepted here; Realm throws for it.
         */
        public Builder name(String name) {
            configuration.name = name;
            return this;
        }

        public Builder assetFile(String assetFile) {
            configuration.assetFile = assetFile;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return configuration;
        }
    }
}
