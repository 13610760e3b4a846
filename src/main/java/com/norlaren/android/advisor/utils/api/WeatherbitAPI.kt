/*
 * Describes and builds the daily-forecast request that APIHelper uses. getTask reads the server
 * address from default shared preferences, falling back to the built-in URL. It then creates a
 * Retrofit client with a Gson converter and returns an unstarted call that the caller must enqueue
 * or execute.
 */
package com.norlaren.android.advisor.utils.api

import android.preference.PreferenceManager
import com.norlaren.android.advisor.AdvisorApplication

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface WeatherbitAPI {

    @GET("forecast/daily")
    fun getWeatherFromApi(@Query("lat") lat: String,
                          @Query("lon") lon: String,
                          @Query("days") days: Int,
                          @Query("key") key: String): Call<WeatherbitResponse>

    companion object {

        // These are compared with the first digit of a weather code as text; for example, 233
        // gives "2", and both "3" and "5" count as rain.
        val WEATHERBIT_THUNDER_CODES = arrayListOf("2")
        val WEATHERBIT_RAIN_CODES = arrayListOf("3", "5")

        private const val WEATHERBIT_API_BASE_URL = "https://api.weatherbit.io/v2.0/"
        /** The setting that holds the weather server's address, by default WEATHERBIT_API_BASE_URL. */
        const val PREF_BASE_URL = "pref_weather_url"
        private const val WEATHERBIT_API_KEY = "YOUR_WEATHERBIT_API_KEY"


        // A new OkHttpClient and Retrofit are built on each call, so a changed PREF_BASE_URL
        // applies to the next request; Retrofit requires that base URL to end with "/".
        fun getTask(lat: String, lon: String, days: Int): Call<WeatherbitResponse> {
            val httpClient = OkHttpClient.Builder()
            return Retrofit.Builder()
                .baseUrl(PreferenceManager.getDefaultSharedPreferences(AdvisorApplication.getInstance())
                    .getString(PREF_BASE_URL, WEATHERBIT_API_BASE_URL)!!)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build()).build()
                .create(WeatherbitAPI::class.java)
                .getWeatherFromApi(lat, lon, days, WEATHERBIT_API_KEY )
        }
    }
}
