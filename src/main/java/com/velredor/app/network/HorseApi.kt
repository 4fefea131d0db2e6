/*
 * Declares the Retrofit service for the server. Each method maps to one path relative to the base
 * URL that BaseViewModel gives the builder, and returns an RxJava2 Observable that emits the
 * converted body once and completes. Callers such as TeamViewModel subscribe on the io scheduler
 * and observe on the main thread. Replies come in three shapes: raw JsonObject that the caller
 * reads key by key, PostResponse for writes that return an id, and typed list or single responses
 * for cycles, visits and therapy. Path values are placed into the URL, URL-encoded, by Retrofit's
 * Path annotation.
 */
package com.velredor.app.network

import com.velredor.app.data.model.Breeder
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.model.EcVisit
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.EstrousCycleListResponse
import com.velredor.app.data.model.EstrousCycleOpen
import com.velredor.app.data.model.EstrousCycleResponse
import com.velredor.app.data.model.PostCreateTeam
import com.velredor.app.data.model.PostJoinTeam
import com.velredor.app.data.model.PostResponse
import com.velredor.app.data.model.PrVisit
import com.velredor.app.data.model.PrVisitResponse
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.data.model.PregnancyCycleResponse
import com.velredor.app.data.model.PregnancyCycleResponseSingle
import com.velredor.app.data.model.Stallion
import com.velredor.app.data.model.StallionSemenTypeUpdate
import com.velredor.app.data.model.Therapy
import com.velredor.app.data.model.TherapyCategory
import com.velredor.app.data.model.TherapyCategoryDeletePost
import com.velredor.app.data.model.TherapyCategorySingleResponse
import com.velredor.app.data.model.TherapyResponse
import com.velredor.app.data.model.Treatment
import com.velredor.app.data.post.DeletePost
import com.velredor.app.data.post.LoginPost
import com.velredor.app.data.post.SubscriptionPost
import com.velredor.app.data.post.UserRegister
import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The server's REST API. Every call but login and register carries the bearer token; writes send
 * a body, deletes the id in a DeletePost.
 */
interface HorseApi {
    /**
     * There is no Authorization header. The reply is an untyped JsonObject, so its fields are only
     * checked where the caller reads them.
     */
    @POST("user/login")
    fun login(@Body post: LoginPost): Observable<JsonObject>

    @POST("user/register")
    fun postRegister(@Body user: UserRegister): Observable<JsonObject>

    /**
     * The bearer parameter is the whole header value, not just the token. In TeamViewModel it
     * comes from Utils.getBearer().
     */
    @GET("user/{id}")
    fun getUserInfo(@Header("Authorization") bearer: String, @Path("id") userId: String): Observable<JsonObject>

    @POST("user/subscription")
    fun updateUserSubscription(@Header("Authorization") bearer: String, @Body subscription: SubscriptionPost): Observable<JsonObject>

    /**
     * The Part has no name in the annotation, which Retrofit allows only for MultipartBody.Part.
     * The part's own form-data name and content type are therefore set by whoever builds it.
     */
    @Multipart
    @POST("image/upload")
    fun uploadPhoto(@Header("Authorization") bearer: String, @Part image: MultipartBody.Part): Observable<JsonObject>

    /**
     * Looks teams up by invite code. TeamViewModel maps document.records as an array of Team, so
     * an unknown code can yield an empty list rather than an error.
     */
    @GET("team/code/{code}")
    fun getTeam(@Header("Authorization") bearer: String, @Path("code") code: String): Observable<JsonObject>

    /**
     * Unlike the code lookup, TeamViewModel parses document here as one Team object.
     */
    @GET("team/{id}")
    fun getTeamDetails(@Header("Authorization") bearer: String, @Path("id") teamId: String): Observable<JsonObject>

    /**
     * Typed as PostResponse. TeamViewModel checks its status field directly instead of through
     * BaseViewModel.isSuccess.
     */
    @POST("team/add")
    fun addTeam(@Header("Authorization") bearer: String, @Body team: PostCreateTeam): Observable<PostResponse>

    /**
     * PostJoinTeam carries the team_id that TeamViewModel stores in joiningTeamId before the call
     * is made.
     */
    @POST("team/join")
    fun joinTeam(@Header("Authorization") bearer: String, @Body join: PostJoinTeam): Observable<PostResponse>

    /**
     * Stallions, broodmares and breeders each have an owner lookup and a team lookup. Both return
     * the same kind of list, keyed by a different id.
     */
    @GET("stallion/owner/{id}")
    fun getStallionByOwner(@Header("Authorization") bearer: String, @Path("id") ownerId: String): Observable<JsonObject>

    @GET("stallion/team/{id}")
    fun getStallionByTeam(@Header("Authorization") bearer: String, @Path("id") teamId: String): Observable<JsonObject>

    @POST("stallion/add")
    fun addStallion(@Header("Authorization") bearer: String, @Body stallion: Stallion): Observable<JsonObject>

    /**
     * This method and updateStallionSemenType post to the same path. Here the body is the whole
     * Stallion; there it is only a StallionSemenTypeUpdate.
     */
    @POST("stallion/update")
    fun updateStallion(@Header("Authorization") bearer: String, @Body stallion: Stallion): Observable<JsonObject>

    /**
     * Gson leaves out null fields by default, so only the fields set in the smaller body are sent.
     */
    @POST("stallion/update")
    fun updateStallionSemenType(@Header("Authorization") bearer: String, @Body update: StallionSemenTypeUpdate): Observable<JsonObject>

    @POST("stallion/delete")
    fun deleteStallion(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<JsonObject>

    @GET("broodmare/owner/{id}")
    fun getBroodmareByOwner(@Header("Authorization") bearer: String, @Path("id") ownerId: String): Observable<JsonObject>

    @GET("broodmare/team/{id}")
    fun getBroodmareByTeam(@Header("Authorization") bearer: String, @Path("id") teamId: String): Observable<JsonObject>

    /**
     * Lists the broodmares linked to one breeder.
     */
    @GET("broodmare/breeder/{id}")
    fun getBroodmareByBreeder(@Header("Authorization") bearer: String, @Path("id") breederId: String): Observable<JsonObject>

    @POST("broodmare/add")
    fun addBroodmare(@Header("Authorization") bearer: String, @Body broodmare: Broodmare): Observable<JsonObject>

    @POST("broodmare/update")
    fun updateBroodmare(@Header("Authorization") bearer: String, @Body broodmare: Broodmare): Observable<JsonObject>

    @POST("broodmare/delete")
    fun deleteBroodmare(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<JsonObject>

    @GET("breeder/owner/{id}")
    fun getBreederByOwner(@Header("Authorization") bearer: String, @Path("id") ownerId: String): Observable<JsonObject>

    @GET("breeder/team/{id}")
    fun getBreederByTeam(@Header("Authorization") bearer: String, @Path("id") teamId: String): Observable<JsonObject>

    /**
     * Fetches a single breeder by its own id rather than by owner or team.
     */
    @GET("breeder/{id}")
    fun getBreederById(@Header("Authorization") bearer: String, @Path("id") id: String): Observable<JsonObject>

    @POST("breeder/add")
    fun addBreeder(@Header("Authorization") bearer: String, @Body breeder: Breeder): Observable<JsonObject>

    @POST("breeder/update")
    fun updateBreeder(@Header("Authorization") bearer: String, @Body breeder: Breeder): Observable<JsonObject>

    @POST("breeder/delete")
    fun deleteBreeder(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<JsonObject>

    /**
     * Estrous cycles are typed: a list response by broodmare and a single response by cycle id.
     */
    @GET("estrous_cycle/broodmare/{id}")
    fun getEstrousCycleByBroodmareId(@Header("Authorization") bearer: String, @Path("id") broodmareId: String): Observable<EstrousCycleListResponse>

    @GET("estrous_cycle/{id}")
    fun getEstrousCycleById(@Header("Authorization") bearer: String, @Path("id") id: String): Observable<EstrousCycleResponse>

    /**
     * Add sends the smaller EstrousCycleOpen body, while update sends the whole EstrousCycle. Both
     * reply with PostResponse, whose document holds the new id after an add.
     */
    @POST("estrous_cycle/add")
    fun addEstrousCycle(@Header("Authorization") bearer: String, @Body cycle: EstrousCycleOpen): Observable<PostResponse>

    @POST("estrous_cycle/update")
    fun updateEstrousCycle(@Header("Authorization") bearer: String, @Body cycle: EstrousCycle): Observable<PostResponse>

    /**
     * Visits of an estrous cycle come back as raw JsonObject, unlike pregnancy visits, which are
     * typed as PrVisitResponse.
     */
    @GET("ec_visit/estrous_cycle/{id}")
    fun getEcVisitsByEstrousCycle(@Header("Authorization") bearer: String, @Path("id") estrousCycleId: String): Observable<JsonObject>

    @POST("ec_visit/add")
    fun addEcVisits(@Header("Authorization") bearer: String, @Body visit: EcVisit): Observable<JsonObject>

    @POST("ec_visit/update")
    fun updateEcVisit(@Header("Authorization") bearer: String, @Body visit: EcVisit): Observable<JsonObject>

    @POST("ec_visit/delete")
    fun deleteEcVisit(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<JsonObject>

    /**
     * Pregnancy cycles have a list response by broodmare and a separate single response by cycle
     * id.
     */
    @GET("pregnancy_cycle/broodmare/{id}")
    fun getPregnancyCycleByBroodmare(@Header("Authorization") bearer: String, @Path("id") broodmareId: String): Observable<PregnancyCycleResponse>

    @GET("pregnancy_cycle/{id}")
    fun getPregnancyCycleById(@Header("Authorization") bearer: String, @Path("id") id: String): Observable<PregnancyCycleResponseSingle>

    /**
     * Pregnancy cycle writes use mixed reply types: add and delete return JsonObject, while update
     * returns PostResponse.
     */
    @POST("pregnancy_cycle/add")
    fun addPregnancyCycle(@Header("Authorization") bearer: String, @Body cycle: PregnancyCycle): Observable<JsonObject>

    @POST("pregnancy_cycle/update")
    fun updatePregnancyCycle(@Header("Authorization") bearer: String, @Body cycle: PregnancyCycle): Observable<PostResponse>

    @POST("pregnancy_cycle/delete")
    fun deletePregnancyCycle(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<JsonObject>

    /**
     * Returns one page as PrVisitDocument. No pageno or pagesize query is sent here, unlike
     * therapy_category.
     */
    @GET("pr_visit/pregnancy_cycle/{id}")
    fun getPrVisitsByPrCycle(@Header("Authorization") bearer: String, @Path("id") prCycleId: String): Observable<PrVisitResponse>

    /**
     * Gson writes the PrVisit properties under their snake_case names and leaves nulls out by
     * default. A new visit with a null id is therefore sent without an id key.
     */
    @POST("pr_visit/add")
    fun addPrVisits(@Header("Authorization") bearer: String, @Body visit: PrVisit): Observable<PostResponse>

    @POST("pr_visit/update")
    fun updatePrVisit(@Header("Authorization") bearer: String, @Body visit: PrVisit): Observable<PostResponse>

    /**
     * This is the only delete typed as PostResponse. The other deletes return JsonObject.
     */
    @POST("pr_visit/delete")
    fun deletePrVisit(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<PostResponse>

    @GET("treatment/owner/{id}")
    fun getTreatmentsByOwnerId(@Header("Authorization") bearer: String, @Path("id") ownerId: String): Observable<JsonObject>

    /**
     * Treatments can be listed by owner or by estrous cycle. Both come back as raw JsonObject.
     */
    @GET("treatment/estrous_cycle/{id}")
    fun getTreatmentsByEstrousCycle(@Header("Authorization") bearer: String, @Path("id") estrousCycleId: String): Observable<JsonObject>

    /**
     * The visit link is sent under the key ec_visit because of the SerializedName on
     * Treatment.ecVisitId.
     */
    @POST("treatment/add")
    fun addTreatment(@Header("Authorization") bearer: String, @Body treatment: Treatment): Observable<JsonObject>

    @POST("treatment/update")
    fun updateTreatment(@Header("Authorization") bearer: String, @Body treatment: Treatment): Observable<JsonObject>

    @POST("treatment/delete")
    fun deleteTreatment(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<JsonObject>

    /**
     * This is the only paged query. Page and size become the pageno and pagesize query parameters.
     */
    @GET("therapy_category")
    fun getAllTherapyCategory(@Header("Authorization") bearer: String, @Query("pageno") page: Int, @Query("pagesize") size: Int): Observable<JsonObject>

    /**
     * Reads one category into TherapyCategorySingleResponse.
     */
    @GET("therapy_category/{id}")
    fun getTherapyCategoryById(@Header("Authorization") bearer: String, @Path("id") id: String): Observable<TherapyCategorySingleResponse>

    @POST("therapy_category/add")
    fun addTherapyCategory(@Header("Authorization") bearer: String, @Body category: TherapyCategory): Observable<JsonObject>

    /**
     * Category deletion takes its own TherapyCategoryDeletePost body rather than DeletePost.
     */
    @POST("therapy_category/delete")
    fun deleteTherapyCategory(@Header("Authorization") bearer: String, @Body post: TherapyCategoryDeletePost): Observable<JsonObject>

    /**
     * Therapy is fetched by the id of its estrous cycle and parsed into TherapyResponse.
     */
    @GET("therapy/estrous_cycle/{id}")
    fun getTherapyByEsCycleId(@Header("Authorization") bearer: String, @Path("id") esCycleId: String): Observable<TherapyResponse>

    @POST("therapy/add")
    fun addTherapy(@Header("Authorization") bearer: String, @Body therapy: Therapy): Observable<JsonObject>

    @POST("therapy/update")
    fun updateTherapy(@Header("Authorization") bearer: String, @Body therapy: Therapy): Observable<JsonObject>

    @POST("therapy/delete")
    fun deleteTherapy(@Header("Authorization") bearer: String, @Body post: DeletePost): Observable<JsonObject>
}
