/*
 * Gson mapping of the daily forecast reply: a city's coordinates and codes plus a list of per-day
 * entries, each holding a date and a weather icon, numeric code and description.
 */
package com.norlaren.android.advisor.utils.api

import com.google.gson.annotations.SerializedName

data class WeatherbitResponse(
        @SerializedName("data") val `data`: List<Data>,
        @SerializedName("city_name") val city_name: String,
        @SerializedName("lon") val lon: Double,
        @SerializedName("timezone") val timezone: String,
        @SerializedName("lat") val lat: Double,
        @SerializedName("country_code") val country_code: String,
        @SerializedName("state_code") val state_code: String) {

        data class Data(
                @SerializedName("valid_date") val valid_date: String,
                @SerializedName("weather") val weather: Weather) {

                data class Weather(
                        @SerializedName("icon") val icon: String,
                        @SerializedName("code") val code: Int,
                        @SerializedName("description") val description: String)
                }
}
