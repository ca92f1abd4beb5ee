/*
 * Runs Facebook login and then either loads the user's profile or shares a link, reporting each
 * outcome through abstract hooks that subclasses implement. onCreate builds one CallbackManager
 * that both the login callback and the share dialog register on, so onActivityResult must forward
 * every result to it. Intent extras supply the quote, the URL and whether the goal is sharing. On
 * first creation startSignIn reuses a current access token or opens the login screen, and a
 * successful login follows the same share-or-profile branch. Token and profile trackers start in
 * onCreate and stop in onDestroy.
 */
package com.brarilia.common.authentication.facebookconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarilia.common.activities.BaseFragmentActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible for handling the Facebook login and sharing.
 *
 * The activity has to be used in order to handle the lifecycle in a correct manner.
 *
 */
public abstract class FBCFacebookTemplateActivity extends BaseFragmentActivity {

  public static String TAG = FBCFacebookTemplateActivity.class.getSimpleName();
  public String quote;
  public String url;
  /**
   * Chooses what a signed-in state leads to: false fetches the profile, true shares; it comes from
   * the share_action extra and prepareShare forces it to true.
   */
  public boolean shareAction = false;
  /**
   * Set in prepareShare; true selects the native share dialog in shareLink, and it also changes
   * how shareCallback decides whether anything was shared.
   */
  public boolean canShare;
  public ShareDialog shareDialog;
  /**
   * Shared by the login callback and the share dialog; it only receives results through
   * onActivityResult.
   */
  public CallbackManager callbackManager;
  public ProfileTracker profileTracker;

  public AccessTokenTracker accessTokenTracker;

  /**
   * On the dialog path a success counts as shared only with a non-null result; on the ShareApi
   * path every success is reported as shared.
   */
  public FacebookCallback<Sharer.Result> shareCallback =
      new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result data) {
          if (canShare) {
            if (data != null) {
              onShareResult(true);
            } else {
              onShareResult(false);
            }
          } else {
            onShareResult(true);
          }
        }

        @Override
        public void onCancel() {
          onShareCancelled();
        }

        @Override public void onError(FacebookException error) {
          onShareError();
        }
      };

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both the login callback and the share dialog callback are registered on callbackManager, so
    // without this call neither of them fires.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // prepare the Facebook access token and profile trackers

    callbackManager = CallbackManager.Factory.create();
    profileTracker =
        new ProfileTracker() {
          @Override public void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            Profile.setCurrentProfile(currentProfile);
          }
        };
    accessTokenTracker =
        new AccessTokenTracker() {
          @Override public void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                     AccessToken currentAccessToken) {
            // A null token, as after a logout, is not pushed back, so only non-null tokens are
            // stored as current.
            if (currentAccessToken != null) {
              AccessToken.setCurrentAccessToken(currentAccessToken);
            }
          }
        };
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override public void onSuccess(LoginResult loginResult) {
        // Makes the same choice as startSignIn makes for an existing token, but reads the token
        // that is current after the login.
        if (!shareAction) {
          fetchUserProfile(AccessToken.getCurrentAccessToken());
        } else {
          prepareShare();
        }
      }

      @Override public void onCancel() {
        onFacebookCancel();
      }

      @Override public void onError(FacebookException error) {
        // pass along auth related exceptions
        if (error instanceof FacebookAuthorizationException) {
          onFacebookAuthError();
        }
      }
    });

    shareDialog = new ShareDialog(this);

    shareDialog.registerCallback(callbackManager, shareCallback);

    // Trackers keep running until onDestroy stops them.
    accessTokenTracker.startTracking();
    profileTracker.startTracking();

    // parse the intent extras

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("quote_extra")) {
        quote = extras.getString("quote_extra");
      }

      if (extras.containsKey("url_extra")) {
        url = extras.getString("url_extra");
      }

      if (extras.containsKey("share_action")) {
        shareAction = extras.getBoolean("share_action");
      }
    }

    // start the sign in procedure only if first start

    if (savedInstanceState == null) {
      // On recreation the saved bundle is non-null, so a flow already in progress is not started a
      // second time.
      startSignIn();
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    profileTracker.stopTracking();
    accessTokenTracker.stopTracking();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("extra_started_automatically", true);
  }

  public final void fetchUserProfile(AccessToken accessToken) {
    // request Facebook Me API for user details

    GraphRequest request =
        GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
          @Override public void onCompleted(JSONObject jsonObject, GraphResponse response) {
            String email = "";
            try {
              // getString throws JSONException when the email field is missing, and an empty email
              // is turned into the same exception, so both cases end in the catch below.
              email = (jsonObject == null) ? null : jsonObject.getString("email");
              if (TextUtils.isEmpty(email)) {
                throw new JSONException("Email is absent");
              } else {
                onProfileFetched(AccessToken.getCurrentAccessToken().getToken(), jsonObject);
              }
            } catch (JSONException e) {
              // Clearing the token means the next startSignIn opens the login screen again instead
              // of reusing a token that gave no email.
              AccessToken.setCurrentAccessToken(null);

              onFacebookAuthError();
            }
          }
        });
    Bundle parameters = new Bundle();
    // Only email is checked here; the whole returned object is handed to onProfileFetched.
    parameters.putString("fields", "id,first_name,last_name,email,birthday");
    request.setParameters(parameters);
    request.executeAsync();
  }

  public void startSignIn() {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken != null) {
      if (shareAction) {
        prepareShare();
      } else {
        fetchUserProfile(accessToken);
      }
    } else {
      // start Facebook Login

      LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
    }
  }

  public final void shareLink() {
    // get current Facebook profile
    Profile profile = Profile.getCurrentProfile();
    ShareLinkContent linkContent =
        new ShareLinkContent.Builder().setQuote(quote).setContentUrl(url == null ? null : Uri.parse(url)).build();
    if (canShare) {
      shareDialog.show(linkContent);
    } else if (profile != null) {
      ShareApi.share(linkContent, shareCallback);
    }
  }

  public void prepareShare() {
    // check if we are able to share content
    canShare = ShareDialog.canShow(ShareLinkContent.class);

    shareAction = true;

    shareLink();
  }

  // abstractions

  /**
   * Called on successful logged in and after Facebook profile data has been retrieved.
   */
  public abstract void onProfileFetched(String accessToken, JSONObject profile);

  /**
   * Called when an error occurred during authentication.
   */
  public abstract void onFacebookAuthError();

  /**
   * Called when the user cancelled the Facebook login/sign in.
   */
  public abstract void onFacebookCancel();

  /**
   * Called on successful share event.
   * @param shared - Indicates if the sharing procedure has been completed.
   */
  public abstract void onShareResult(boolean shared);

  /**
   * Called on share event error.
   */
  public abstract void onShareError();

  public abstract void onShareCancelled();
}
