/*
 * Retrofit interface for the market endpoints; each method returns an unexecuted Call that the
 * caller enqueues or executes, with callbacks posted to the main thread by FluidRequest's
 * executor. Every request sends the given token unchanged in the Authorization header.
 */
package it.dramefen.mercatino.http

import com.google.gson.JsonObject

import it.dramefen.mercatino.http.dto.MercatinoBean
import it.dramefen.mercatino.http.dto.SegnalazioneResponse
import it.dramefen.mercatino.http.dto.SegnalazioniDTO

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface MercatinoService {

    @POST(FluidRequest.MERCATINI_LIST_URL)
    fun mercatiniList(
        @Header("Authorization") token: String
    ): Call<List<MercatinoBean>>

    /**
     * Text fields travel as RequestBody parts, while lat and lon go through the Gson converter as
     * JSON numbers; a null file part is left out, so a report can be sent without an attachment.
     */
    @Multipart
    @POST(FluidRequest.SEGNALAZIONE_URL)
    fun mercatinoSegnalazione(
        @Header("Authorization") token: String,
        @Part("name") name: RequestBody,
        @Part("specializzazione") spec: RequestBody,
        @Part("description") description: RequestBody,
        @Part("lat") lat: Double,
        @Part("lon") lon: Double,
        @Part("address") address: RequestBody,
        @Part("region") region: RequestBody,
        @Part("city") city: RequestBody,
        @Part("website") website: RequestBody,
        @Part file: MultipartBody.Part?
    ): Call<SegnalazioneResponse>

    /**
     * The id list is sent as a JSON array, and null ids become JSON nulls.
     */
    @POST(FluidRequest.MERCATINI_CHECK_SEGNALAZIONE)
    fun checkSegnalazioni(
        @Header("Authorization") token: String,
        @Body markets: List<Long?>
    ): Call<List<SegnalazioniDTO>>

    /**
     * Retrofit rejects a null mercatinoId with IllegalArgumentException, because path values must
     * not be null.
     */
    @POST(FluidRequest.MERCATINI_DELETE)
    fun deleteMarket(
        @Header("Authorization") token: String,
        @Path("mercatinoId") mercatinoId: Long?,
        @Body segnalazione: SegnalazioniDTO
    ) : Call<SegnalazioneResponse>

    /**
     * The reply is kept as a raw JsonObject instead of being mapped to a DTO.
     */
    @GET(FluidRequest.MERCATINI_INFO_URL)
    fun appUpdate(
        @Header("Authorization") token: String
    ): Call<JsonObject>
}
