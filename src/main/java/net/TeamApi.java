package net;

import collab.CollabJson;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP calls to the team-management PHP API.
 *
 * Realtime team actions go through the team server (TCP) instead — see
 * {@link TeamClient}.
 */
public final class TeamApi {

    /**
     * This extends IOException, so existing IOException handlers still catch it, while callers can
     * tell "not logged in" apart by type.
     */
    public static final class NotSignedInException extends IOException {
        public NotSignedInException(String message) {
            super(message);
        }
    }

    private TeamApi() {}

    private static String requireToken() throws NotSignedInException {
        String token = VJAccountLogin.getStoredToken();
        // getStoredToken returns "" and never null when nothing is saved, so an empty check is
        // enough.
        if (token.isEmpty()) {
            throw new NotSignedInException("Devi effettuare il login con il tuo account VisualJava.");
        }
        return token;
    }

    /**
     * Creates a team for the signed-in account and returns the "data" part of
     * the server's response.
     */
    public static Map<String, Object> create(String name, String description, String password) throws IOException {
        String token = requireToken();
        Map<String, Object> resp = HttpJson.post(VJSite.TEAMS_API, CollabJson.obj(
                "action", "create", "deviceToken", token,
                "name", name, "description", description, "version", "1.9",
                "password", password));
        // Only the "data" part is returned; the rest of the server's response is dropped here.
        return CollabJson.asMap(resp.get("data"));
    }

    /**
     * Returns null — instead of throwing — when there's no stored token at all,
     * so a caller can simply skip calling PHP for someone who isn't logged in.
     * Also returns null when the response carries no "data". An IOException
     * from a real failure (network, server error) is still thrown.
     */
    public static Map<String, Object> mine() throws IOException {
        String token = VJAccountLogin.getStoredToken();
        // Unlike create(), this returns null when signed out instead of throwing
        // NotSignedInException.
        if (token.isEmpty()) {
            return null;
        }
        Map<String, Object> resp = HttpJson.post(VJSite.TEAMS_API, CollabJson.obj(
                "action", "mine", "deviceToken", token));
        Object data = resp.get("data");
        // A null result can mean either no token or no "data" in the response.
        return data == null ? null : CollabJson.asMap(data);
    }
}
