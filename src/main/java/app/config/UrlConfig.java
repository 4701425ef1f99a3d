/*
 * Holds the endpoint URIs and a map of per-event entries read from a JSON map. fromJson() reads
 * each endpoint key as a string and turns it into a Uri through ParseUtil.parseUri, with Uri.EMPTY
 * as the default for every key, and keeps the event_by_name map as it is. toJson() writes each Uri
 * back as its string form under the same key, so a parsed instance round-trips. The session start
 * and end getters prefer their own URIs and fall back to the shared session URI when
 * ParseUtil.isUriValid rejects them.
 */
package app.config;

import android.net.Uri;

import json.Json;
import json.JsonMap;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import util.ParseUtil;

@AnyThread
public final class UrlConfig implements UrlSettings
{
	/**
	 * Every endpoint default is Uri.EMPTY. The no-argument constructor and the parseUri fallbacks
	 * in fromJson both use these constants.
	 */
	@NonNull
	private static final Uri DEFAULT_INIT = Uri.EMPTY;        //init,                 url
	@NonNull
	private static final Uri DEFAULT_INSTALL = Uri.EMPTY;     //install,              url
	@NonNull
	private static final Uri DEFAULT_ATTRIBUTION = Uri.EMPTY; //get_attribution,      url
	@NonNull
	private static final Uri DEFAULT_UPDATE = Uri.EMPTY;      //update,               url
	@NonNull
	private static final Uri DEFAULT_IDENTITY_LINK = Uri.EMPTY;       //identityLink,         url
	@NonNull
	private static final Uri DEFAULT_SMARTLINK = Uri.EMPTY; //smartlink,            url
	@NonNull
	private static final Uri DEFAULT_PUSH_TOKEN_ADD = Uri.EMPTY;      //push_token_add,       url
	@NonNull
	private static final Uri DEFAULT_PUSH_TOKEN_REMOVE = Uri.EMPTY;   //push_token_remove,    url
	@NonNull
	private static final Uri DEFAULT_SESSION = Uri.EMPTY;     //session,              url
	@NonNull
	private static final Uri DEFAULT_SESSION_BEGIN = Uri.EMPTY;
	@NonNull
	private static final Uri DEFAULT_SESSION_END = Uri.EMPTY;
	@NonNull
	private static final Uri DEFAULT_EVENT = Uri.EMPTY;       //event,                url

	@NonNull
	private final Uri init;
	@NonNull
	private final Uri install;
	@NonNull
	private final Uri attribution;
	@NonNull
	private final Uri update;
	@NonNull
	private final Uri identityLink;
	@NonNull
	private final Uri smartlink;
	@NonNull
	private final Uri pushTokenAdd;
	@NonNull
	private final Uri pushTokenRemove;
	/**
	 * Read back only as the fallback in getSessionStart and getSessionEnd; toJson also writes it.
	 */
	@NonNull
	private final Uri session;
	/**
	 * getSessionStart returns this only when ParseUtil.isUriValid accepts it.
	 */
	@NonNull
	private final Uri sessionBegin;
	@NonNull
	private final Uri sessionEnd;
	@NonNull
	private final Uri event;
	/**
	 * The raw map from event_by_name, stored and returned by getEventByName as the same object.
	 */
	@NonNull
	private final JsonMap eventByName;

	private UrlConfig()
	{
		this.init = DEFAULT_INIT;
		this.install = DEFAULT_INSTALL;
		this.attribution = DEFAULT_ATTRIBUTION;
		this.update = DEFAULT_UPDATE;
		this.identityLink = DEFAULT_IDENTITY_LINK;
		this.smartlink = DEFAULT_SMARTLINK;
		this.pushTokenAdd = DEFAULT_PUSH_TOKEN_ADD;
		this.pushTokenRemove = DEFAULT_PUSH_TOKEN_REMOVE;
		this.session = DEFAULT_SESSION;
		this.sessionBegin = DEFAULT_SESSION_BEGIN;
		this.sessionEnd = DEFAULT_SESSION_END;
		this.event = DEFAULT_EVENT;
		this.eventByName = Json.build();
	}

	/**
	 * Takes values that are already parsed. The parameter order must match the call in fromJson:
	 * all but the last parameter are Uri, so a swapped pair would still compile.
	 */
	private UrlConfig(@NonNull Uri init, @NonNull Uri install,
					  @NonNull Uri attribution, @NonNull Uri update,
					  @NonNull Uri identityLink, @NonNull Uri smartlink,
					  @NonNull Uri pushTokenAdd, @NonNull Uri pushTokenRemove,
					  @NonNull Uri session, @NonNull Uri sessionBegin,
					  @NonNull Uri sessionEnd, @NonNull Uri event,
					  @NonNull JsonMap eventByName)
	{
		this.init = init;
		this.install = install;
		this.attribution = attribution;
		this.update = update;
		this.identityLink = identityLink;
		this.smartlink = smartlink;
		this.pushTokenAdd = pushTokenAdd;
		this.pushTokenRemove = pushTokenRemove;
		this.session = session;
		this.sessionBegin = sessionBegin;
		this.sessionEnd = sessionEnd;
		this.event = event;
		this.eventByName = eventByName;
	}

	/**
	 * Default
	 */
	@NonNull
	public static UrlSettings defaults()
	{
		return new UrlConfig();
	}

	@NonNull
	public static UrlSettings fromJson(@NonNull JsonMap json)
	{
		// Each read passes a fallback string, and parseUri then gets the matching default Uri as
		// its second argument.
		Uri init = ParseUtil.parseUri(json.getString("init", ""), DEFAULT_INIT);
		Uri install = ParseUtil.parseUri(json.getString("install", ""), DEFAULT_INSTALL);
		Uri attribution = ParseUtil.parseUri(json.getString("get_attribution", ""), DEFAULT_ATTRIBUTION);
		Uri update = ParseUtil.parseUri(json.getString("update", ""), DEFAULT_UPDATE);
		// This key is in camel case, unlike the others. toJson writes the same spelling, and
		// changing it on one side only would drop the identity link when the config is read back.
		Uri identityLink = ParseUtil.parseUri(json.getString("identityLink", ""), DEFAULT_IDENTITY_LINK);
		Uri smartlink = ParseUtil.parseUri(json.getString("smartlink", ""), DEFAULT_SMARTLINK);
		Uri pushTokenAdd = ParseUtil.parseUri(json.getString("push_token_add", ""), DEFAULT_PUSH_TOKEN_ADD);
		Uri pushTokenRemove = ParseUtil.parseUri(json.getString("push_token_remove", ""), DEFAULT_PUSH_TOKEN_REMOVE);
		Uri session = ParseUtil.parseUri(json.getString("session", ""), DEFAULT_SESSION);
		Uri sessionBegin = ParseUtil.parseUri(json.getString("session_begin", ""), DEFAULT_SESSION_BEGIN);
		Uri sessionEnd = ParseUtil.parseUri(json.getString("session_end", ""), DEFAULT_SESSION_END);
		Uri event = ParseUtil.parseUri(json.getString("event", ""), DEFAULT_EVENT);
		// Stored without looking at its entries; callers of getEventByName read what each entry
		// holds.
		JsonMap eventByName = json.getJsonMap("event_by_name", true);

		return new UrlConfig(init, install, attribution, update, identityLink, smartlink,
							 pushTokenAdd, pushTokenRemove, session, sessionBegin,
							 sessionEnd, event, eventByName);
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		JsonMap json = Json.build();
		// Writes the string form of each Uri for fromJson to parse back; these keys must mirror
		// the ones read in fromJson.
		json.setString("init", init.toString());
		json.setString("install", install.toString());
		json.setString("get_attribution", attribution.toString());
		json.setString("update", update.toString());
		json.setString("identityLink", identityLink.toString());
		json.setString("smartlink", smartlink.toString());
		json.setString("push_token_add", pushTokenAdd.toString());
		json.setString("push_token_remove", pushTokenRemove.toString());
		json.setString("session", session.toString());
		json.setString("session_begin", sessionBegin.toString());
		json.setString("session_end", sessionEnd.toString());
		json.setString("event", event.toString());
		json.setJsonMap("event_by_name", eventByName);

		return json;
	}

	@Override
	@NonNull
	public Uri getIdentityLink()
	{
		return identityLink;
	}

	@Override
	@NonNull
	public Uri getAttribution()
	{
		return attribution;
	}

	@Override
	@NonNull
	public JsonMap getEventByName()
	{
		return eventByName;
	}

	@Override
	@NonNull
	public Uri getEvent()
	{
		return event;
	}

	@Override
	@NonNull
	public Uri getSessionStart()
	{
		// Falls back to session whenever isUriValid rejects sessionBegin. session itself is not
		// checked. For example, with defaults() both fields are Uri.EMPTY, so the result is
		// Uri.EMPTY whichever branch is taken.
		return (ParseUtil.isUriValid(sessionBegin)) ?
			   sessionBegin :
			   session;
	}

	@Override
	@NonNull
	public Uri getInit()
	{
		return init;
	}

	@Override
	@NonNull
	public Uri getUpdate()
	{
		return update;
	}

	@Override
	@NonNull
	public Uri getPushTokenRemove()
	{
		return pushTokenRemove;
	}

	@Override
	@NonNull
	public Uri getPushTokenAdd()
	{
		return pushTokenAdd;
	}

	@Override
	@NonNull
	public Uri getInstall()
	{
		return install;
	}

	@Override
	@NonNull
	public Uri getSessionEnd()
	{
		// Works like getSessionStart: returns sessionEnd when it is valid, and otherwise session,
		// unchecked.
		return (ParseUtil.isUriValid(sessionEnd)) ?
			   sessionEnd :
			   session;
	}

	@Override
	@NonNull
	public Uri getSmartlink()
	{
		return smartlink;
	}

}
