package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmConfiguration: names a Realm (default "default.realm") and the
 * optional asset file that fills it when it is first opened in the process (see Realm for the
 * file's format). deleteRealmIfMigrationNeeded is kept but changes nothing: the stand-in's store
 * has no schema versions to migrate.
 */
public class RealmConfiguration {
    final String name;
    final String assetFile;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        assetFile = builder.assetFile;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private String name = "default.realm";
        private String assetFile;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder assetFile(String assetFile) {
            this.assetFile = assetFile;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
