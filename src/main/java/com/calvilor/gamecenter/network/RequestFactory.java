/*
 * Turns an integer request type into a ready Request: it sets the type, enables caching, adds two
 * app identification query parameters, then picks the path and HTTP method. Most types are
 * cacheable GETs. Types 10, 11, 16 and 17 use POST, and 21, 22 and 24 turn caching off. Any type
 * not listed throws IllegalArgumentException, so callers must pass one of the codes in the switch.
 */
package com.calvilor.gamecenter.network;

public class RequestFactory {
	public static Request build(int requestType) {
		Request request = new Request();
		request.setRequestType(requestType);
		// Every type starts cacheable; only the cases below that call setNeedCache(false) opt out.
		request.setNeedCache(true);
		// The Request constructor has already added three parameters, so each URL's query begins
		// with those three, then appid and ak.
		addParams(request);
		switch (requestType) {

		case 1:
			request.setPath("reclist");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 2:
			request.setPath("banner");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 3:
			request.setPath("cate");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 4:
			request.setPath("board");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 5:
			request.setPath("hotwords");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 6:
			request.setPath("search");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 7:
			request.setPath("detail");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 8:
			request.setPath("searchsug");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 9:
			// Same path as type 3, so both types build the same URL and share a cache entry unless
			// the caller adds parameters that tell them apart.
			request.setPath("cate");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 10:
			request.setPath("check");
			// HttpTask never answers POST types from the cache, and it also leaves types 10 and 11
			// out of its request statistics.
			request.setMethod(Request.METHOD_TYPE_POST);
			break;

		case 11:
			request.setPath("update");
			request.setMethod(Request.METHOD_TYPE_POST);
			break;

		case 12:
			request.setPath("emreclist");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 13:
			request.setPath("contactinfo");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 14:
			request.setPath("splash");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 15:
			request.setPath("popads");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 16:
			request.setPath("gamecenterpackage");
			request.setMethod(Request.METHOD_TYPE_POST);
			break;

		case 17:
			request.setPath("feedback");
			request.setMethod(Request.METHOD_TYPE_POST);
			break;

		case 18:
			request.setPath("ranktab");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 19:
			request.setPath("strategylist");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 20:
			request.setPath("strategycontent");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 21:
			request.setPath("account");
			// Caching off: HttpTask will not answer this type from a cached copy.
			request.setNeedCache(false);
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 22:
			request.setPath("collection");
			request.setNeedCache(false);
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 23:
			request.setPath("widgetgames");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 24:
			request.setPath("message");
			request.setMethod(Request.METHOD_TYPE_GET);
			request.setNeedCache(false);
			break;

		case 25:
			request.setPath("welcgames");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 100:
			request.setPath("share");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 101:
			request.setPath("root");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 102:
			request.setPath("tpls");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 103:
			request.setPath("tpl_detail");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 111:
			request.setPath("is_xposed_sp");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		case 112:
			request.setPath("configs");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;
		case 120:
			request.setPath("tipwords");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;
		case 130:
			request.setPath("qq");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;
		case 131:
			request.setPath("getpagead");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;
		case 132:
			request.setPath("getleaveads");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;
		case 200:
			request.setPath("adtabs");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;
		case 201:
			request.setPath("adapps");
			request.setMethod(Request.METHOD_TYPE_GET);
			break;

		default:
			// Unknown codes fail here instead of returning a Request with no path; e.g. build(26)
			// throws.
			throw new IllegalArgumentException("illegal request type "
					+ requestType);
		}

		return request;
	}

	public static void addParams(Request request) {
		// Called for every type, POST ones included, so these values always travel in the query
		// string, never in the form body.
		request.addGetParameter("appid", "YOUR_APP_ID");
		request.addGetParameter("ak", "YOUR_AK");
	}
	
}
