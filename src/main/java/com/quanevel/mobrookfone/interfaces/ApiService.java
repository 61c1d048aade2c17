/*
 * Declares two Retrofit GET calls relative to the base URL; each passes its arguments as the named
 * query parameters and returns an unexecuted Call.
 */
package com.quanevel.mobrookfone.interfaces;

import com.quanevel.mobrookfone.data.ApiPayload;
import com.quanevel.mobrookfone.data.BalanceResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    @GET("cliu")
    Call<ApiPayload> fetchCustomerDetails(@Query("custdet") String cutomerNo);

    @GET("bgo")
    Call<BalanceResponse> fetchBalance(@Query("dim1") String customerNo, @Query("cli") String balanceNo);
}
