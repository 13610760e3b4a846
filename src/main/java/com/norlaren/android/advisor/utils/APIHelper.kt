/*
 * Fetches a daily forecast asynchronously and turns the first day's weather into a state-handler
 * event. getWeather builds the call through WeatherbitAPI.getTask and enqueues it. In onResponse,
 * a missing body shows a toast and stops. Otherwise the leading digit of the weather code is
 * checked against the thunder and rain digit lists, and on a match a pooled notification event is
 * passed to EngineService's state handler.
 */
package com.norlaren.android.advisor.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.norlaren.android.advisor.service.EngineService
import com.norlaren.android.advisor.states.NotificationEventPool
import com.norlaren.android.advisor.states.StateSwitchTrigger
import com.norlaren.android.advisor.utils.api.WeatherbitAPI
import com.norlaren.android.advisor.utils.api.WeatherbitResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class APIHelper {
    companion object {

        /**
         * days sets the forecast length, but only the first day is read; context is used only for
         * the toast.
         */
        fun getWeather(lat: String, lon: String, days: Int, context: Context) {
            val task = WeatherbitAPI.getTask(lat, lon, days)

            task.enqueue(object : Callback<WeatherbitResponse> {

                override fun onResponse(call: Call<WeatherbitResponse>,
                                        response: Response<WeatherbitResponse>) {
                    val result: WeatherbitResponse? = response.body()
                    // Retrofit leaves body() null for a non-success HTTP status as well as for an
                    // empty reply.
                    if (result == null) {
                        try {
                            Toast.makeText(context.applicationContext,
                                "Не удалось получить прогноз погоды",
                                Toast.LENGTH_LONG).show()
                        }
                        catch (e: Exception) {}
                        return
                    }

                    //the first digit of the weather code selects the weather group
                    val weather_code: Int = result.data[0].weather.code
                    // Example: code 502 gives "502", then "5", which means rain; 200 gives "2",
                    // which means thunder; 800 gives "8", which matches nothing and sends no
                    // event.
                    val weather_section_code: String = weather_code.toString().first().toString()
                    Log.i("Weather", "Weather code: " + weather_code.toString() + " : " + weather_section_code)
                    // Thunder is checked first, and the two lists share no digit, so at most one
                    // event is sent per response.
                    when {
                        WeatherbitAPI.WEATHERBIT_THUNDER_CODES.contains(weather_section_code) -> {
                            EngineService.getInstance().stateHandler.onEvent(
                                    NotificationEventPool.getInstance().acquire()!!.update(
                                        StateSwitchTrigger.WeatherThunder, 0, 0).setStartTrigger(null).setSoundVolume(1.0f), 0)
                        }
                        WeatherbitAPI.WEATHERBIT_RAIN_CODES.contains(weather_section_code) -> {
                            EngineService.getInstance().stateHandler.onEvent(
                                    NotificationEventPool.getInstance().acquire()!!.update(
                                        StateSwitchTrigger.WeatherRain, 0, 0).setStartTrigger(null).setSoundVolume(1.0f), 0)
                        }
                    }
                }

                override fun onFailure(call: Call<WeatherbitResponse>, t: Throwable) {}
            })
        }
    }
}
