/*
 * Retrofit generates the implementation of this interface. Each call is a GET to the absolute URL
 * given at call time, with allEditions appended as a query parameter, and the response body
 * becomes a SupplementsPOJO.
 */
package de.zalrevex.inews.util;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface SupplementAPI {
    /**
     * The full request URL (with its pubday parameter) is passed on each call. allEditions=true
     * asks for the supplements of every edition, since the URL carries no edition filter.
     */
    @GET
    Call<SupplementsPOJO> loadSupplements(@Url String url, @Query("allEditions") boolean allEditions);
}
