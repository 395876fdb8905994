/*
 * Declares the service's HTTP endpoints as a Retrofit interface; Retrofit builds the
 * implementation that sends each request, and the interface itself holds no state and imposes no
 * call order. Most methods return an RxJava Observable that makes the call when subscribed and
 * emits the converted body. A few instead return a raw ResponseBody for streaming, a Response for
 * status and header checks, or a plain Call. Several methods target one endpoint with different
 * parameter subsets, such as the eight updateBoard variants, the two addCarouselFavorites and two
 * optoutCarouselFavorite forms, and the flagItem and sectionSearch families.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Header;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import retrofit2.http.POST;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FlipboardApi {

    /**
     * Each MentionLink goes out as its own link field, turned into text by Retrofit's string
     * converter (toString unless a converter factory supplies one). force travels in the query
     * string, while the other values are form-encoded in the body.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> postReply(@Field("oid") String oid, @Field("text") String text, @Field("link") List<MentionLink> links, @Field("parent") String parent, @Query("force") boolean force);

    /**
     * Sends only the privacy flag to the same endpoint that updateAccountProfile uses with its
     * full field set.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> proxyUpdateAccountProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    /**
     * The leading slash makes this path replace the base URL's path rather than extend it.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> proxyGetEduUsers();

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    /**
     * Shares addCarouselFavorites with addFavorites. This form sends one sections field per list
     * entry, while addFavorites sends one section id with its title and image.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavoritesWithSections(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * The headers declare the body as deflate-compressed form data, but Retrofit does not compress
     * it, so the caller must pass an already deflated RequestBody. A null revision omits that
     * query parameter.
     */
    @POST("v1/social/putState/{uid}?type=user")
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody body);

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> unjoinCommunity(@Query("target") String target);

    /**
     * Has no {uid} segment and sends the email as a query parameter of the POST, not in a body.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * The body is sent as given, so the caller sets its content type; type=Avatar is fixed in the
     * path.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody body);

    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getUpdatedFeed(@Query("sections") String sections);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembership(@Query("ownerid") String ownerId);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuideRatings(@Query("section") String section);

    /**
     * A null revision leaves the revision query out. type=user is fixed here just as in
     * putUserState.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * Null lists are omitted, and each non-null element becomes its own addExclusion or
     * removeExclusion parameter. version is always sent because it is a primitive int.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRanking(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdScreenshot(@Url String url, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody screenshot, @Part("ad.json") RequestBody ad, @Part("metadata.json") RequestBody metadata);

    /**
     * Both passwords are form fields in the POST body, so neither appears in the URL.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    /**
     * Despite the setter-style name, this is a GET; undo and ts always go in the query because
     * they are primitives.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> setNegativePreference(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * The varargs ids become repeated edu_id parameters, so ids "a" and "b" give
     * edu_id=a&edu_id=b. Calling it with no ids sends the same request as proxyGetEduUsers.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> proxyLookupEduUsers(@Query("edu_id") String... eduIds);

    /**
     * One oid parameter per list entry lets a single request cover several items.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getSocialActivity(@Query("oid") List<String> oids);

    /**
     * Form-body POST variant of board creation; createBoardWithRootTopic sends its values as GET
     * query parameters instead.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> sections);

    /**
     * Sends oid and userid as form fields, while deleteBookmark sends the same two values as
     * DELETE query parameters.
     */
    @FormUrlEncoded
    @POST("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> addBookmark(@Field("oid") String oid, @Field("userid") String userId);

    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> proxyMoveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * Shares the optoutCarouselFavorite endpoint with optoutCarouselFavoriteSections. This method
     * sends the ids as removeSections fields and the other sends them as addSections, one field
     * per element in both.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optoutCarouselFavorite(@Field("removeSections") Iterable<String> sectionIds);

    /**
     * injectLocal=true is fixed in the path, so callers cannot change it.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> recommendBoards();

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazinesPosition(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    /**
     * Adds and removes sections in one request; passing null for a list omits it.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoard(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    /**
     * The fullest flagItem form. flagItemWithType, flagSectionItem and flagUser call the same path
     * with subsets of these parameters, and any null argument here is dropped from the query.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String flaggedUserId);

    /**
     * The map entries become form fields before the explicit password and loginService fields.
     * Retrofit rejects a null map, key or value, and a password key in the map would be sent
     * alongside the explicit one.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    Observable<UserInfo> xauthLogin(@FieldMap Map<String, String> fields, @Field("password") String password, @Field("loginService") String loginService);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedSettings(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @Query("ngl") boolean ngl, @QueryMap Map<String, Object> queryParams, @Body RequestBody body);

    /**
     * service=flipboard is fixed in the path; a null pageKey is dropped, which requests without a
     * page key.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    /**
     * This returns a plain Retrofit Call, not the Observable wrapper used elsewhere. A null
     * If-None-Match or If-Modified-Since makes the request unconditional.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    /**
     * nostream=true and categories=medium2 are fixed in the path. proxySearchSectionsWithMedium
     * sends the same q and see_more without nostream and returns the body raw.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> proxySearchSectionsCount(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * The four key parameters in the path pair with the four value parameters by position, so
     * argument order matters. For example, visibility "V", title "T", description "D" and true end
     * the query with value=V&value=T&value=D&value=true. A null title would drop its value and
     * shift the later values onto the wrong keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazineSettings(@Query("target") String target, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    /**
     * serviceUserid repeats once per list entry, so one call names several users on the given
     * service.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    /**
     * The converter serializes the wrapper as the request body, while queryId, section, type and
     * needsSignedUrl travel as query parameters.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optoutCarouselFavoriteSections(@Field("addSections") Iterable<String> set);

    /**
     * type=reportUser is fixed in the path, so this calls flagItem with the user given by fuid.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String flaggedUserId, @Query("section") String section);

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid, @Field("target") String target);

    @DELETE("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> deleteBookmark(@Query("oid") String oid, @Query("userid") String userId);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String target);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedFirstPage(@Query("sections") String sections, @Query("limit") int limit, @Query(encoded = true, value = "pageKey") String pageKey, @Query("ngl") boolean ngl);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * aggregate_result_count is a boxed Integer, so null leaves it out of the query.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsMagazines(@Query("q") String query, @Query("aggregate_result_count") Integer aggregateResultCount);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    /**
     * nostream=1 and flushCache=1 are fixed in the path, and the reply is converted into a
     * FeedItemStream rather than returned raw as in the other updateFeed calls.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedAndFlush(@Query("sections") String sections);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteOnItem(@Query("oid") String oid, @Query("vote") String vote);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> proxySearchSectionsWithMedium(@Query("q") String query, @Query("see_more") String seeMore);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * Unlike createBoard, every value goes in the query string of a GET, with one addSection per
     * list entry.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithRootTopic(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> sections);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult<Object>> unlikeItem(@Query("oid") String oid);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardWithExclusions(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    /**
     * Returns the raw search body without the fixed category or nostream parameters that the other
     * sectionSearch calls add.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSections(@Query("q") String query);

    /**
     * boardIds is a single string rather than a list; getAllBoards requests the same path without
     * it.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardWithActions(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSections, @Query("addExclusion") List<String> addExclusions, @Query("version") int version);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * Sends the same four fields as loginWithSSOToken and differs from it only in endpoint.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSSOToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSSOToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult<Object>> likeItem(@Query("oid") String oid);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * filter=experts is fixed in the path; getCommunityContributors uses the same members path
     * without the filter.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * states=user and refreshFlipboard=true are fixed in the path, and revisions is always sent
     * because it is an int.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    /**
     * The SL-Token value travels as a header that Retrofit omits when null, and a null image or
     * from field is likewise left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> getShareInfo(@Query("oid") String oid);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    /**
     * The path ends in a literal 0 rather than a {uid} placeholder, and email and token are query
     * parameters of a POST.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    /**
     * generateUsername is a primitive and is always sent; null string fields are left out of the
     * form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountProfile(@Field("realName") String realName, @Field("image") String image, @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    /**
     * pageKey=local is fixed in the path, and the coordinates go as decimal query values.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double lat, @Query("lon") double lon);

    /**
     * Builds the same request as getStaticFile plus the extra query map. Wrapping the result in
     * Response lets the caller read the status and headers produced by the conditional headers.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileWithParams(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale, @QueryMap Map<String, Object> queryParams);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardWithMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazines, @Query("version") int version);

    /**
     * premium=1 is fixed in the query, and the reply is converted into ConfigContentGuide rather
     * than returned as raw bytes.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuideConfig();

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @GET("v1/curator/removeContributor/{uid}")
    Observable<FlipboardBaseResponse> removeContributor(@Query("sectionid") String sectionId, @Query("contributorid") String contributorId);

    @GET("v1/curator/destroyMagazine/{uid}")
    Observable<FlipboardBaseResponse> deleteMagazine(@Query("target") String target);

    /**
     * Uses editMagazine with the single magazinePinnedItem key, which pairs with one value.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> editMagazinePinnedItem(@Query("target") String target, @Query("value") String value);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSectionItem(@Query("section") String section, @Query("type") String type);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String ownerId);

    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityContributors(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * One boardId parameter per list entry lets a single call name several boards.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> getCommentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    /**
     * The email argument fills the username field, and a null forgetCurrentAccount is left out
     * because it is a boxed Boolean.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String email, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    /**
     * authEndpoint is marked encoded, so its slashes stay literal; for example,
     * "v1/users/xauthLogin" yields v1/users/xauthLogin/{uid}. Map fields come before the explicit
     * password field.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    Observable<UserInfo> loginWithParams(@Path(encoded = true, value = "authEndpoint") String authEndpoint, @FieldMap Map<String, String> fields, @Field("password") String password);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /** A page of a connected service's section list (its folders and feeds). */
    @GET("v1/social/sectionList/{uid}")
    Observable<SectionListResult> getSectionList(@Query("service") String service, @Query("pageKey") String pageKey);

    /** Disconnects the user's account at the service. */
    @POST("v1/flipboard/logout/{uid}")
    Observable<FlipboardBaseResponse> logoutService(@Query("service") String service);

    /** Accepts an invite to contribute to the magazine of the target. */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<FlipboardBaseResponse> acceptContributorInvite(@Query("target") String magazineTarget, @Query("token") String inviteToken);
}
