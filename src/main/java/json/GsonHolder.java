package json;

import com.google.gson.Gson;

/**
 * The app's shared Gson.
 */
public class GsonHolder {

    private static final Gson GSON = new Gson();

    public static Gson akGson() {
        return GSON;
    }
}
