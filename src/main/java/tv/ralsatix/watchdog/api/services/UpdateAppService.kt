/*
 * Retrofit interface for the update flow: one call fetches version metadata as AppUpdateResponse
 * from a full URL, the other downloads a file.
 */
package tv.ralsatix.watchdog.api.services

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

import tv.ralsatix.watchdog.entities.AppUpdateResponse

interface UpdateAppService {
    @GET
    fun checkAppUpdate(@Url url: String): Observable<AppUpdateResponse>

    @Streaming
    @GET
    fun download(@Url url: String): Observable<Response<ResponseBody>>
}
