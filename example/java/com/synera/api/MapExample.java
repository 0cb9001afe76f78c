package com.synera.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.synera.api.type.MapLocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.OnlineServices;

/**
 * The SDK used as an app uses it, on Robolectric as the device; it plays the GL thread's part and
 * prints what comes back. Run it with: mvn -q test -Dtest=MapExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {
	private final List<String> out = new CopyOnWriteArrayList<String>();

	@Test
	public void run() throws Exception {
		// The device: mounted storage, a location fix, the app's manifest key and permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("synera.map.key", "example-key");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(100.5301);
		fix.setLatitude(13.7231);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		System.out.println("stand-in services on port " + OnlineServices.start());

		// The app: an Activity showing a MapView.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView view = new MapView(activity);
		activity.setContentView(view);
		final Map[] created = new Map[1];
		view.setListener(m -> {
			created[0] = m;
			out.add("onMapCreated: " + m.getLocation() + " zoom " + m.getZoom());
		});

		// The GL thread's part.
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceChanged(null, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		Map map = created[0];
		map.setMessageListener(m -> out.add("message: " + m.replace('\n', '|')));

		// What an app does with it.
		map.addLayer(new Layer(activity, "roads", Layer.LAYER_TYPE_TMS, 1, "http://tiles.example.com/roads/", 1, 20));
		MapLocation centre = map.getLocation();
		Pin plain = new Pin(new MapLocation(centre.lon + 0.002, centre.lat), Map.DEFAULT_TAG_ICON_URL + "icons_1x/shop.png");
		Pin withPopup = new Pin(centre, Map.DEFAULT_TAG_ICON_URL + "icons_1x/home.png");
		withPopup.setPopup(new Popup("Home", "Silom, Bangkok"));
		map.pushPin(plain);
		map.pushPin(withPopup);
		map.addLine(new Line("walk", new MapLocation[] { centre, new MapLocation(centre.lon + 0.002, centre.lat) }));
		map.addTag("traffic");
		map.overLaysLoad(Map.OVERLAYS.CAMERA, null, 1, 20);
		map.getAddress(a -> out.add("address: " + a));
		map.setLocationListener((where, raw) -> out.add("current location: " + where));
		map.getCurrentLocation();
		withPopup.showPopup(true);

		for (int i = 0; i < 100 && !(withPopup.realWidth > 0 && plain.realWidth > 0 && map.getAllPin().length >= 6); i++) {
			view.renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		view.renderer.onDrawFrame(null);

		for (String line : out)
			System.out.println(line);
		System.out.println("tiles in memory: " + map.getCountTileInTileDict());
		for (Pin p : map.getAllPin())
			System.out.println("pin: " + p.getLocation() + " " + p.getTag());
		System.out.println("popup shown: " + withPopup.isShowPopup());
		System.out.println("base layer: " + ShadowToast.getTextOfLatestToast());
	}
}
