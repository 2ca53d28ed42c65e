package com.brameto.lagujamrudoffline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The type says where its file is: TYPE_ASSET for a file bundled in the
 * app's assets.
 */
public class AudioItem {
    public static final String TYPE_ASSET = "asset";

    public String file;
    public String title;
    public String description;
    public String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("file", file)
                .put("title", title)
                .put("description", description)
                .put("type", type);
    }

    static AudioItem fromJson(JSONObject json) {
        return new AudioItem(json.optString("file"), json.optString("title"),
                json.optString("description"), json.optString("type"));
    }
}
