/*
 * Builds one shared OkHttpClient whose TLS trust comes from a PKCS12 keystore bundled as a raw
 * resource, then lazily wraps it in a cached Retrofit that hands out MercatinoService proxies.
 * initClient must run first: it fills the lateinit client and trustManager and clears any cached
 * Retrofit, so the next getInstance rebuilds against the new client. The base URL comes from a
 * system property when one is set, otherwise from the constant. The object also holds the relative
 * paths that MercatinoService annotations use.
 */
package it.dramefen.mercatino.http

import android.content.Context

import it.dramefen.mercatino.R

import java.security.KeyStore

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

object FluidRequest {

    const val BASE_URL = "https://203.0.113.10:5010/"
    lateinit var trustManager: X509TrustManager
    lateinit var client: OkHttpClient

    fun initClient(context: Context) {

        val trustStore = context.resources.openRawResource(R.raw.mercatino_keystore)

        val keyStore = KeyStore.getInstance("PKCS12")
        trustStore.use { keyStore.load(it, "KEYSTORE_PASSWORD".toCharArray()) }

        // Initialised with the bundled keystore, the factory's managers trust chains anchored in
        // that keystore rather than in the system store.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)

        val tms = tmf.trustManagers
        val trustManagers = getWrappedTrustManagers(tms)

        // OkHttp's sslSocketFactory overload needs the same X509TrustManager that backs the socket
        // factory, so the wrapped one is kept here.
        trustManager = trustManagers[0] as X509TrustManager

        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key managers means no client certificate is offered; null randomness selects
            // the default source.
            init(null, trustManagers, null)
        }

        val interceptor = HttpLoggingInterceptor()
        // BASIC logs only request and response lines, not headers or bodies.
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .build()
        // A new client needs a new Retrofit: a cached one would keep the old client and base URL.
        retrofit = null
    }

    private var retrofit: Retrofit? = null

    /**
     * Throws UninitializedPropertyAccessException if initClient has not run, because the lateinit
     * client is read when the instance is first built.
     */
    fun getInstance(): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("mercatino.baseUrl", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // As Retrofit does on Android: callbacks run on the main thread, also on a JVM host.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
        }
        return retrofit!!
    }


    /**
     * Each call asks the cached Retrofit for a fresh proxy of the service interface.
     */
    fun getMercatinoService(): MercatinoService = getInstance().create(MercatinoService::class.java)



    /**
     * CUSTOM METHOD FOR WRAP TRUST MANAGER
     */
    fun getWrappedTrustManagers(trustManagers: Array<TrustManager>): Array<TrustManager> {
        // Only the first manager from the factory is wrapped; the cast fails if that manager is
        // not an X509TrustManager.
        val originalTrustManager = trustManagers[0] as X509TrustManager
        return arrayOf(object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return originalTrustManager.acceptedIssuers
            }

            override fun checkClientTrusted(certs: Array<out X509Certificate>?, authType: String) {
                try {
                    if (certs != null && certs.isNotEmpty()) {
                        certs[0].checkValidity()
                    } else {
                        originalTrustManager.checkClientTrusted(certs, authType)
                    }
                } catch (e: CertificateException) {
                    Log.w("checkClientTrusted", e.toString())
                    e.printStackTrace()
                }
            }

            // The server chain is checked by the keystore-backed delegate; a failure is logged and
            // rethrown, so the TLS handshake aborts.
            override fun checkServerTrusted(certs: Array<out X509Certificate>?, authType: String) {
                try {
                    originalTrustManager.checkServerTrusted(certs, authType)
                } catch (e: CertificateException) {
                    Log.w("checkServerTrusted", e.toString())
                    throw e
                }
            }
        })
    }

    /**
     * DEFINE URL
     */

    const val MERCATINI_DELETE = "/mercatino/{mercatinoId}/delete"

    /**
     * Without a leading slash these resolve under the base URL's path; a leading slash, as in the
     * delete path, resolves from the host root.
     */
    const val MERCATINI_LIST_URL = "mercatino/all"
    const val SEGNALAZIONE_URL = "mercatino/segnalazione"
    const val MERCATINI_CHECK_SEGNALAZIONE = "checkSegnalazioni"
    const val MERCATINI_INFO_URL = "info"
}
