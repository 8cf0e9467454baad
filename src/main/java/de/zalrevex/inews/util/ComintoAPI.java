/*
 * Retrofit interface: one GET to a full URL given by the caller, with the body parsed into a Feed.
 */
package de.zalrevex.inews.util;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

interface ComintoAPI {
    @GET
    Call<Feed> loadSupplements(@Url String url);
}
