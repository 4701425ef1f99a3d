/*
 * Holds one push's contents as immutable fields and writes them as a flat JSON object under
 * snake_case keys, the form kept as action history. The constructor only copies its arguments, and
 * getJson reads them back unchanged except for the button list.
 */
package io.selvedex.sdk.domain.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The contents of a push kept as action history: its texts, images and deep link. */
public class ActionContent {
    public final long notificationId;
    public final String title;
    public final String subTitle;
    public final String body;
    public final String bigTextTitle;
    public final String bigTextBody;
    public final String summaryText;
    public final String largeIconUrl;
    public final String imageUrl;
    public final JSONObject deepLinkJson;
    public final String deepLinkUrl;
    public final boolean silent;
    public final String category;
    /**
     * The element type is not fixed here; getJson turns the list into a JSONArray.
     */
    public final List<?> buttons;

    public ActionContent(long notificationId, String title, String subTitle, String body, String bigTextTitle,
                         String bigTextBody, String summaryText, String largeIconUrl, String imageUrl,
                         JSONObject deepLinkJson, String deepLinkUrl, boolean silent, String category,
                         List<?> buttons) {
        this.notificationId = notificationId;
        this.title = title;
        this.subTitle = subTitle;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIconUrl = largeIconUrl;
        this.imageUrl = imageUrl;
        this.deepLinkJson = deepLinkJson;
        this.deepLinkUrl = deepLinkUrl;
        this.silent = silent;
        this.category = category;
        this.buttons = buttons;
    }

    /**
     * A null string or a null deepLinkJson leaves its key out of the result, because org.json's
     * put removes the mapping when the value is null, so a reader must treat a missing key as
     * null.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Written as a JSON number, since notificationId is a long.
        json.put("notification_id", notificationId);
        json.put("title", title);
        json.put("sub_title", subTitle);
        json.put("body", body);
        json.put("big_text_title", bigTextTitle);
        json.put("big_text_body", bigTextBody);
        json.put("summary_text", summaryText);
        json.put("large_icon", largeIconUrl);
        json.put("img", imageUrl);
        json.put("deep_link_json", deepLinkJson);
        json.put("deep_link_url", deepLinkUrl);
        json.put("silent", silent);
        json.put("category", category);
        // A null button list is sent as an empty array, so "buttons" is always present, unlike the
        // string keys above.
        json.put("buttons", buttons == null ? new JSONArray() : new JSONArray(buttons));
        return json;
    }
}
