/*
 * Retrofit interface for a forecast whose path embeds API_KEY and the coordinates, returning the
 * raw response body.
 */
package com.norlaren.android.advisor.utils.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface DarkskyAPI {

    @GET("forecast/$API_KEY/{lat},{lon}")
    fun getWeatherFromApi(@Path("lat") lat: String,
                          @Path("lon") lon: String): Call<ResponseBody>

    companion object {
        const val API_KEY = "YOUR_DARKSKY_API_KEY"
    }
}
