/*
 * Builds a new MercatinoBean from a MercatinoItem by copying matching properties one by one, with
 * no checks or changes to the values.
 */
package it.dramefen.mercatino.utils

import it.dramefen.mercatino.http.dto.MercatinoBean
import it.dramefen.mercatino.model.MercatinoItem

object DtoConverter {
    /**
     * Each call returns a fresh bean with fourteen properties assigned directly from the item,
     * from address through mq. Any other bean property keeps the value MercatinoBean's constructor
     * gives it.
     */
    fun convertToDto(mercatinoItem: MercatinoItem): MercatinoBean {
        val mercatinoBean = MercatinoBean()
        mercatinoBean.address = mercatinoItem.address
        mercatinoBean.id = mercatinoItem.id
        mercatinoBean.name = mercatinoItem.name
        mercatinoBean.prov = mercatinoItem.prov
        mercatinoBean.phone = mercatinoItem.phone
        mercatinoBean.webSite = mercatinoItem.webSite
        mercatinoBean.lat = mercatinoItem.lat
        mercatinoBean.lon = mercatinoItem.lon
        mercatinoBean.visible = mercatinoItem.visible
        mercatinoBean.nextOpening = mercatinoItem.nextOpening
        mercatinoBean.imageUrl = mercatinoItem.imageUrl
        mercatinoBean.type = mercatinoItem.type
        mercatinoBean.specializzazione = mercatinoItem.specializzazione
        mercatinoBean.mq = mercatinoItem.mq
        return mercatinoBean
    }
}
