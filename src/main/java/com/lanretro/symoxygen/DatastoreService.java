package com.lanretro.symoxygen;

import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

import retrofit2.Call;

/**
 * Interface For Service To Interact On Client's Request For Service Generator
 */
interface DatastoreService {

  /**
   * Do not add {Userid} End Point here in curly braces as the End Point
   * is One of Variable Requirement
   * @param path Full Url Path
   * @return Response
   */
  @GET
  Call<DataStoreV2.NodeList> read(@Url String path);

  /**
   * Do not remove {Userid} End Point here in curly braces
   * @param userId GUID to uniquely identify user
   * @param body Data To Be Written
   * @return Response
   */
  @PUT("{userId}")
  Call<DataStoreV2.NodeList> write(@Path("userId") String userId,
      @Body DataStoreV2.NodeList body);
}
