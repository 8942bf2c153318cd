package mojo.facebook;

/**
 * A Facebook login, as CloudClient would link one to the cloud account. This version of the
 * program makes no Facebook login, so no session exists and CloudClient's branch for it is never
 * taken.
 */
public final class FacebookSession {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
