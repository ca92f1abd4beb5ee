package com.lanretro.symoxygen;

import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Utilities Class For Conversion On Demand
 */
class Util {
  /**
   * Util Method To Base64 And URL Encode The {@link DataStoreV2.ChallengeList)
   * {@link Base64Helper} {@link URLEncoder}
   * @param challengeList {@link DataStoreV2.ChallengeList}
   * @return Base64 And URL Encoded {@link DataStoreV2.ChallengeList}
   * @throws UnsupportedEncodingException It Represents A Class Of Exceptions That Are Thrown When
   * A Character Encoding Is Not Supported
   */
  public static String convertChallengeToHeader(DataStoreV2.ChallengeList challengeList)
      throws UnsupportedEncodingException {
    // URL encoding turns the Base64 '+', '/' and '=' into percent escapes.
    // convertHeaderToChallenge undoes both steps in reverse order.
    return URLEncoder.encode(Base64Helper.encode(challengeList.toByteArray()), "UTF-8");
  }

  /**
   * Util Method To Construct A {DataStoreV2.DatastoreRangeQuery} With From Revision Number
   * @param eTag ETag Value
   * @return Base64 Encoded {@link DataStoreV2.DatastoreRangeQuery}
   */
  public static String convertETagToDataStoreRangeQueryHeader(String eTag) {

    DataStoreV2.DatastoreRangeQuery.Builder builder = DataStoreV2.DatastoreRangeQuery.newBuilder();
    builder.setFromRevision(eTag);
    DataStoreV2.DatastoreRangeQuery query = builder.build();
    // Unlike challenges, this is not URL-encoded, so the Range value may contain '+', '/' and '='.
    return Base64Helper.encode(query.toByteArray());
  }

  /**
   * Util Method To Perform Base64 And URL Decoding Together To {@link ChallengeList}
   * {@link ChallengeList} {@link Base64Helper} {@link URLDecoder}
   * @param header Encoded String Encoded Challenge
   * @return {@link ChallengeList}
   * @throws IOException  It Thrown When An Abnormal I/O Exception Is Thrown
   */
  public static DataStoreV2.ChallengeList convertHeaderToChallenge(String header) throws IOException {
    // URL-decodes, drops newlines, Base64-decodes, then parses. Other whitespace is not removed
    // before decoding.
    String encodedBase64 = URLDecoder.decode(header, "UTF-8");
    return DataStoreV2.ChallengeList
        .parseFrom(Base64Helper.decode(encodedBase64.replaceAll("\n", "")));
  }
}
