/*
 * Shows a map centred on the current news item's stored coordinates, with a small marker button
 * pinned to that point. The user can drag the marker, or type a place name and pick from a list of
 * geocoder matches to recentre the map. The options menu can also replace the label with a
 * reverse-geocoded address for the map centre. The news item arrives through the
 * ApplicationContext attribute "currentNews", and `pointLast` holds the marker position across all
 * these steps. On Back, `pointLast` is turned into an Address, saved through NewsManager, and the
 * detail screen is started again with the updated news.
 */
package com.bratania.newscollect.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.Geocoder;
import com.autonavi.mapapi.MapActivity;
import com.autonavi.mapapi.MapController;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.PoiOverlay;
import com.autonavi.mapapi.PoiPagedResult;
import com.autonavi.mapapi.PoiSearch;
import com.autonavi.mapapi.Projection;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.Address;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.util.LocationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailNewsPostion extends MapActivity {
	private TextView txtView;
	private LinearLayout layLinear;
	private LinearLayout lytChange;
	private EditText edtText;
	private Button btnQuery;
	private MapView map;

	private MapController mapController;
	private News currentNews;
	private GeoPoint geo;
	private int position;
	private NewsManager newsManager;
	private double dLng = 0;
	private double dLat = 0;
	/**
	 * Last marker position in micro-degrees. It starts at the news coordinates, each drag moves
	 * it, and onKeyDown reads it to build the saved address.
	 */
	private GeoPoint pointLast;
	/**
	 * Maps keys "position0", "position1" and so on to geocoder results, in the same order as the
	 * list shown by showLocationChoices. It is null until the first query and is rebuilt on each
	 * query.
	 */
	private HashMap<String, GeoPoint> geoMap = null;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_newspostion);
		map = (MapView) findViewById(R.id.mvMap);
		newsManager = new NewsManager(DetailNewsPostion.this);
		// The news item is handed over through the ApplicationContext attribute "currentNews", not
		// the intent. initeUI and onKeyDown both dereference it, so without it the screen closes.
		currentNews = (News) ApplicationContext.getAttribute("currentNews");

		if (null != currentNews) {

			dLat = currentNews.getAddress().getLat();
			dLng = currentNews.getAddress().getLon();

			// Degrees become micro-degrees, for example 39.9042 becomes 39904200; the int cast
			// truncates any further decimals.
			pointLast = new GeoPoint((int) (currentNews.getAddress().getLat() * 1E6),
					(int) (currentNews.getAddress().getLon() * 1E6));
		} else {
			Toast.makeText(getApplicationContext(), "数据传输错误！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Reached only when currentNews is present, because initeUI reads its address text.
		initeUI(dLat, dLng);
	}

	/**
	 * Row index `position` matches the key suffix in geoMap, because the query listener adds to
	 * the list and the map in the same loop iteration.
	 */
	public void showLocationChoices(List<String> list) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.location_map_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog ad = builder.create();
		ad.setTitle("\u60a8\u662f\u4e0d\u662f\u8981\u627e\uff1a");
		ad.setView(v);
		ad.show();
		ListView listview = (ListView) v.findViewById(R.id.locationMap);
		listview.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, list));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping the third row looks up "position2".
				GeoPoint geo = geoMap.get("position" + position);
				ad.cancel();
				map = (MapView) findViewById(R.id.mvMap);
				map.getController().animateTo(geo); // 设置地图中心点
				map.getController().setCenter(geo);

			}
		});
	}

	// 测试
	private void autoNaviPoi(String address) {
		try {
			PoiSearch poiSearch = new PoiSearch(DetailNewsPostion.this,
					new PoiSearch.Query(address, null));
			PoiPagedResult result = poiSearch.searchPOI();
			// Only the first result page is checked and overlaid.
			if (result.getPage(1).isEmpty()) {

				Toast.makeText(getApplicationContext(), "\u6ca1\u6709\u627e\u5230\uff01",
						Toast.LENGTH_SHORT).show();

			} else {
				PoiOverlay poiOverlay = new PoiOverlay(null,
						result.getPage(1));

				map.getOverlays().add(poiOverlay);

			}
		} catch (IOException e) {

			Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff01",
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * 根据输入的地址查询附近地址并提示
	 */
	private void geocoderLocation() {

		// Resolves the typed text to a point through LocationUtil, converts it to degrees, then
		// reverse-geocodes up to 3 addresses near it and toasts each one.
		Geocoder geocoder = new Geocoder(this);
		String address = edtText.getText().toString();
		GeoPoint geo = LocationUtil.getGeoByAddress(address,
				DetailNewsPostion.this);
		int x = geo.getLatitudeE6();
		double x1 = x / 1E6;
		int y = geo.getLongitudeE6();
		double y1 = y / 1E6;
		try {
			// Latitude is passed before longitude, and at most 3 results are asked for.
			List lstAddress = geocoder.getFromRawGpsLocation(x1, y1,
					3);
			if (!lstAddress.isEmpty()) {
				for (int i = 0; i < lstAddress.size(); i++) {
					Address adsLocation = (Address) lstAddress.get(i);

					Toast.makeText(getApplicationContext(),
							adsLocation.getAddress().toString(),
							Toast.LENGTH_LONG).show();
					LogUtil.debug("Address found = " + adsLocation.toString());
				}
			} else {
				LogUtil.debug("Address GeoPoint NOT Found.");

			}
		} catch (Exception e) {

			// Any failure during the lookup ends here with a single toast.
			Toast.makeText(getApplicationContext(), "\u8fde\u63a5\u9519\u8bef\uff01",
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * 初始化ui
	 */
	private void initeUI(double d_Lat, double d_lng) {

		txtView = (TextView) findViewById(R.id.txtText);
		layLinear = (LinearLayout) findViewById(R.id.layLinear);
		lytChange = (LinearLayout) findViewById(R.id.lytChange);
		edtText = (EditText) findViewById(R.id.edtText);
		btnQuery = (Button) findViewById(R.id.btnQuery);

		GeoPoint point = new GeoPoint((int) (d_Lat * 1E6),
				(int) (d_lng * 1E6));
		map.displayZoomControls(true);
		Button button = initeButton();
		// Pins the 30x30 marker button to the news point, so it stays over that coordinate when
		// the map pans.
		button.setLayoutParams(new MapView.LayoutParams(30, 30, point,
				1));
		map.addView(button);

		// 设置父布局背景
		layLinear.setBackgroundColor(Color.BLACK);
		txtView.setBackgroundColor(Color.WHITE);
		txtView.setTextColor(Color.BLACK);
		// The label starts with the stored address text; the "current position" menu item can
		// replace it later.
		txtView.setText(currentNews.getAddress().getAddress());

		map.setSatellite(false);
		map.setStreetView(true);

		mapController = map.getController();
		mapController.setZoom(15); // 设置地图zoom级别
		mapController.animateTo(point); // 这个point为想要进入地图的相应地理坐标

		map.setBuiltInZoomControls(true);
		BtnOnClickListener btnOnClickListener = new BtnOnClickListener();
		// Only the query button gets a click listener; the marker is handled by its touch listener
		// instead.
		btnQuery.setOnClickListener(btnOnClickListener);

	}

	/**
	 * Marker button. Its touch listener moves it on drag and updates pointLast.
	 */
	private Button initeButton() {
		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.jiantou);
		BtnOnTouchListener btnOnTouchListener = new BtnOnTouchListener();
		button.setOnTouchListener(btnOnTouchListener);
		return button;

	}

	// Create Menu Items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItemClickListener menuItemClickListenerSearch = new MenuItemClickListener();
		MenuItemClickListener menuItemClickListenerLocation = new MenuItemClickListener();
		// Item id Menu.NONE (0) opens the search bar and Menu.FIRST (1) geocodes the map centre.
		// Both listeners are the same class, which chooses its action by this id.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "\u641c\u7d22").setOnMenuItemClickListener(
				menuItemClickListenerSearch);
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "\u5f53\u524d\u4f4d\u7f6e").setOnMenuItemClickListener(
				menuItemClickListenerLocation);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A (0, 0) marker is stored with placeholder text instead of a reverse-geocoded address.
		// Whether or not the database update succeeds, the screen finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Address address = new Address();
			address.setLat(pointLast.getLatitudeE6() / 1E6);
			address.setLon(pointLast.getLongitudeE6() / 1E6);
			address.setNewsID(currentNews.getNewsID());
			if (pointLast.getLatitudeE6() == 0
					&& pointLast.getLongitudeE6() == 0) {
				address.setAddress("\u6682\u65e0\u5730\u70b9");
			} else {
				address.setAddress(LocationUtil.geocodeAddr(pointLast
						.getLatitudeE6()
						/ 1E6 + "", pointLast.getLongitudeE6() / 1E6 + "",
						DetailNewsPostion.this));
			}
			currentNews.setAddress(address);
			// A result of 0 counts as a failed update. On failure no attribute is set and no
			// screen is started.
			int result = newsManager.updateTbl_address(currentNews, address.getLat() + "",
					address.getLon() + "");
			if (result == 0) {

				Toast.makeText(this, "\u7ecf\u7eac\u5ea6\u66f4\u65b0\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();

			} else {

				ApplicationContext.setAttribute("currentNews", currentNews);
				Intent intent = new Intent();
				// newsID is sent as 0; the updated news itself travels through the attribute set
				// just above.
				intent.putExtra("newsID", 0);
				intent.setClass(getApplicationContext(),
						DetailNewsActivity.class);
				startActivity(intent);
			}
			finish();

		}

		return false;
	}

	private class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Hides the address label and shows the search bar.
			if (item.getItemId() == Menu.NONE) {
				txtView.setVisibility(View.GONE);
				lytChange.setVisibility(View.VISIBLE);
			} else if (item.getItemId() == Menu.FIRST) {
				// The map center comes back in micro-degrees and is divided down to degrees.
				double lati = map.getMapCenter().getLatitudeE6();
				double lng = map.getMapCenter().getLongitudeE6();
				lati = lati / 1E6;
				lng = lng / 1E6;
				// The label is replaced only when geocodeAddr returns a non-empty string;
				// otherwise the search bar stays visible.
				String value = LocationUtil.geocodeAddr(lati + "", lng + "",
						DetailNewsPostion.this);
				if (value != null && !"".equals(value)) {
					txtView.setText(value);
					lytChange.setVisibility(View.GONE);
					txtView.setVisibility(View.VISIBLE);
				}

			}
			return false;
		}

	}

	private class BtnOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A click with an empty text field does nothing.
			if (v.getId() == btnQuery.getId()
					&& !"".equals(edtText.getText().toString())) {
				String locationName = edtText.getText().toString();
				Geocoder coder = new Geocoder(DetailNewsPostion.this,
						getResources().getString(R.string.map_key));
				int maxResults = 10;
				try {
					List<android.location.Address> addresses = coder
							.getFromLocationName(locationName, maxResults);
					List<String> ls = new ArrayList<String>();
					// A fresh map for each query, so choices from an earlier search cannot be
					// picked.
					geoMap = new HashMap<String, GeoPoint>();
					for (int i = 0; i < addresses.size(); i++) {
						String str;
						android.location.Address addressLocation = addresses
								.get(i);
						// 从toString()结果中截取第一行地址
						String location = addressLocation.toString();
						// Takes the first address line out of toString(). For text like
						// `Address[addressLines=[0:"Main St"],...]`, start+2 skips `:"` and end-1
						// drops the closing quote before `]`, leaving Main St.
						int start = location.indexOf(":");
						int end = location.indexOf("]", start + 1);
						str = location.substring(start + 2, end - 1);
						double lat = addressLocation.getLatitude();
						double lon = addressLocation.getLongitude();
						GeoPoint geo = new GeoPoint((int) (lat * 1E6),
								(int) (lon * 1E6));
						geoMap.put("position" + i, geo);

						LogUtil.debug(geo + ".....................");

						ls.add(str);
					}
					// The dialog opens even when the geocoder returned no matches, and then shows
					// an empty list.
					showLocationChoices(ls);
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff01",
							Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	private class BtnOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Projection pr = map.getProjection();
			int eventaction = event.getAction();
			int x = (int) event.getRawX();
			// Raw screen coordinates are used, shifted up by 45 pixels before being projected to a
			// map point.
			int y = (int) event.getRawY() - 45;// 触摸点纵向偏移45像素

			switch (eventaction) {
			// Only move events reposition the marker; down and up events fall through.
			case MotionEvent.ACTION_MOVE:

				pointLast = pr.fromPixels(x, y);
				dLat = pointLast.getLatitudeE6();
				dLng = pointLast.getLongitudeE6();
				// Replacing the layout params re-anchors the button at the new geo point, which is
				// what makes it follow the finger.
				v.setLayoutParams(new MapView.LayoutParams(30, 30, pointLast,
						1));

				break;

			}

			// Returning false leaves the touch event unconsumed.
			return false;
		}

	}
}
