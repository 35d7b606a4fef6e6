/*
 * Realm-persisted report that repeats MercatinoItem's fields and adds its own segnalazioneId, the
 * target market's id in mercatinoToUpdateId, and free-text report kind and state.
 */
package it.dramefen.mercatino.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class SegnalazioneMercatinoItem : RealmObject() {

    /**
     * Unique key: Realm rejects a second object with the same id unless it is written as an
     * update.
     */
    @PrimaryKey
    var id: Long? = null
    var segnalazioneId: Long? = null
    var mercatinoToUpdateId: Long? = null
    var name: String? = null
    var description: String? = null
    var regione: String? = null
    var prov: String? = null
    var address: String? = null
    var type: String? = null
    var specializzazione: String? = null
    var lat: Double? = null
    var lon: Double? = null
    var startDate: Date? = null
    var endTime: Date? = null
    var phone: String? = null
    var webSite: String? = null
    var imageUrl: String? = null
    var nextOpening : Boolean? = null
    var mq : Int? = null
    var visible : Boolean? = null
    var tipoSegnazione: String? = null
    var stato: String? = null

}
