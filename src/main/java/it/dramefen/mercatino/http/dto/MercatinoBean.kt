/*
 * A mutable holder of seventeen nullable properties, each null until set: texts, ids, coordinates
 * as Double, two java.util.Date values, flags and an Int.
 */
package it.dramefen.mercatino.http.dto

import java.util.Date

class MercatinoBean {
    var id: Long? = null
    var name: String? = null
    var description: String? = null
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
    var nextOpening: Boolean? = null
    var mq: Int? = null
    var visible: Boolean? = null
}
