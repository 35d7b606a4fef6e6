/*
 * Application subclass that installs MultiDex before anything else runs, then on creation starts
 * Firebase, makes a named Realm database the default, and builds the shared HTTP client.
 */
package it.dramefen.mercatino

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.google.firebase.FirebaseApp

import io.realm.Realm
import io.realm.RealmConfiguration

import it.dramefen.mercatino.http.FluidRequest

/**
 * application class che gestice il multidex gli sdk di realm e firebase
 */
class MercatinoApplication: Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        Realm.init(this);
        // Bumping the schema version wipes the local Realm file instead of migrating it, so stored
        // data is lost on any schema change.
        val config = RealmConfiguration.Builder()
            .name("market_dramefen.realm")
            .schemaVersion(2)
            .deleteRealmIfMigrationNeeded()
            .build();
        Realm.setDefaultConfiguration(config);
        // Must run before any request, since FluidRequest.getInstance reads the lateinit client
        // that this call fills.
        FluidRequest.initClient(this)
    }
}
