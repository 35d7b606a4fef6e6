/*
 * Realm-persisted per-user state for one market, holding the visit flag, rating, notes and review;
 * visited and rate start at false and 0.
 */
package it.dramefen.mercatino.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MercatinoUser: RealmObject() {

    @PrimaryKey
    var id : Long? = null
    var visited : Boolean = false
    var rate : Int = 0
    var name : String? = null
    var note : String? = null
    var recensione : String? = null

}
