/*
 * Turns the server's JSON answers into the app's model objects, and turns those models back into
 * JSON for request bodies and for copies kept as strings. parseResponse reads the envelope, stores
 * errno as the result, then picks a branch by request type and appends zero or more results to the
 * Response, so callers read results by position in the order each branch adds them. The parse
 * helpers never fail on missing fields: item, obj and arr substitute empty JSON values, and the
 * opt getters fall back to 0, "" or false. For ads, exit ads, updates, topics and server configs
 * the compose method writes exactly the keys its parse method reads, so a kept string parses back
 * to the same fields.
 */
package com.calvilor.gamecenter.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alrorio.fontcon.Ads;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.AdsList;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.model.BoardTabInfoList;
import com.calvilor.gamecenter.model.CategoryInfo;
import com.calvilor.gamecenter.model.CollectionList;
import com.calvilor.gamecenter.model.FavorCollection;
import com.calvilor.gamecenter.model.Message;
import com.calvilor.gamecenter.model.MessageList;
import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.model.ServerConfigs;
import com.calvilor.gamecenter.model.ShareInfo;
import com.calvilor.gamecenter.model.SplashInfo;
import com.calvilor.gamecenter.model.TemplateInfo;
import com.calvilor.gamecenter.model.TemplatesList;
import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.utils.AccountUtils;
import com.calvilor.gamecenter.utils.Constants;
import com.calvilor.gamecenter.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The font API's JSON (protocol.md section 3.5) and the JSON the app keeps of its models.
 * Every answer is {"errno":0,"msg":"","data":payload}; the result is errno, a missing envelope or bad JSON gives
 * 10001. An empty list adds nothing to the response: the screens read "no data" as "no more items".
 */
public class JSONParser {
	private static final String TAG = "JSONParser";

	/**
	 * The payload is parsed whatever errno says, so an error answer that still carries data also
	 * gets results added.
	 */
	public static void parseResponse(Response r) {
		// toJSONObject gives null both for empty text and for text that is not a JSON object, so
		// both cases take the error branch below.
		JSONObject root = toJSONObject(r.getRawContent());
		if (root == null || !root.has("errno")) {
			Logger.e(TAG, "parseResponse, no envelope, type = " + r.getRequestType());
			r.setResult(Constants.result_json_parse_error);
			return;
		}
		// optInt also reads a numeric string, so "errno":"0" gives 0; a value that cannot be read
		// as a number gives the parse-error code.
		r.setResult(root.optInt("errno", Constants.result_json_parse_error));
		Object payload = root.opt("data");
		// Only a missing "data" key stops here; a JSON null value is JSONObject.NULL rather than
		// null, so it goes on with an empty object and an empty array.
		if (payload == null) {
			return; // errno only: feedback, or an error
		}
		// Both shapes are kept so each branch reads the one its type uses; the other is empty, so
		// a payload of the wrong shape makes a branch add nothing or default values.
		JSONObject data = payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
		JSONArray array = payload instanceof JSONArray ? (JSONArray) payload : new JSONArray();
		// Read once for the branches that take data.list; it is empty when the payload is an array
		// or has no "list".
		JSONArray list = arr(data, "list");
		switch (r.getRequestType()) {
		case 1: // reclist
		case 4: // board
		case 9: // cate with id: the fonts of a category
		case 25: // welcgames
		case 201: // adapps
			// parseAppList returns null when the list is empty, so nothing is added even if
			// "has_more" is true.
			add(r, parseAppList(data));
			break;
		case 2: // banner
		case 15: // popads
			AdsList ads = new AdsList();
			ads.adsInfos = parseAdsList(list);
			add(r, ads.adsInfos.isEmpty() ? null : ads);
			break;
		case 3: // cate: the categories
			// A non-object element becomes an empty object through item, giving a category with id
			// 0 and empty strings that is still added.
			ArrayList<CategoryInfo> categories = new ArrayList<CategoryInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = item(array, i);
				CategoryInfo category = new CategoryInfo();
				category.mId = o.optInt("id");
				category.mName = o.optString("name");
				category.mType = o.optString("type");
				category.mIconUrl = o.optString("icon");
				categories.add(category);
			}
			add(r, categories);
			break;
		case 5: // hotwords
			add(r, parseStrings(array));
			break;
		case 6: // search: the total, then the fonts found (when none, recommended ones)
			// The total is added even when it is 0 or the payload is not an object, so the total
			// is always result 0 and the app list, when there is one, is result 1.
			r.add_data(data.optInt("total"));
			add(r, parseAppList(data));
			break;
		case 7: // detail
			// An empty object adds nothing; any single key is enough to add a full item with
			// defaults for the rest.
			add(r, data.length() == 0 ? null : parseAppItem(data));
			break;
		case 10: // check
			ArrayList<RankAppInfo> fonts = new ArrayList<RankAppInfo>();
			for (int i = 0; i < array.length(); i++) {
				// Each element is added, a non-object one as a RankAppInfo with default fields.
				fonts.add(parseRankListAppItem(item(array, i)));
			}
			add(r, fonts);
			break;
		case 11: // update
			ArrayList<UpdateInfo> updates = new ArrayList<UpdateInfo>();
			for (int i = 0; i < array.length(); i++) {
				// A non-object element reaches parseUpdate as an empty object, which gives null,
				// so it is dropped along with {} elements.
				UpdateInfo update = parseUpdate(item(array, i));
				if (update != null) {
					updates.add(update);
				}
			}
			add(r, updates);
			break;
		case 14: // splash
			SplashInfo splash = new SplashInfo();
			splash.setState(data.optInt("state"));
			splash.setImgUrl(data.optString("imgurl"));
			// The check is on the payload, not the fields, so a splash with state 0 and no image
			// is still added when data has any other key.
			add(r, data.length() == 0 ? null : splash);
			break;
		case 16: // gamecenterpackage
			// add drops "", so a missing url adds nothing.
			add(r, data.optString("url"));
			break;
		case 17: // feedback: errno only
			break;
		case 18: // ranktab
		case 200: // adtabs
			BoardTabInfoList tabs = new BoardTabInfoList();
			for (int i = 0; i < array.length(); i++) {
				BoardTabInfoList.BoardTabInfo tab = new BoardTabInfoList.BoardTabInfo();
				tab.boardid = item(array, i).optLong("boardid");
				tab.sname = item(array, i).optString("sname");
				tabs.mBoardTabInfos.add(tab);
			}
			// No tabs adds nothing rather than an empty BoardTabInfoList.
			add(r, tabs.mBoardTabInfos.isEmpty() ? null : tabs);
			break;
		case 22: // collection, with the action echoed
			CollectionList collections = new CollectionList();
			collections.setAction(data.optInt("action"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = item(list, i);
				FavorCollection favor = new FavorCollection();
				// A missing id gives -1 and a missing type gives "game", not 0 and "".
				favor.setmCollectionId(o.optInt("id", -1));
				favor.setmCollectionType(o.optString("type", "game"));
				favor.setmCollectionTitle(o.optString("title"));
				favor.setmCollectionIconUrl(o.optString("icon"));
				favor.setmCollectionContentId(o.optString("docid"));
				favor.setmCollectionStrategy(o.optInt("strategy"));
				collections.mFavorCollections.add(favor);
			}
			// Added whenever data has any key, so {"action":2} alone still gives a CollectionList
			// carrying the echoed action with no favourites.
			add(r, data.length() == 0 ? null : collections);
			break;
		case 24: // message, with the action echoed
			MessageList messages = new MessageList();
			messages.setAction(data.optInt("action"));
			messages.mMessageList = new ArrayList<Message>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = item(list, i);
				Message message = new Message();
				message.setmMsgId(o.optInt("id"));
				message.setmMsgType(o.optInt("type"));
				message.setmMsgTitle(o.optString("title"));
				message.setmMsgContent(o.optString("content"));
				// A missing state counts as unread.
				message.setmMsgState(o.optInt("state", Message.MESSAGE_STATE_UNREAD));
				message.setmMsgTargetContent(o.optString("target"));
				message.setmMsgCreateTime(o.optString("createtime"));
				message.setmMsgIconUrl(o.optString("icon"));
				messages.mMessageList.add(message);
			}
			add(r, data.length() == 0 ? null : messages);
			break;
		case 100: // share
			ShareInfo share = new ShareInfo();
			share.text = data.optString("text");
			share.imageUrl = data.optString("imageurl");
			add(r, data.length() == 0 ? null : share);
			break;
		case 101: // root
			// Named apart from root, which holds the envelope.
			RootInfo root101 = new RootInfo();
			root101.title = data.optString("title");
			root101.type = data.optInt("type");
			root101.adsNames = data.optString("adsnames");
			root101.adsUrls = data.optString("adsurls");
			root101.rootUrl = data.optString("rooturl");
			root101.adsText = data.optString("adstext");
			add(r, data.length() == 0 ? null : root101);
			break;
		case 102: // tpls
			TemplatesList templates = new TemplatesList();
			for (int i = 0; i < array.length(); i++) {
				TemplatesList.Templates group = new TemplatesList.Templates();
				group.mTemplateName = item(array, i).optString("name");
				// A group with no "list" is still added, with no templates.
				JSONArray singles = arr(item(array, i), "list");
				for (int j = 0; j < singles.length(); j++) {
					TemplatesList.Templates.SingleTemplate single = new TemplatesList.Templates.SingleTemplate();
					single.mId = item(singles, j).optLong("id");
					single.mThumbUrl = item(singles, j).optString("thumb");
					group.mSingleTemplates.add(single);
				}
				templates.mTemplateLists.add(group);
			}
			add(r, templates.mTemplateLists.isEmpty() ? null : templates);
			break;
		case 103: // tpl_detail
			TemplateInfo template = new TemplateInfo();
			template.fontcolor = data.optString("fontcolor");
			template.fontsize = data.optInt("fontsize");
			template.posx = data.optInt("posx");
			template.posy = data.optInt("posy");
			template.textcontent = data.optString("textcontent");
			template.textimg = data.optString("textimg");
			template.downloadUrl = data.optString("bgurl");
			template.font_id = data.optInt("font_id");
			// A missing "fontinfo" is parsed from an empty object, so the font info has default
			// fields.
			template.mFontInfo = parseRankListAppItem(obj(data, "fontinfo"));
			add(r, data.length() == 0 ? null : template);
			break;
		case 112: // configs
			add(r, data.length() == 0 ? null : parseServerConfig(data));
			break;
		case 120: // tipwords: the word as typed, then the words
			// Both results hang on there being a word: with none, not even the typed word is
			// added, and the words go in through add_data directly.
			List<String> words = parseStrings(list);
			if (!words.isEmpty()) {
				r.add_data(data.optString("word"));
				r.add_data(words);
			}
			break;
		case 130: // qq
			add(r, data.optString("key"));
			break;
		case 131: // getpagead: an ad, or {}
			AdsInfo pageAd = parseAdsInfo(data);
			// {} parses to an ad with an empty type, which is how "no ad" is told apart.
			add(r, TextUtils.isEmpty(pageAd.mType) ? null : pageAd);
			break;
		case 132: // getleaveads: the whole list in one element
			ArrayList<Object> leaveAds = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				// Uses the JSONObject overload, so each element becomes an Ads with packagename
				// and image only.
				leaveAds.add(parseAds(item(array, i)));
			}
			add(r, leaveAds);
			break;
		default:
			// The result code is already set; only no data is added.
			Logger.w(TAG, "parseResponse, no payload expected for type " + r.getRequestType());
			break;
		}
	}

	// ------------------------------------------------------------------ fonts

	/** FONT: {"docid","sname","packagename","versioncode","versionname","downloadurl","iconurl","shorturl",...}. */
	private static AppItemInfo parseAppItem(JSONObject o) {
		AppItemInfo app = new AppItemInfo();
		app.setDocid(o.optString("docid"));
		app.setSname(o.optString("sname"));
		app.setPackageName(o.optString("packagename"));
		app.setVersioncode(o.optInt("versioncode"));
		app.setVersionname(o.optString("versionname"));
		app.setDownloadurl(o.optString("downloadurl"));
		app.setIconUrl(o.optString("iconurl"));
		app.setmImgUrl(o.optString("imgurl"));
		app.setSize(o.optInt("size"));
		app.setCategoryShowName(o.optString("md5"));
		// A missing or non-numeric score gives 0 before the narrowing to float.
		app.setScore((float) o.optDouble("score", 0));
		app.setDescription(o.optString("description"));
		app.setEditorComment(o.optString("editorcomment"));
		app.setCateid(o.optString("cateid"));
		app.mDownloadTimes = o.optLong("downloadtimes");
		app.mChannelId = o.optLong("channelid");
		app.mTags = o.optString("tags");
		app.mRibbons = o.optString("ribbons");
		app.mShortUrl = o.optString("shorturl");
		app.mCateTags = o.optString("catetags");
		app.mContentTags = o.optString("contenttags");
		app.mRocket = o.optInt("rocket");
		app.mWeekDownload = o.optLong("weekdownload");
		app.mHasStrategy = o.optBoolean("hasstrategy");
		app.mBrief = o.optString("brief");
		return app;
	}

	private static AppList parseAppList(JSONObject data) {
		AppList apps = new AppList();
		JSONArray list = arr(data, "list");
		for (int i = 0; i < list.length(); i++) {
			apps.mApps.add(parseAppItem(item(list, i)));
		}
		apps.haveMoreItems = data.optBoolean("has_more");
		apps.setImgUrl(data.optString("imgurl"));
		apps.setEditorComment(data.optString("brief"));
		// When the list is empty, has_more, imgurl and brief are dropped with it.
		return apps.mApps.isEmpty() ? null : apps;
	}

	/** A FONT (as the lists map it, BaseAppListAdapter.AppItemInfo2RankAppInfo) plus "state" and "downloadid". */
	public static RankAppInfo parseRankListAppItem(JSONObject o) {
		// state and downloadid are the two extra keys composeJSONObject(RankAppInfo) writes, so a
		// kept RankAppInfo gets its state and download id back here.
		RankAppInfo info = BaseAppListAdapter.AppItemInfo2RankAppInfo(parseAppItem(o));
		info.state = o.optInt("state");
		info.mDownloadId = o.optLong("downloadid");
		return info;
	}

	public static JSONObject composeJSONObject(RankAppInfo info) {
		// score is written as twice rankRate, e.g. 4.5 gives 9.0; keys outside this set, such as
		// imgurl, cateid and brief, are not written, so reading back gives their defaults.
		return put("docid", info.docid, "sname", info.appName, "packagename", info.packageName,
				"versioncode", info.versionCode, "versionname", info.versionName, "downloadurl", info.apkDownloadUrl,
				"iconurl", info.mIconUrl, "shorturl", info.mShortUrl, "size", info.mSize, "md5", info.mCateName,
				"score", info.rankRate * 2, "description", info.appInfoDes, "editorcomment", info.appDetailDes,
				"downloadtimes", info.mDownloadTimes, "channelid", info.mChannelId, "tags", info.mTags,
				"ribbons", info.mRibbons, "catetags", info.mCateTags, "contenttags", info.mContentTags,
				"rocket", info.mRocket, "weekdownload", info.mWeekDownload, "hasstrategy", info.mHasStratgy,
				"state", info.state, "downloadid", info.mDownloadId);
	}

	/** The type-10 body: [{"packagename","versioncode","versionname"}]. */
	public static JSONArray composeJSonObject(ArrayList<PackageInfo> packages) {
		JSONArray array = new JSONArray();
		// One object per package, in list order.
		for (PackageInfo p : packages) {
			array.put(put("packagename", p.packageName, "versioncode", p.versionCode, "versionname", p.versionName));
		}
		return array;
	}

	// ------------------------------------------------------------------ updates

	/** {"sname","packagename","versioncode","versionname","url","docid"}; null for null or {}. */
	public static UpdateInfo parseUpdate(JSONObject o) {
		if (o == null || o.length() == 0) {
			return null;
		}
		UpdateInfo info = new UpdateInfo();
		info.setSname(o.optString("sname"));
		info.setPkgName(o.optString("packagename"));
		info.setVerCode(o.optInt("versioncode"));
		info.setVerName(o.optString("versionname"));
		info.setUrl(o.optString("url"));
		info.setDocId(o.optString("docid"));
		return info;
	}

	public static JSONObject composeJSONObject(UpdateInfo info) {
		// A null info gives {}, which parseUpdate turns back into null, so null survives a round
		// trip.
		return info == null ? new JSONObject() : put("sname", info.getSname(), "packagename", info.getPkgName(),
				"versioncode", info.getVerCode(), "versionname", info.getVerName(), "url", info.getUrl(),
				"docid", info.getDocId());
	}

	/** Type 11 with apps=[{"packagename","versioncode","versionname","docid"}]. */
	public static Request composeUpdateReq(Context ctx, ArrayList<RankAppInfo> infos) {
		Request request = RequestFactory.build(11);
		JSONArray apps = new JSONArray();
		for (RankAppInfo info : infos) {
			apps.put(put("packagename", info.packageName, "versioncode", info.versionCode,
					"versionname", info.versionName, "docid", info.docid));
		}
		// The array goes as its JSON text in one POST field.
		request.addPostParameter("apps", apps.toString());
		return request;
	}

	// ------------------------------------------------------------------ ads

	/** AD: {"type","data","docid","sname","title","iconurl","imgurl","position","catename","packagename",...}. */
	private static AdsInfo parseAdsInfo(JSONObject o) {
		AdsInfo ad = new AdsInfo();
		ad.mType = o.optString("type");
		ad.mData = o.optString("data");
		ad.mDocId = o.optString("docid");
		ad.mSname = o.optString("sname");
		ad.mTitle = o.optString("title");
		ad.mIconUrl = o.optString("iconurl");
		ad.mImgUrl = o.optString("imgurl");
		ad.mPosition = o.optInt("position");
		ad.mCateName = o.optString("catename");
		ad.mPackageName = o.optString("packagename");
		ad.mDownloadUrl = o.optString("downloadurl");
		ad.versionName = o.optString("versionname");
		ad.versionCode = o.optInt("versioncode");
		ad.mChannelId = o.optLong("channelid");
		ad.mBreif = o.optString("brief");
		return ad;
	}

	private static ArrayList<AdsInfo> parseAdsList(JSONArray array) {
		ArrayList<AdsInfo> ads = new ArrayList<AdsInfo>();
		for (int i = 0; i < array.length(); i++) {
			ads.add(parseAdsInfo(item(array, i)));
		}
		return ads;
	}

	public static JSONObject composeJSONObject(AdsInfo ad) {
		return put("type", ad.mType, "data", ad.mData, "docid", ad.mDocId, "sname", ad.mSname, "title", ad.mTitle,
				"iconurl", ad.mIconUrl, "imgurl", ad.mImgUrl, "position", ad.mPosition, "catename", ad.mCateName,
				"packagename", ad.mPackageName, "downloadurl", ad.mDownloadUrl, "versionname", ad.versionName,
				"versioncode", ad.versionCode, "channelid", ad.mChannelId, "brief", ad.mBreif);
	}

	/** The home-grid ad as kept in Store, read back by parseAdsInfoFromString. */
	public static JSONObject composeAds(AdsInfo ad) {
		// Same keys as composeJSONObject(AdsInfo), so parseAdsInfoFromString reads every field
		// back through parseAdsInfo.
		return composeJSONObject(ad);
	}

	/** null when nothing is kept. */
	public static AdsInfo parseAdsInfoFromString(String s) {
		JSONObject o = toJSONObject(s);
		// Text that is not a JSON object also gives null.
		return o == null ? null : parseAdsInfo(o);
	}

	/** The pop ads as kept in Store, read back by parseAdsFromString. */
	public static JSONArray composeAdsList(ArrayList<AdsInfo> ads) {
		JSONArray array = new JSONArray();
		for (AdsInfo ad : ads) {
			array.put(composeJSONObject(ad));
		}
		return array;
	}

	/** Never null: empty when nothing is kept. */
	public static ArrayList<AdsInfo> parseAdsFromString(String s) {
		try {
			// null or "" is read as "[]", and text that is not an array gives an empty list after
			// the warning, so callers never need a null check; a non-object element becomes an ad
			// with empty fields.
			return parseAdsList(new JSONArray(TextUtils.isEmpty(s) ? "[]" : s));
		} catch (JSONException e) {
			Logger.w(TAG, "not a JSON array: " + e.getMessage());
			return new ArrayList<AdsInfo>();
		}
	}

	/** An exit ad: {"packagename","image"}. */
	private static Ads parseAds(JSONObject o) {
		Ads ads = new Ads();
		ads.packageName = o.optString("packagename");
		ads.image = o.optString("image");
		return ads;
	}

	public static Ads parseAds(String s) {
		JSONObject o = toJSONObject(s);
		// null for empty or unreadable text, as in parseAdsInfoFromString.
		return o == null ? null : parseAds(o);
	}

	public static JSONObject composeJSONObject(Ads ads) {
		return put("packagename", ads.packageName, "image", ads.image);
	}

	// ------------------------------------------------------------------ topics, configs, requests

	/** {"boardid","sname","iconurl","description","boardtype","version","position"}. */
	public static RecommTopicInfo parseRecommTopicItem(JSONObject o) {
		RecommTopicInfo topic = new RecommTopicInfo();
		topic.mBoardId = o.optInt("boardid");
		topic.mName = o.optString("sname");
		topic.mIconUrl = o.optString("iconurl");
		topic.mDescription = o.optString("description");
		topic.mBoardType = o.optInt("boardtype");
		topic.mVersion = o.optInt("version");
		topic.mTopicPosition = o.optInt("position");
		return topic;
	}

	public static JSONObject composeJSONObject(RecommTopicInfo topic) {
		return put("boardid", topic.mBoardId, "sname", topic.mName, "iconurl", topic.mIconUrl,
				"description", topic.mDescription, "boardtype", topic.mBoardType, "version", topic.mVersion,
				"position", topic.mTopicPosition);
	}

	/** {"rewards_url","rewards_markets":[package...]}. */
	private static ServerConfigs parseServerConfig(JSONObject o) {
		ServerConfigs configs = new ServerConfigs();
		configs.mRewardsUrl = o.optString("rewards_url");
		// parseStrings skips empty entries, and a missing array adds none.
		configs.mRewardsMarkets.addAll(parseStrings(arr(o, "rewards_markets")));
		return configs;
	}

	public static ServerConfigs parseServerConfigFromString(String s) {
		JSONObject o = toJSONObject(s);
		return o == null ? null : parseServerConfig(o);
	}

	public static JSONObject composeServerConfig(ServerConfigs configs) {
		return put("rewards_url", configs.mRewardsUrl, "rewards_markets", new JSONArray(configs.mRewardsMarkets));
	}

	/** Type 17 with contact and content. */
	public static Request composeFeedbackReq(Context ctx, String contact, String message) {
		Request request = RequestFactory.build(17);
		request.addPostParameter("contact", contact);
		request.addPostParameter("content", message);
		return request;
	}

	/** Type 22 (a GET) adding the favourites: action=2, bd_account, docids=the docids joined with ','. */
	public static Request composeCollectionAddReq(Context ctx, ArrayList<FavorCollection> favors) {
		Request request = RequestFactory.build(22);
		request.setAction(Constants.REQ_PARA_ADD);
		request.setAccountUid(AccountUtils.getUid());
		ArrayList<String> docids = new ArrayList<String>();
		for (FavorCollection favor : favors) {
			docids.add(favor.getmCollectionContentId());
		}
		// Favourites with content ids "a1" and "b2" give "a1,b2"; an empty list gives "".
		request.addGetParameter("docids", TextUtils.join(",", docids));
		return request;
	}

	// ------------------------------------------------------------------ helpers

	/** Adds a result, but nothing for null, an empty list or an empty string. */
	private static void add(Response r, Object o) {
		// The "" test matches only an actual empty String, and the List test only lists; other
		// empty models are not caught here, which is why the branches map them to null first.
		if (o != null && !"".equals(o) && !(o instanceof List && ((List<?>) o).isEmpty())) {
			r.add_data(o);
		}
	}

	private static ArrayList<String> parseStrings(JSONArray array) {
		ArrayList<String> strings = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			// Non-string elements are kept as their text, e.g. 12 becomes "12"; empty entries are
			// skipped.
			if (!TextUtils.isEmpty(array.optString(i))) {
				strings.add(array.optString(i));
			}
		}
		return strings;
	}

	private static JSONObject item(JSONArray array, int i) {
		JSONObject o = array.optJSONObject(i);
		// Non-object elements and indexes past the end give a fresh empty object, so callers use
		// opt getters without null checks.
		return o == null ? new JSONObject() : o;
	}

	private static JSONObject obj(JSONObject o, String key) {
		JSONObject value = o.optJSONObject(key);
		return value == null ? new JSONObject() : value;
	}

	private static JSONArray arr(JSONObject o, String key) {
		JSONArray value = o.optJSONArray(key);
		return value == null ? new JSONArray() : value;
	}

	/** null for null, "" or text that is not a JSON object. */
	private static JSONObject toJSONObject(String s) {
		try {
			// TextUtils.isEmpty is true for both null and "", so neither reaches the JSONObject
			// constructor.
			return TextUtils.isEmpty(s) ? null : new JSONObject(s);
		} catch (JSONException e) {
			Logger.w(TAG, "not a JSON object: " + e.getMessage());
			return null;
		}
	}

	/** A JSONObject of key, value pairs; a null value leaves its key out. */
	private static JSONObject put(Object... keyValues) {
		JSONObject o = new JSONObject();
		// Stops before a key with no value after it, e.g. five arguments give two pairs and the
		// fifth is ignored.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			try {
				o.put((String) keyValues[i], keyValues[i + 1]);
			} catch (JSONException e) {
				Logger.w(TAG, "cannot put " + keyValues[i] + ": " + e.getMessage());
			}
		}
		return o;
	}
}
