/*
 * Fills a CustomDialog with a list of options from a JSON context and reports the chosen option to
 * a PPYWebView as JavaScript. The constructor runs configure, which reads the title and options,
 * takes each option's icon from the web cache or queues a UrlRequest for it, and installs the
 * adapter. _drawables and _requests are indexed in step with the options array. The request
 * callbacks post their work through ViewUtils.post to store the decoded icon and refresh the list.
 * A click writes the value and text into the page, calls the action, dismisses the dialog and
 * detaches any pending requests.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebListDialogWrapper implements UrlRequest.RequestDelegate,
		AdapterView.OnItemClickListener {
	private JSONArray _optionsCtx;
	private MyBaseAdapter _adapter;
	private ListView _listView;
	private CustomDialog _dialog;
	private PPYWebView _webView;
	private JSONObject _ctx;
	/**
	 * Both lists have one slot per option. A null request means nothing is pending, and a null
	 * drawable hides that row's header icon.
	 */
	private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>();
	private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();
	/**
	 * True when any option has a "selected" key; rows that are not selected then show an empty
	 * checkbox.
	 */
	private boolean isShowRadio = false;

	public WebListDialogWrapper(CustomDialog dialog, PPYWebView webView,
			JSONObject ctx) {
		_dialog = dialog;
		_webView = webView;
		_ctx = ctx;
		configure();
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}

	public CustomDialog getDialog() {
		return _dialog;
	}

	private void clearResources() {
		CacheManagerBase.getWebCache();
		// Each pending request is removed from the dispatcher and detached from this wrapper as
		// its delegate.
		for (UrlRequest req : _requests) {
			if (req != null) {
				Papaya.webDispatcher.removeRequest(req);
				req.setDelegate(null);
			}
		}
		_requests.clear();
		_drawables.clear();
	}

	private void configure() {
		String title = WebUtils.getJsonString(_ctx, "title");
		if (title == null) {
			title = _dialog.getContext().getString(
					RR.stringID("web_selector_title"));
		}
		_dialog.setTitle(title);
		_dialog.setIcon(RR.drawableID("alert_icon_check"));

		LayoutInflater inflater = (LayoutInflater) _dialog.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_listView = (ListView) inflater.inflate(
				RR.layoutID("list_dialog"), null);
		_optionsCtx = WebUtils.getJsonArray(_ctx, "options");
		// Icon URIs are resolved against the web view's current URL.
		URL baseUri = _webView.getPapayaURL();
		// load header images if any
		if (_optionsCtx != null) {
			
			//whether the dialog is show check box
			for (int i = 0; i < _optionsCtx.length(); i++) {
				JSONObject jsonObject = WebUtils.getJsonObject(_optionsCtx, i);
				if (jsonObject.has("selected")) {
					if(LogUtils.D) LogUtils.d("isShowRadio is  true  json = %s",jsonObject.toString());
					isShowRadio = true;
					break;
				}
			}
			
			WebCache cache = CacheManagerBase.getWebCache();

			for (int i = 0; i < _optionsCtx.length(); i++) {
				// Nulls are added before any skip, so separators and icon-less options still hold
				// their index slot in both lists.
				_drawables.add(null);
				_requests.add(null);

				JSONObject item = WebUtils.getJsonObject(_optionsCtx, i);
				String type = WebUtils.getJsonString(item, "type");
				if ("separator".equals(type)) {
					continue;
				}
				String icon = WebUtils.getJsonString(item, "icon");
				if (LangUtils.isEmpty(icon)) {
					continue;
				}
				UrlRequest req = new UrlRequest();
				req.setDelegate(this);
				// A cached file descriptor gives the icon at once. Otherwise the request is kept
				// only if the lookup gave it a URL to fetch.
				CacheFileDescriptor fd = cache.fdFromPapayaUri(icon, baseUri,
						req);
				if (fd != null) {
					Drawable drawable = ViewUtils.drawableFromFD(fd);
					_drawables.set(i, drawable);
				} else if (req.getUrl() != null) {
					_requests.set(i, req);
				}
			}

			// The list is passed as is, including its null slots.
			Papaya.webDispatcher.insertRequests(_requests);
		}

		_adapter = new MyBaseAdapter(inflater);
		_listView.setAdapter(_adapter);
		_listView.setBackgroundResource(android.R.color.background_light);
		_listView.setOnItemClickListener(this);

		_dialog.setView(_listView);
	}

	final private static class ViewHolder {
		ImageView header;
		ImageView accessory;
		TextView text;
		TextView desc;
	}

	private class MyBaseAdapter extends BaseAdapter {
		LayoutInflater _inflater;

		private MyBaseAdapter(LayoutInflater inflater) {
			_inflater = inflater;
		}

		@Override
		public int getCount() {
			return _optionsCtx == null ? 0 : _optionsCtx.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = _inflater.inflate(
						RR.layoutID("list_item_3_part_inverse"), null);
				holder = new ViewHolder();
				holder.header = (ImageView) convertView
						.findViewById(RR.id("list_item_3_header"));
				holder.text = (TextView) convertView
						.findViewById(RR.id("list_item_3_content"));
				holder.desc = (TextView) convertView
						.findViewById(RR.id("list_item_3_description"));
				holder.accessory = (ImageView) convertView
						.findViewById(RR.id("list_item_3_accessory"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject json = WebUtils.getJsonObject(_optionsCtx, position);

			holder.text.setText(WebUtils.getJsonString(json, "text"));

			String descrption = WebUtils.getJsonString(json, "desc", "");
			// An empty or missing description is hidden with GONE, so the row does not keep a
			// blank line for it.
			if (LangUtils.isEmpty(descrption)) {
				holder.desc.setVisibility(View.GONE);
			} else {
				holder.desc.setText(descrption);
				holder.desc.setVisibility(View.VISIBLE);
			}

			Drawable d = _drawables.get(position);
			if (d != null) {
				holder.header.setImageDrawable(d);
				holder.header.setVisibility(View.VISIBLE);
				holder.header
						.setBackgroundColor(0);
			} else {
				// INVISIBLE rather than GONE keeps the header's space, so text stays aligned
				// across rows with and without icons.
				holder.header.setVisibility(View.INVISIBLE);
			}

			// "selected" is parsed as an integer with -1 as the default. Only 1 shows the checked
			// box; "0" or a missing key shows the empty box, and only when isShowRadio is set.
			if(LangUtils.intValue(WebUtils.getJsonString(json, "selected"),-1) == 1){
				holder.accessory.setVisibility(View.VISIBLE);
				holder.accessory.setImageDrawable(_inflater.getContext()
						.getResources()
						.getDrawable(
								RR
										.drawableID("dialogue_checkbox_selected")));
				holder.accessory
						.setBackgroundColor(0);
			}else {
				holder.accessory.setVisibility(View.INVISIBLE);
				if(isShowRadio){
					holder.accessory.setVisibility(View.VISIBLE);
					holder.accessory.setImageDrawable(_inflater.getContext()
							.getResources()
							.getDrawable(
									RR
											.drawableID("dialogue_checkbox_unselected")));
				}
			}
			
			return convertView;
		}
	}

	@Override
	public void requestFailed(final UrlRequest req, int error) {
		ViewUtils.post(new Runnable() {
			public void run() {
				// A request that clearResources has already dropped is no longer found here, so it
				// is ignored.
				int n = _requests.indexOf(req);
				if (n != -1) {
					_requests.set(n, null);
				}
			}
		});
	}

	@Override
	public void requestFinished(final UrlRequest request) {

		ViewUtils.post(new Runnable() {
			public void run() {
				int n = _requests.indexOf(request);
				if (n != -1) {
					// The slot is cleared first, then the decoded icon is stored at the same index
					// and the list is redrawn.
					_requests.set(n, null);

					ByteArrayInputStream bais = new ByteArrayInputStream(
							request.getData());
					try {
						Drawable d = Drawable.createFromStream(bais, "icon");
						_drawables.set(n, d);
						_adapter.notifyDataSetChanged();
					} finally {
						IOUtils.close(bais);
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject item = WebUtils.getJsonObject(_optionsCtx, position);
		if (_webView != null) {

			// String values are quoted and escaped; other JSON values are inserted as their string
			// form. For example, valueid "f.v" with value 3 gives f.v=3, and with value "abc"
			// gives f.v='abc'.
			Object value = WebUtils.getJsonValue(item, "value");
			String text = WebUtils.getJsonString(item, "text");
			String icon = WebUtils.getJsonString(item, "icon");
			String valueId = WebUtils.getJsonString(_ctx, "valueid");
			String textId = WebUtils.getJsonString(_ctx, "textid");
			String action = WebUtils.getJsonString(_ctx, "action");

			if (valueId != null && value != null) {
				if (value instanceof String) {
					_webView.callJS(LangUtils.format("%s='%s'", valueId,
							WebUtils.escapeJS((String) value)));
				} else {
					_webView.callJS(LangUtils.format("%s=%s", valueId, value));
				}
			}
			if (textId != null) {
				if (text != null) {
					_webView.callJS(LangUtils.format("%s='%s'", textId,
							WebUtils.escapeJS(text)));
				} else {
					_webView.callJS(LangUtils.format("%s='%s'", textId,
							WebUtils.escapeJS(icon)));
				}
			}
			// The action is only called when the option has a value.
			if (action != null && value != null) {
				if (value instanceof String) {
					_webView.callJS(LangUtils.format("%s('%s')", action,
							WebUtils.escapeJS((String) value)));
				} else {
					_webView.callJS(LangUtils.format("%s(%s)", action, value));
				}
			}
		}
		// The dialog is dismissed and the requests are detached even when there is no web view.
		_dialog.dismiss();
		clearResources();
	}
}
