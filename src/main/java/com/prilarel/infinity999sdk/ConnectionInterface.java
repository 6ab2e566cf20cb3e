/*
 * Declares the Infinity999 account and payment endpoints as asynchronous Retrofit calls. Each
 * method sends its map as form fields, one per entry, to the path in its @POST. Retrofit parses
 * the JSON reply into the callback's type and calls its success method, or calls its failure
 * method when the request fails. The seven account calls share BasicData as their answer.
 */
package com.prilarel.infinity999sdk;

import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.PaymentResultData;
import com.prilarel.infinity999sdk.Model.PaymentServiceListData;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Retrofit description of the Infinity999 API. Every call posts its fields form-encoded and
 * answers JSON through the callback.
 */
interface ConnectionInterface {

    @FormUrlEncoded
    @POST("/userRegister")
    void userRegister(@FieldMap Map<String, String> param, Callback<BasicData> callback);

    @FormUrlEncoded
    @POST("/userLogin")
    void userLogin(@FieldMap Map<String, String> param, Callback<BasicData> callback);

    @FormUrlEncoded
    @POST("/guestLogin")
    void guestLogin(@FieldMap Map<String, String> param, Callback<BasicData> callback);

    @FormUrlEncoded
    @POST("/userLoginWithFacebook")
    void userLoginWithFacebook(@FieldMap Map<String, String> param, Callback<BasicData> callback);

    @FormUrlEncoded
    @POST("/guestRegister")
    void guestRegister(@FieldMap Map<String, String> param, Callback<BasicData> callback);

    @FormUrlEncoded
    @POST("/autoLoginByDevice")
    void autoLoginByDevice(@FieldMap Map<String, String> param, Callback<BasicData> callback);

    @FormUrlEncoded
    @POST("/quickRegister")
    void quickRegister(@FieldMap Map<String, String> param, Callback<BasicData> callback);

    /**
     * Answers with PaymentServiceListData instead of BasicData.
     */
    @FormUrlEncoded
    @POST("/paymentServiceList")
    void paymentServiceList(@FieldMap Map<String, String> param, Callback<PaymentServiceListData> callback);

    /**
     * Answers with PaymentResultData, the only call that returns that type.
     */
    @FormUrlEncoded
    @POST("/thirdPartyPayment")
    void thirdPartyPayment(@FieldMap Map<String, String> param, Callback<PaymentResultData> callback);
}
